package wt.access;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import wt.log4j.jmx.TSVLayout;
import wt.session.SessionContext;
import wt.util.JvmIdUtils;
import wt.util.WTRuntimeException;

/**
 * In support of the UpdateSecurityLabels report. This appender is
 * attached to the report logger (see {@link UpdateSLsReportLogger}).
 * This appender will create a {@link UpdateSLsSessionRollingReportAppender}  
 * for a session when the first record of that session is appended.
 */
public final  class UpdateSLsReportAppender extends AppenderSkeleton {
    
    static final String                                   TSV_FILE_EXTENSION = ".tsv";
    private static final String                           JID_VAR            = "%jid";
    private static final String                           TID_VAR            = "%tid";
    private static final String                           TIME_VAR           = "%time";
    
    private String                                        fileName;
    private long                                          maxFileSizeInBytes;
    private long                                          maxNumberOfRecords;
    private String                                        layoutHeaders;
    /**
     * The map is keyed by session id, so each session writes its own report file through one
     * shared appender. It is a plain HashMap without synchronization.
     */
    private Map<String, UpdateSLsSessionRollingReportAppender> sessionReportAppenders  = null;
    

    /**
     * Creates a new {@link wt.access.UpdateSLsReportAppender} object. This is the single appender
     * for the report logger and will create a {@link wt.access.UpdateSLsSessionRollingReportAppender}
     * for each session.
     */
    public UpdateSLsReportAppender() {
        super();
        sessionReportAppenders = new HashMap<>();
    }

    /**
     * Returns the name of the file to append to.
     * 
     * @return the name of the file to append to
     */
    public String getFile() {
        return fileName;
    }

    /**
     * Sets the name of the file to append to.
     * 
     * @param aFileName
     *            the name of the file to append to
     */
    public void setFile(String aFileName) {
        fileName = aFileName;
    }

    /**
     * Returns the maximum file size in bytes.
     * 
     * @return the maximum file size in bytes
     */
    public long getMaximumFileSizeInBytes() {
        return maxFileSizeInBytes;
    }

    /**
     * Sets the maximum file size in bytes.
     * 
     * @param aFileSizeInBytes
     *            the maximum file size in bytes
     */
    public void setMaximumFileSizeInBytes(long aFileSizeInBytes) {
        maxFileSizeInBytes = aFileSizeInBytes;
    }

    /**
     * Returns the maximum number of records per file.
     * 
     * @return the maximum number of records per file
     */
    public long getMaximumNumberOfRecords() {
        return maxNumberOfRecords;
    }

    /**
     * Sets the maximum number of records per file.
     * 
     * @param aNumberOfRecords
     *            the maximum number of records per file
     */
    public void setMaximumNumberOfRecords(long aNumberOfRecords) {
        maxNumberOfRecords = aNumberOfRecords;
    }
    
    /**
     * Returns the UpdateSLsSessionRollingReportAppender file name that is
     * associated with the current session. If no file has been
     * created yet, then return null.
     * 
     * @return the name of the session file
     */
    public String getSessionFileName() {
        String result = null;
        UpdateSLsSessionRollingReportAppender sessionReportAppender = getSessionReportAppender();
        
        if (sessionReportAppender != null) {
            result = sessionReportAppender.getFile();
        }
        
        return result;
    }
    
    /**
     * Sets the column headings that will be included at the top of the report.
     * 
     * @param headers the column headings
     */
    public void setLayoutHeaders(String headers) {
        layoutHeaders = headers;
    }
    
    /**
     * Closes the session specific appender of the current session and
     * forgets it.
     */
    public synchronized void closeSessionReportAppender() {
        UpdateSLsSessionRollingReportAppender report = getSessionReportAppender();
        if (report != null) {
            report.close();
            removeSessionReportAppender();
        }
    }
    
    /**
     * This is a no-op.
     */
    public synchronized void activateOptions() {
    }
    
