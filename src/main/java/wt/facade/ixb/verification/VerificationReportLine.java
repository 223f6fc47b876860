package wt.facade.ixb.verification;

public class VerificationReportLine {
    private final String localizedMessage;
    private final Object value;

    public VerificationReportLine(String localizedMessage, Object value) {
        this.localizedMessage = localizedMessage;
        this.value = value;
    }

    public String getLocalizedMessage() {
        return localizedMessage;
    }

    public Object getValue() {
        return value;
    }
}
