package wt.access;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTException;

/**
 * Log4j Logger pre-configured as a UpdateSecurityLabels report logger. This
 * logger has the following attributes:
 * <BR> Logger Name: "wt.access.UpdateSecurityLabelsReport"
 * <BR> Appender Name: "UpdateSecurityLabelsReport"
 * <BR> Appender Class: {@link wt.access.UpdateSLsReportAppender}
 */
public final class UpdateSLsReportLogger {
    
    private static final String LOGGER_NAME       = "wt.access.UpdateSecurityLabelsReport";
    private static final String APPENDER_NAME     = "UpdateSecurityLabelsReport";
    
    static final String IGNORED                   = "Ignored";
    static final String NO_CHANGE                 = "No Change";
    static final String FAILURE                   = "Failure";
    static final String SUCCESS                   = "Success";
    static final String OBJECT_IDENTIFIER         = "Object Identifier";
    static final String DISPLAY_IDENTITY          = "Display Identity";
    static final String STATUS                    = "Status";
    static final String MESSAGE                   = "Message";
    static final String TAB                       = "\t";
    
    private Logger      REPORT_LOGGER             = null;                    
    
    /**
     * Creates a new {@link wt.access.UpdateSLsReportLogger} object.
     * 
     * @return the newly created {@link wt.access.UpdateSLsReportLogger} object.
     * @throws WTException
     *             if a configuration problem occurs.
     */
    static final UpdateSLsReportLogger newUpdateSLsReportLogger() throws WTException {
        // Validation is on by default, so missing appender or file configuration fails fast when
        // the logger is created.
        return newUpdateSLsReportLogger(true);
    }
    
    /**
     * Creates a new {@link wt.access.UpdateSLsReportLogger} object.
     * 
     * @param aValidateFlag
     *            flag to indicate whether configuration data should be
     *            validated. Set to <code>false</code> to ignore configuration
     *            validation errors.
     * @return the newly created {@link wt.access.UpdateSLsReportLogger} object.
     * @throws WTException
     *             if a configuration problem occurs and aValidateFlag is set to
     *             <code>true</code>.
     */
    static final UpdateSLsReportLogger newUpdateSLsReportLogger(boolean aValidateFlag) throws WTException {
        UpdateSLsReportLogger result = new UpdateSLsReportLogger();
        
        // Log4j returns the same shared logger for this name, so every UpdateSLsReportLogger
        // writes through the same appender.
        result.REPORT_LOGGER = LogR.getLogger(LOGGER_NAME);
        
        if (aValidateFlag) {
            // The appender check runs first because the file path check needs the appender to
            // exist.
            if (!result.isReportAppenderConfigured()) {
                Object [] args = { LOGGER_NAME };
                
                throw new WTException("com.ptc.core.security.securityResource", "NO_UPDATE_SLS_REPORT_APPENDER_CONFIGURED", args, null);
            }
            
            // An appender that exists but has a null or empty file name is rejected here, before
            // any record is written.
            if (!result.isFilePathConfigured()) {
                Object [] args = { LOGGER_NAME };
                
                throw new WTException("com.ptc.core.security.securityResource", "INVALID_FILE_PATH_FOR_REPORT_APPENDER", args, null);
            }
        }
        
        return result;
    }
    
    boolean isDebugEnabled() {
        return REPORT_LOGGER.isDebugEnabled();
    }
    
    boolean isInfoEnabled() {
        return REPORT_LOGGER.isInfoEnabled();
    }
    
    boolean isTraceEnabled() {
        return REPORT_LOGGER.isTraceEnabled();
    }
    
    void debug(Object aMessage) {
        REPORT_LOGGER.debug(aMessage);
    }
    
    void debug(Object aMessage, Throwable aThrowable) {
        REPORT_LOGGER.debug(aMessage, aThrowable);
    }
    
    void error(Object aMessage) {
        REPORT_LOGGER.error(aMessage);
    }
    
    void error(Object aMessage, Throwable aThrowable) {
        REPORT_LOGGER.error(aMessage, aThrowable);
    }
    
    void fatal(Object aMessage) {
        REPORT_LOGGER.fatal(aMessage);
    }
    
    void fatal(Object aMessage, Throwable aThrowable) {
        REPORT_LOGGER.fatal(aMessage, aThrowable);
    }
    
    void info(Object aMessage) {
        REPORT_LOGGER.info(aMessage);
    }
    
    void info(Object aMessage, Throwable aThrowable) {
        REPORT_LOGGER.info(aMessage, aThrowable);
    }
    
    void trace(Object aMessage) {
        REPORT_LOGGER.trace(aMessage);
    }
    
    void trace(Object aMessage, Throwable aThrowable) {
        REPORT_LOGGER.trace(aMessage, aThrowable);
    }
    
    void warn(Object aMessage) {
        REPORT_LOGGER.warn(aMessage);
    }
    
    void warn(Object aMessage, Throwable aThrowable) {
        REPORT_LOGGER.warn(aMessage, aThrowable);
    }
    
    /**
     * Only the current session's report is closed; the shared appender and other sessions' reports
     * stay open.
     */
    void closeReportLogger() {
        UpdateSLsReportAppender reportAppender = getReportAppender();
        
        if ( reportAppender != null) {
            reportAppender.closeSessionReportAppender();
        }
    }
    
    /**
     * Returns null until the current session has logged its first record, since the session file
     * is created lazily.
     */
    String getReportLoggerFileName() {
        String result = null;
        UpdateSLsReportAppender reportAppender = getReportAppender();
        
        if ( reportAppender != null ) {
            result = reportAppender.getSessionFileName();
        }
        
        return result;
    }
    
    /**
     * Headers are applied when a session's layout is built, so they must be set before that
     * session's first record.
     */
    void setReportLoggerHeaders(String aHeadersString) {
        UpdateSLsReportAppender reportAppender = getReportAppender();
        
        if (reportAppender != null) {
            reportAppender.setLayoutHeaders(aHeadersString);
        }
    }
    
    /**
     * An appender with the expected name but of another class is treated as absent, so callers
     * only need a null check.
     */
    private UpdateSLsReportAppender getReportAppender() {
        Appender appender = REPORT_LOGGER.getAppender(APPENDER_NAME);
        
        if ( !(appender instanceof UpdateSLsReportAppender) ) {
            appender = null;
        }
        
        return ( (UpdateSLsReportAppender) appender );
    }
    
    /**
     * Indicates if the report appender has been configured with a valid file
     * name
     * 
     * @return <code>true</code> if report file name is configured otherwise
     *         <code>false</code>.
     */
    private boolean isFilePathConfigured() {
        String fileName = null;
        UpdateSLsReportAppender reportAppender = getReportAppender();
        
        if ( reportAppender != null) {
            fileName = reportAppender.getFile();
        }
        
        return (fileName != null && !fileName.isEmpty());
    }
    
    /**
     * Indicates if the report appender has been configured.
     * 
     * @return <code>true</code> if report appender is configured otherwise
     *         <code>false</code>.
     */
    private boolean isReportAppenderConfigured() {
        // Same as a non-null check, because getReportAppender already returns null for any other
        // class.
        return ( getReportAppender() instanceof UpdateSLsReportAppender );
    }
}
