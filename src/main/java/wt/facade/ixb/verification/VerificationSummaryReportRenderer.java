package wt.facade.ixb.verification;

import java.io.File;

import wt.util.WTException;

public interface VerificationSummaryReportRenderer {
    public File generateReport(VerificationSummaryReport report, String nameStem) throws WTException;
}
