package wt.facade.ixb.verification;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import wt.util.WTMessage;

public class VerificationReport {
    public enum COMPONENT {
        TITLE, MAIN_BODY
    }

    private static final String RESOURCE = ixVerificationResource.class.getName();

    private final Map<String, List<VerificationData>> verificationData = new LinkedHashMap<String, List<VerificationData>>();

    public void addReportData(Map<String, List<VerificationData>> data) {
        for (Map.Entry<String, List<VerificationData>> entry : data.entrySet()) {
            List<VerificationData> list = verificationData.get(entry.getKey());
            if (list == null) {
                list = new ArrayList<VerificationData>();
                verificationData.put(entry.getKey(), list);
            }
            list.addAll(entry.getValue());
        }
    }

    public Map<String, List<VerificationData>> getVerificationData() {
        return verificationData;
    }

    public Map<COMPONENT, List<VerificationReportLine>> getReportData() {
        Map<COMPONENT, List<VerificationReportLine>> report = new EnumMap<COMPONENT, List<VerificationReportLine>>(COMPONENT.class);
        List<VerificationReportLine> title = new ArrayList<VerificationReportLine>();
        title.add(new VerificationReportLine(WTMessage.getLocalizedMessage(RESOURCE, ixVerificationResource.REPORT_TITLE), null));
        report.put(COMPONENT.TITLE, title);
        List<VerificationReportLine> body = new ArrayList<VerificationReportLine>();
        for (Map.Entry<String, List<VerificationData>> entry : verificationData.entrySet()) {
            body.add(new VerificationReportLine(localize(entry.getKey(), false), toLines(entry.getValue())));
        }
        report.put(COMPONENT.MAIN_BODY, body);
        return report;
    }

    private List<VerificationReportLine> toLines(List<?> data) {
        List<VerificationReportLine> lines = new ArrayList<VerificationReportLine>();
        for (Object o : data) {
            VerificationData d = (VerificationData) o;
            Object value = d.getValue() instanceof List ? toLines((List<?>) d.getValue()) : d.getValue();
            lines.add(new VerificationReportLine(localize(d.getKey(), d.isRawData()), value));
        }
        return lines;
    }

    private static String localize(String key, boolean raw) {
        return raw ? key : WTMessage.getLocalizedMessage(RESOURCE, key);
    }
}
