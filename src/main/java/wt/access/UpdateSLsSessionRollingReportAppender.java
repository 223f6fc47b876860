/*
 * A log4j file appender writes a tab-separated report and rolls it to a numbered segment file once
 * a record limit or a byte limit is reached. CountingOutputStream wraps each writer's stream and
 * counts bytes, and subAppend counts records. Before each event is written, a reached limit
 * renames the current file and reopens a fresh file under the original name. activateOptions only
 * marks activation as DELAYED, and the first checkEntryConditions call then performs the real
 * activation.
 */
package wt.access;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;

import org.apache.log4j.FileAppender;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.jmx.TSVLayout;
import wt.util.WTRuntimeException;

final class UpdateSLsSessionRollingReportAppender extends FileAppender implements Serializable
{
   private static final long serialVersionUID = 1L;
   private static final String DATE_PATTERN = "yyyy-MM-dd";
   private static final String LOG4J_STYLE_DATE_PATTERN = "'.'" + DATE_PATTERN;
   private static final long BYTES_PER_MB = 1048576;//1024*1024
   private static final double DEFAULT_MAX_FILE_SIZE_IN_MB = 10;
   private static final int DEFAULT_MAX_NUMBER_OF_RECORDS = 20000;
   
   /**
    * Activation states: SHOULD_DELAY at construction, DELAYED once activateOptions has been
    * called, and IMMEDIATE from the first entry check onward.
    */
   private static final int SHOULD_DELAY = 0;
   private static final int DELAYED = 1;
   private static final int IMMEDIATE = 2;
   private int activationMode = SHOULD_DELAY;
   
   private long maxFileSizeInBytes;
   private long maxNumberOfRecords;
   /**
    * Shared by the counting stream and the roll checks; it is seeded from an existing file's
    * length at activation and reset only by a successful rename.
    */
   private long bytesWritten = 0;
   private long recordsWritten = 0;
   /**
    * Reset to 1 on real activation and incremented for every candidate name tried, so numbers
    * whose files already exist are skipped.
    */
   private int nextSegmentNumber;
   
   public UpdateSLsSessionRollingReportAppender(final String name, final TSVLayout layout, final String fileName, 
         final long maxFileSizeInBytes, final long maxNumberOfRecords)
   {
      super();
      if(fileName == null || fileName.trim().isEmpty()) 
      {
         errorHandler.error("wt.access.UpdateSecurityLabels - no file name specified for report appender.");
         throw new WTRuntimeException(new UpdateSLsReportAppenderException("com.ptc.core.security.securityResource", 
            "NO_FILENAME_SET_FOR_REPORT_APPENDER", null));
      }
      setName(name);
      setLayout(layout);
      setFile(fileName);
      setAppend(true);
      setBufferedIO(false);
      // A non-positive argument selects the defaults, so 0 gives 10 MB (10485760 bytes) and 20000
      // records.
      if(maxFileSizeInBytes > 0) { setMaxFileSizeInBytes(maxFileSizeInBytes); }
      else { setMaxFileSizeInMB(DEFAULT_MAX_FILE_SIZE_IN_MB); }
      if(maxNumberOfRecords > 0) { setMaxNumberOfRecords(maxNumberOfRecords); }
      else { setMaxNumberOfRecords(DEFAULT_MAX_NUMBER_OF_RECORDS); }
   }

   public long getMaxFileSizeInBytes() { return maxFileSizeInBytes; }
   public void setMaxFileSizeInBytes(final long maxFileSizeInBytes) { this.maxFileSizeInBytes = maxFileSizeInBytes; }
   
   public double getMaxFileSizeInMB() { return maxFileSizeInBytes/(double)BYTES_PER_MB; }
   /**
    * Rounded to whole bytes, so 0.5 MB becomes 524288.
    */
   public void setMaxFileSizeInMB(final double maxFileSizeInMB) { this.maxFileSizeInBytes = Math.round(maxFileSizeInMB*BYTES_PER_MB); }
   
   public long getMaxNumberOfRecords() { return maxNumberOfRecords; }
   public void setMaxNumberOfRecords(final long maxNumberOfRecords) { this.maxNumberOfRecords = maxNumberOfRecords; }

   public String getDatePattern() { return LOG4J_STYLE_DATE_PATTERN; }

   // The date pattern is fixed; any value passed here is ignored.
   public void setDatePattern(final String datePattern) { /*do nothing*/ }
   
