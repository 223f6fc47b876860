package wt.facade.ixb.verification;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import wt.util.WTException;
import wt.util.WTProperties;

/**
 * I'm a {@link VerificationSummaryReportRenderer} to the render the {@link VerificationSummaryReport}
 * in a CSV format.
 *
 */
public class CsvVerificationSummaryReportRenderer implements VerificationSummaryReportRenderer{

  /** I'm the File extension I will write out for the verification report. */
  protected String  REPORT_EXT = ".csv";

  /** I'm the Windchill configured directory to write the reports into. */
  private static String reportDirectory = "";
  static{
      // Tries to get the Windchill file system log directory; failures are only printed.
      try {
          WTProperties localProperties = WTProperties.getLocalProperties();
          // Without wt.ixb.logDirectory the path is the logs dir, the separator and IXBExpImp; an
          // unset logs dir gives the text "null" at its start.
          reportDirectory = localProperties.getProperty("wt.ixb.logDirectory", localProperties.getProperty("wt.logs.dir") + localProperties.getProperty("dir.sep") + "IXBExpImp");

          // Since the folder isn't created by default, go ahead and create if it doesn't already exist
          File dir = new File(reportDirectory);
          // A failed mkdirs is ignored here; writing a report later fails instead.
          if (dir.exists() == false) {
              dir.mkdirs();
          }
      } catch (IOException e) {
          // That DIDN'T work!...
          e.printStackTrace();
      }
  }


	/**
	 * {@inheritDoc}
	 */
	@Override
	public File generateReport(VerificationSummaryReport report, String nameStem) throws WTException {
		List<String[]> renderedReport =new ArrayList<String[]>();

		// Only the two inner levels are rendered: the top-level diff is a group, and each of its
		// sub-diffs holds the entry list that becomes rows.
		List<VerificationDiffData> diffs = report.getDiffs();
		for(VerificationDiffData diff : diffs){
		  // These casts assume getDiffs() returns a List at the first two levels; a String[] there
		  // throws ClassCastException.
		  List<VerificationDiffData> multiDiffs = (List<VerificationDiffData>)diff.getDiffs();

		  if(multiDiffs != null){
        for(VerificationDiffData subDiff : multiDiffs){
          List<VerificationDiffData> diffEntries = (List<VerificationDiffData>)subDiff.getDiffs();
          renderedReport.addAll(renderReport(diffEntries));
        }
		  }
		}

		return writeToFile(nameStem, renderedReport.toArray(new String[renderedReport.size()][]));
	}


  private List<String[]> renderReport(List<VerificationDiffData> diffs){
    List<String[]> result = new ArrayList<String[]>();

    for(VerificationDiffData diff : diffs){
      // A String[] holds the old and new values, so the row becomes name, old, new.
      if(diff.getDiffs() instanceof String[]){
        result.add(getArray(diff.getAttributeName(), (String[])diff.getDiffs()));
      }else if(diff.getDiffs() instanceof List){
        // Insert a line break
        result.add(new String[]{""});
        // Add header
        result.add(new String[]{diff.getAttributeName()});
        // add sub-diffs
        result.addAll(renderReport((List<VerificationDiffData>)diff.getDiffs()));
        // Insert a line break
        result.add(new String[]{""});
      }
    }

    return result;
  }

  /**
   * Example: getArray("Name", "a", "b") gives {"Name", "a", "b"}.
   */
  private String[] getArray(String firstEntry, String... others){
    String[] result = new String[others.length + 1];

    result[0] = firstEntry;

    for( int j=0; j < others.length; j++){
      result[j+1] = others[j];
    }

    return result;
  }

  /**
   * Using the provided name and Strings, I will print out all of the String data into a file
   * and return the file.
   *
   * @param name I'm the name of the file.
   * @param data I'm the data the file will be given.
   * @return <code>File<code> I'm the resulting file.
   * @throws WTException
   */
  protected final File writeToFile(String name, String[]...data) throws WTException
  {
      // Create an associated directory inside the report directory using UUID so that each log will be unique
      String uniqueFolderName = UUID.randomUUID().toString();
      // A random UUID folder keeps reports with the same name from overwriting each other.
      File directory = new File(reportDirectory + File.separator + uniqueFolderName);
      // The mkdir result is not checked; if it fails, opening the writer throws and becomes a
      // WTException.
      directory.mkdir();

      // If there is no name for the log, give it a default name;
      if (name == null) {
          name = "VerificationReport";
      }
      File fileToBeUploaded = new File(directory, name + REPORT_EXT);

      try(PrintWriter pw = new PrintWriter(fileToBeUploaded))
      {
          for(String[] ln : data){
            printReportLine(ln, pw);
          }
      }
      catch(FileNotFoundException e)
      {
        throw new WTException(e);
      }

      return fileToBeUploaded;
  }

  private void printReportLine(String[] line, PrintWriter pw){
    StringBuilder lineToWrite = new StringBuilder();

    // Each entry is wrapped as "entry", and a trailing "" is added; {"a","b"} prints "a","b","".
    // Quotes inside entries are doubled.
    lineToWrite.append("\"");

    for(String entry : line){
      lineToWrite.append(String.valueOf(entry).replace("\"", "\"\""));
      lineToWrite.append("\",\"");
    }

    lineToWrite.append("\"");
    pw.println(lineToWrite);
  }
}
