package wt.facade.ixb.verification;

import java.io.File;

import wt.util.WTException;

public interface VerificationReportRenderer {
    public File generateReport(VerificationReport verificationReport, String fileName) throws WTException;
}