   @Override 
   public synchronized void activateOptions()
   {
      // Activation is deferred until the first entry check
      if (activationMode != IMMEDIATE) 
      {
         // Returns without opening the file, and repeated calls before any event leave the mode
         // DELAYED.
         activationMode = DELAYED; 
         return;
      }
      
      nextSegmentNumber = 1;
      
      if (fileName != null && maxFileSizeInBytes > 0)
      {
         final File file = new File(fileName);
         // An existing file that is already over the size quota is rolled before writing starts
         if (file.exists()) 
         {
           bytesWritten = file.length();
           // Only a strictly larger file is rolled here, while a file exactly at the limit is
           // reopened and rolls on the first subAppend, whose test is >=.
           if (bytesWritten > maxFileSizeInBytes) { renameExistingFile(); }
         }
      }
         
      super.activateOptions();
      
      if (fileName == null) 
      {
         errorHandler.error("wt.access.UpdateSecurityLabels - report appender failed to create new report file.");
         throw new WTRuntimeException(new UpdateSLsReportAppenderException("com.ptc.core.security.securityResource", 
            "REPORT_APPENDER_FAILED_TO_CREATE_FILE", null));
      }
   }
   
   @Override
   protected boolean checkEntryConditions() 
   {
      if (activationMode != IMMEDIATE) 
      {
         // The mode is read before it is switched to IMMEDIATE, so the nested activateOptions
         // takes the real path instead of deferring again.
         boolean initializing = (activationMode == DELAYED);
         activationMode = IMMEDIATE;
         if (initializing) { activateOptions(); }
      }
      return super.checkEntryConditions();
   }; 
   
   @Override
   protected void subAppend(final LoggingEvent event) 
   {
      // First check if the current file has reached its max record count.
      if (maxNumberOfRecords > 0 && recordsWritten >= maxNumberOfRecords)
      {
        rollFile();
      }
      // Otherwise, check if the current file has reached its max sized quota.
      else if (maxFileSizeInBytes > 0 && bytesWritten >= maxFileSizeInBytes)
      {
        rollFile();
      }
      super.subAppend(event);
      // Records are counted here, while bytes are counted by the stream beneath the writer.
      recordsWritten++;
   }
   
   @Override
   protected OutputStreamWriter createWriter(final OutputStream os)
   {
     // Every writer FileAppender creates, including the one opened when rolling, passes its bytes
     // through the counter.
     return super.createWriter(new CountingOutputStream(os));
   }
   
   private final class CountingOutputStream extends FilterOutputStream 
   {
     CountingOutputStream(final OutputStream os) { super(os); }

     @Override
     public void write(final int b) throws IOException 
     {
       out.write(b);
       bytesWritten++;
     }

     @Override
     public void write(final byte b[], final int off, final int len) throws IOException 
     {
       out.write(b, off, len);
       bytesWritten += len;
     }
   }
   
   private void rollFile()
   {
      renameExistingFile();
      try 
      {
         // The old file has already been renamed, so reopening the same name with the same
         // settings starts a new file.
         setFile(fileName, fileAppend, bufferedIO, bufferSize);
      } 
      catch (IOException e) 
      {
         errorHandler.error("wt.access.UpdateSecurityLabels - setFile("+fileName+","+fileAppend+","+bufferedIO+","+bufferSize+") call failed.", e, ErrorCode.FILE_OPEN_FAILURE);
         throw new WTRuntimeException(new UpdateSLsReportAppenderException("com.ptc.core.security.securityResource", 
            "REPORT_APPENDER_FAILED_TO_ROLL_FILE", new Object[] {fileName}));
      }
   }
   
   private void renameExistingFile()
   {
      final String currentFileName = fileName;
      // The segment goes before the last ".tsv", matched case-insensitively, so "report.TSV"
      // becomes "report__1.TSV" and "report.log" becomes "report.log__1".
      final int ext = currentFileName.toLowerCase().lastIndexOf(".tsv");
      final String separator = "__";
      File nextFile = null;
      do 
      {
         final StringBuilder fileNameBuilder = new StringBuilder(currentFileName);
         if (ext >= 0) { fileNameBuilder.insert(ext, separator + nextSegmentNumber++); }
         else { fileNameBuilder.append(separator + nextSegmentNumber++); }
         nextFile = new File(fileNameBuilder.toString());
      }
      while (nextFile.exists());
      // The writer is closed before the rename so this appender no longer holds the file open.
      closeFile();
      // rename file to current fileName + separator + segment count + extension
      final File toRename = new File(currentFileName);
      boolean renamed = toRename.renameTo(nextFile);
      // On failure the counters keep their values and an exception is thrown instead.
      if (renamed)
      {
         bytesWritten = 0;
         recordsWritten = 0;
      }
      else
      {
        errorHandler.error("wt.access.UpdateSecurityLabels - report appender failed to rename report file when attempting file roll over. Rolled file name: "+nextFile.getName());
        throw new WTRuntimeException(new UpdateSLsReportAppenderException("com.ptc.core.security.securityResource", 
           "REPORT_APPENDER_FAILED_TO_RENAME_FILE", new Object[] {nextFile.getName()}));
      }
   }
}
