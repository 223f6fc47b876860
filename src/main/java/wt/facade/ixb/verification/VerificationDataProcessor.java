package wt.facade.ixb.verification;

import java.io.File;
import java.io.InputStream;

import wt.util.WTException;

public abstract class VerificationDataProcessor {
    private final VerificationReport verificationReport;

    protected VerificationDataProcessor(InputStream stream) throws WTException {
        this.verificationReport = readReportData(stream);
    }

    protected VerificationDataProcessor(VerificationReport report) throws WTException {
        this.verificationReport = report;
    }

    public VerificationReport getVerificationReport() {
        return verificationReport;
    }

    public abstract File writeReportData(String prefix) throws WTException;

    protected abstract VerificationReport readReportData(InputStream in) throws WTException;
}
