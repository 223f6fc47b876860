package wt.facade.ixb.verification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.UUID;

import wt.util.WTException;
import wt.util.WTProperties;

/**
 * I'm a {@link VerificationReportRenderer} used to render the {@link VerificationReport} in a
 * TXT format.
 *
 */
public class TxtVerificationReportRenderer implements VerificationReportRenderer {

    /** I'm the File extension I will write out for the verification report. */
    private final static String REPORT_EXT = ".txt";

    /** I'm the Windchill configured directory to write the reports into. */
    private static String verificationReportDirectory = "";
    static{
        // Tries to get the Windchill file system log directory; failures are only printed.
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            verificationReportDirectory = localProperties.getProperty("wt.ixb.logDirectory", localProperties.getProperty("wt.logs.dir") + localProperties.getProperty("dir.sep") + "IXBExpImp");

            // Since the folder isn't created by default, go ahead and create if it doesn't already exist
            File dir = new File(verificationReportDirectory);
            if (dir.exists() == false) {
                dir.mkdirs();
            }
        } catch (IOException e) {
            // That DIDN'T work!...
            e.printStackTrace();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final File generateReport(VerificationReport verificationReport, String fileName) throws WTException {
        // A null report creates no folder or file.
        if (verificationReport == null) {
            return null;
        }

        // Create an associated directory inside the report directory
        String uniqueFolderName = UUID.randomUUID().toString();
        // Each call creates its own UUID-named folder, so the same fileName never overwrites an
        // earlier report.
        File directory = new File(verificationReportDirectory + File.separator + uniqueFolderName);
        directory.mkdir();

        // If there is no name for the log, give it a default name;
        if (fileName == null) {
            fileName = "VerificationReport";
        }
        File fileToBeUploaded = new File(directory, fileName + REPORT_EXT);

        try(PrintWriter pw = new PrintWriter(fileToBeUploaded)){
            // Casts assume the report data map holds lists of VerificationReportLine under TITLE
            // and MAIN_BODY; a missing key only skips that section.
            List<VerificationReportLine> title = (List<VerificationReportLine>) verificationReport.getReportData().get(VerificationReport.COMPONENT.TITLE);
            List<VerificationReportLine> mainBody = (List<VerificationReportLine>) verificationReport.getReportData().get(VerificationReport.COMPONENT.MAIN_BODY);

            if (title != null && ! title.isEmpty()) {
                pw.println("********************* Title ***********************");
                for (VerificationReportLine line : title) {
                    printReportComponent(line, pw);
                }

                pw.println("===================================================");
                pw.println();
                pw.println();
            }

            // The title banner and trailing blank lines appear only if there is a non-empty title.
            if (mainBody != null && ! mainBody.isEmpty()) {
                for (VerificationReportLine line : mainBody) {
                    printReportComponent(line, pw);
                }
            }
        } catch(FileNotFoundException e) {
            throw new WTException(e);
        }

        return fileToBeUploaded;
    }

    private void printReportComponent(VerificationReportLine lineObj, PrintWriter pw) {
        int level = 0;

        printReportLine(lineObj, pw, level);
    }

    /**
     * A List value recurses one level deeper, so each nesting level adds one leading tab.
     */
    private void printReportLine(VerificationReportLine lineObj, PrintWriter pw, int level) {
        String key = lineObj.getLocalizedMessage();
        Object value = lineObj.getValue();

        // Handle Key
        if (value == null) {
            // Just key...so no values
            pw.println(addFormattingForLevel(key, level));
        } else if (value instanceof List) {
            pw.println(addFormattingForLevel(key + ":", level));
            pw.println(addFormattingForLevel("--------------------------------------------------", level));

            List<VerificationReportLine> listValue = (List<VerificationReportLine>) value;
            for (VerificationReportLine listLineObj : listValue) {
                // Apply one additional level of formatting for all lines inside of it
                printReportLine(listLineObj, pw, level + 1);
            }

            pw.println(); // Empty line once the list has been written
        } else {
            // Found just a single key value pair
            pw.println(addFormattingForLevel(key + ": " + value, level));
        }
    }

    /**
     * Example: level 2 turns "Key: v" into two tabs followed by "Key: v"; level 0 leaves it
     * unchanged.
     */
    private String addFormattingForLevel(String message, int level) {
        String formattedMsg = "";

        // Add formatting for each level
        for (int i = 1; i <= level; i++) {
            formattedMsg = formattedMsg + "\t";
        }
        formattedMsg = formattedMsg + message;

        return formattedMsg;
    }

}