    /**
     * Appends the record to the session specific appender, creating it on
     * the first record of the session.
     * 
     * @param loggingEvent
     *            the event to append
     */
    protected void append(LoggingEvent loggingEvent) {
        // The appender is looked up under the session of the thread doing the logging, so events
        // are routed by that session context.
        UpdateSLsSessionRollingReportAppender sessionReportAppender = getSessionReportAppender();
        
        if(sessionReportAppender == null) {
            TSVLayout layout = new TSVLayout();
            
            String reportFileName = null;
            // With no configured file name, the report file name stays null and is passed as is to
            // the layout and the session appender.
            if(fileName != null) {
            	reportFileName = genReportFileName();
            }

            layout.setHeaderFile(reportFileName);
            layout.setInitialHeaders(layoutHeaders);
            
            layout.activateOptions();
            
            // Create a session specific file appender
            String loggerName = null;
            // name is the appender name inherited from AppenderSkeleton; the session appender is
            // named after it so its output can be traced back.
            if(name != null) {
                loggerName = name + "-UpdateSecurityLabelsSessionReportAppender";
            }
            sessionReportAppender = new UpdateSLsSessionRollingReportAppender(loggerName, layout, reportFileName, maxFileSizeInBytes, maxNumberOfRecords);
            sessionReportAppender.activateOptions();
            putSessionReportAppender(sessionReportAppender);
        }
        
        sessionReportAppender.append(loggingEvent);
    }
    
    /**
     * Closes all session specific appenders and forgets them.
     */
    public void close() {
        for (Iterator iter = sessionReportAppenders.values().iterator(); iter.hasNext();) {
            UpdateSLsSessionRollingReportAppender object = (UpdateSLsSessionRollingReportAppender) iter.next();
            
            object.close();
        }
        sessionReportAppenders.clear();
    }
    
    /**
     * Returns false since the layout is created for each session specific
     * appender.
     */
    public boolean requiresLayout() {
        // Each session appender builds its own TSVLayout in append, so no layout is needed on this
        // appender.
        return false;
    }
    
    /**
     * Generates the name of a file to be appended by the report logger
     * 
     * @return the name of the session report file.
     */
     private String genReportFileName() {
         StringBuilder fname = new StringBuilder(fileName);
         String result = null;        	 

         // The extension check ignores case; for example "Report.TSV" is left as it is, while
         // "Report" becomes "Report.tsv".
         if (!fileName.toLowerCase().endsWith(TSV_FILE_EXTENSION)) {
            fname.append(TSV_FILE_EXTENSION);
         }
         
         // The placeholders are found without regard to case but only the first occurrence of each
         // is replaced; "%JID" is replaced just like "%jid".
         int idx = fname.toString().toLowerCase().indexOf(JID_VAR);
         if (idx >= 0) {
             fname.replace(idx, idx + JID_VAR.length(), Integer.toString(JvmIdUtils.getJvmId()));
         }
         
         idx = fname.toString().toLowerCase().indexOf(TID_VAR);
         if (idx >= 0) {
            fname.replace(idx, idx + TID_VAR.length(), Long.toString(Thread.currentThread().getId()));
         }
         
         idx = fname.toString().toLowerCase().indexOf(TIME_VAR);
         if (idx >= 0) {
             // If the file name contains something like ".../UpdateSecurityLabels-%jid-%tid-%time.tsv"
             // then loop until a unique file name is obtained.
             while (result == null) {
                 StringBuilder temp = new StringBuilder(fname);
                 temp.replace(idx, idx + TIME_VAR.length(), Long.toString(System.currentTimeMillis()));
                 result = temp.toString();
                 if (new File(result).exists()) {
                     result = null;
                 }
             }
         }
         else {
             // Without a time variable the name cannot be made unique, so an existing file is an error
        	 result = fname.toString();
             // Reporting through errorHandler and then throwing means the first record of the
             // session fails rather than appending to an existing report.
             if (new File(result).exists()) {
                errorHandler.error("Error: wt.access.UpdateSecurityLabels - cannot create unique file name for report appender. " +
                                "Configured value: " + fileName + ". Generated name: " + result);
                
                Object [] args = { fileName, result };
                
                throw new WTRuntimeException(new UpdateSLsReportAppenderException("com.ptc.core.security.securityResource", "CANNOT_CREATE_UNIQUE_FILENAME_FOR_REPORT_APPENDER", args));
             }
         }
         
         return result;
     }
    
    /**
     * Session ids come from the SessionContext of the current thread, so all lookups below depend
     * on the calling thread.
     */
    private String getSessionId() {
        return SessionContext.getContext().getSessionId();
    }
    
    private UpdateSLsSessionRollingReportAppender getSessionReportAppender() {
        return sessionReportAppenders.get(getSessionId());
    }
    
    private UpdateSLsSessionRollingReportAppender putSessionReportAppender(UpdateSLsSessionRollingReportAppender anAppender) {
        return sessionReportAppenders.put(getSessionId(), anAppender);
    }
    
    private UpdateSLsSessionRollingReportAppender removeSessionReportAppender() {
        return sessionReportAppenders.remove(getSessionId());
    }
}
