/*
 * Logging and error-raising helper for export/import handlers. Settings are read once at class
 * load, and each thread can register one ApplicationExpImportHandler. Messages are routed to that
 * handler's stored user log, to developer output on System.out, or to a structured logger.
 * startIxbLogEnvironment registers the calling thread's handler and finishIxbLogEnvironment
 * removes it, so user messages logged between the two reach that handler. The userError, devError
 * and devExc paths report to ProfilePoint and end by throwing. Overloads that take a category and
 * field map write a structured entry before delegating to the plain form.
 */
package wt.ixb.publicforhandlers;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMException;

import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.ixb.logging.ApplicationHandlerLogRenderer;
import wt.ixb.logging.IxLoggingIfc;
import wt.ixb.logging.IxStructuredLogger;
import wt.ixb.logging.LogRenderer;
import wt.ixb.logging.MainLogHelper;
import wt.ixb.publicforapps.ApplicationExpImportHandler;
import wt.method.MethodContext;
import wt.pds.DBOperationInterruptedException;
import wt.pom.concurrent.SharedTransactionRollbackException;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTRuntimeException;
import wt.vc.VersionIdentifier;
import wt.vc.VersionInfo;
import wt.vc.Versioned;
import wt.vc.views.ViewManageable;

public class LogHelper
{
    /**
     * Levels on the integer scale read by intToLogLevel: 10 maps to TRACE, 50 to DEBUG and 200 to
     * WARN.
     */
    public static final int LOG_LEVEL_1 = 10;
    public static final int LOG_LEVEL_5 = 50;
    public static final int LOG_LEVEL_10 = 200;
    /**
     * Set from wt.ixb.debug.enable by the static block and read by isDebugEnabled. The field is
     * public and non-final, so initialize() or other code can overwrite it.
     */
    public static boolean DEBUG;
    /**
     * When true, the userWarning overloads without a category escalate the warning through
     * userError or userExc instead of only logging it.
     */
    private static boolean warningAsError;

    /** <h1>Logging levels</h1>
     * </p> Developer logging is enabled for values above 2.
     */
    public static int logLevel = -1;
    
    /** <h1>Thread logging</h1>
     * </p> If true default methods of thread logging enabled. Messages will be printed on
     * System.out
     */
    public static boolean logThread;

    /**
     * devExc checks whether either thread limit exceeds 1 to decide if rollback and interrupted-DB
     * exceptions are rethrown unwrapped.
     */
    public static int exportMaxThreads = 1;
    public static int importMaxThreads = 1;

    /**
     * Runs once per class load, using the default given in each getProperty call. A failure is
     * caught and printed to System.err so class loading still completes. Fields not yet assigned
     * keep their declared values; for example logLevel stays -1, which keeps developer output off.
     */
    static
    {
        try
        {
            WTProperties wtParProp = wt.util.WTProperties.getServerProperties();

            DEBUG = wtParProp.getProperty("wt.ixb.debug.enable", false);
            warningAsError = wtParProp.getProperty("wt.ixb.warningAsError", false);
            logLevel = wtParProp.getProperty("wt.ixb.logLevel", 0);
            logThread = wtParProp.getProperty("wt.ixb.logThread", false);
            exportMaxThreads = wtParProp.getProperty("wt.ixb.export.maxThreads", 1);
            importMaxThreads = wtParProp.getProperty("wt.ixb.import.maxThreads", 1);
        }
        catch (Throwable ex)
        {
            System.err.println("Error initializing " + LogHelper.class.getName());
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Re-reads four of the settings through IxbHndHelper and overwrites what the static block
     * loaded. The thread limits are not re-read here.
     */
    public static void initialize() throws WTException
    {
        DEBUG = IxbHndHelper.getIxbProperty("debug" + ".enable", false);
        warningAsError = IxbHndHelper.getIxbProperty("warningAsError", false);
        logLevel = IxbHndHelper.getIxbProperty("logLevel", 0);
        logThread = IxbHndHelper.getIxbProperty("logThread", false);
    }

    /**
     * Checked exception raised by the error paths of this class. devExc rethrows it unchanged
     * instead of wrapping it again, and logExc prints only a short line for it.
     */
    public static class IxbException extends WTException {
        public IxbException() {
            super();
        }
        
        public IxbException(String s) {
            super(s);
        }
        
        public IxbException(String resource, String key, Object[] args) {
            super(resource, key, args);
        }
        
        public IxbException(Exception ex, String resource, String key, Object[] args) {
            super(ex, resource, key, args);
        }
    }
    
    /**
     * The constructors that take a resource write to the current thread's user log as soon as the
     * exception is built. The plain string constructors do not log.
     */
    public static class IxbUserException extends WTException {
        public IxbUserException() {
            super();
        }
        
        public IxbUserException(String s) {
            super(s);
        }
        
        public IxbUserException(String resource, String key, Object[] args) {
            super(resource, key, args);           
            // Logging happens at construction, so creating this exception writes to the user log
            // even if it is never thrown.
            logException (null, resource, key, args);
        }
        
        public IxbUserException(Exception ex, String resource, String key, Object[] args) {
            super(ex, resource, key, args);

            logException (ex, resource, key, args);
        }

        /**
         * Walks the cause chain starting at ex. Each WTException contributes its localized message
         * under key 9, and the walk continues through getNestedThrowable. The first
         * non-WTException contributes its toString() and ends the walk. The exception's own
         * message is logged last. Example: a WTException whose getNestedThrowable returns an
         * IOException gives two key-9 lines, then the own message. A null ex logs only the own
         * message.
         */
        private void logException (Exception ex, String resource, String key, Object[] args)
        {
            Throwable   nestedEx = ex;
            while (nestedEx != null) {
                if (nestedEx instanceof WTException) {
                    LogHelper.userLog(RESOURCE, "9", new Object[]{((WTException)nestedEx).getLocalizedMessage()} );
                }
                else {
                    LogHelper.userLog(RESOURCE, "9", new Object[]{nestedEx.toString()} );
                    break;
                }

                // Reached only when nestedEx is a WTException, because the other branch breaks
                // first.
                nestedEx = ((WTException)nestedEx).getNestedThrowable();
            }
            
            LogHelper.userLog(resource, key, args);
        }
    }

    public static class IxbNumberConflictException extends IxbException
    {
    }

    public static class IxbFilterException extends IxbException
    {
        public IxbFilterException(String resource, String key, Object[] args)
        {
            super(resource, key, args);
        }
    }

    /**
     * Maps each thread to the handler that receives its user messages. Hashtable's synchronized
     * methods let worker threads register and remove entries concurrently. Only
     * finishIxbLogEnvironment(true) removes an entry.
     */
    private static Hashtable<Thread, ApplicationExpImportHandler> handlerRegistry = new Hashtable<Thread, ApplicationExpImportHandler>();

    /**
     * Delegates with an empty task id.
     */
    public static boolean startIxbLogEnvironment (ApplicationExpImportHandler hnd) throws WTException
    {
            return LogHelper.startIxbLogEnvironment(hnd, "");
    }

    /**
     * Registers hnd for the current thread only if no handler is registered yet, and returns
     * whether it did. A nested start on the same thread returns false and keeps the outer handler.
     * Passing that result to finishIxbLogEnvironment therefore lets only the call that registered
     * the handler remove it.
     */
    public static boolean startIxbLogEnvironment (ApplicationExpImportHandler hnd, String taskId) throws WTException
    {
        boolean added = false;
        Thread th = Thread.currentThread ();

        if (handlerRegistry.get (th) == null)
        {
            handlerRegistry.put (th, hnd);
            added = true;
        }
        return added;
    }

    /**
     * Does nothing when removeHnd is false. Otherwise it drops the thread's handler, then fetches
     * the current renderer. If that renderer is an ApplicationHandlerLogRenderer, the wrapper is
     * unwound and closed. The removal must come first: with the handler still registered,
     * getCurrentLogger could wrap a plain renderer again.
     */
    public static void finishIxbLogEnvironment (boolean removeHnd)
    {
        Thread thread = Thread.currentThread();

        if (removeHnd)
        {
            handlerRegistry.remove (thread);

            try {
                LogRenderer logger = getCurrentLogger (  );

                if (logger instanceof ApplicationHandlerLogRenderer) {
                    ApplicationHandlerLogRenderer hnd = (ApplicationHandlerLogRenderer) logger;

                    // Puts the renderer the wrapper forwarded to back into the method context
                    // before closing. This keeps later logging on this thread from reaching the
                    // closed wrapper.
                    LogHelper.setRendererToContext (hnd.getForwardRenderer());

                    hnd.close  ( );
                }
            } catch (WTException ex) {
                // The method declares no checked exceptions, so WTException and IOException are
                // rethrown as WTRuntimeException.
                throw new WTRuntimeException (ex);
            } catch (IOException ex)  {
                throw new WTRuntimeException (ex);
            }
        }
    }

    /**
     * Returns null when the current thread has not registered a handler.
     */
    public static ApplicationExpImportHandler getApplicationLogHandlerFromEnvironment ()
    {
        return handlerRegistry.get (Thread.currentThread ());
    }

    /**
     * Builds an IxbException from the RESOURCE bundle, prints its stack trace, then reports and
     * throws it, so the method never returns normally.
     */
    public static void userError (String key, Object args[]) throws WTException
    {
        IxbException ex = new IxbException (RESOURCE, key, args);

        ex.printStackTrace ();

        reportToProfilePointAndThrow (ex);
    }

    public static void userError (String resb, String key, Object args[]) throws WTException
    {
        IxbException ex = new IxbException (resb, key, args);

        ex.printStackTrace ();

        reportToProfilePointAndThrow (ex);
    }

    /**
     * Writes the structured entry first, which also stores the message for the thread's handler
     * when resb, key and args are non-null. It then raises through the plain form, which logs
     * nothing more.
     */
    public static void userError (String category, Map<String, Object> fields, String resb,
                                        String key, Object[] args, int level) throws WTException
    {
        userLog (category, fields, resb, key, args, level);

        userError (resb, key, args);
    }

    /**
     * Same as the form above, at level 200.
     */
    public static void userError (String category, Map<String, Object> fields, String resb,
                                        String key, Object[] args) throws WTException
    {
        userLog (category, fields, resb, key, args, 200);

        userError (resb, key, args);
    }

    public static void userExc (Exception ex, String key, Object args[]) throws WTException
    {
        userError (key, args);

        devExc (ex, "USER EXCEPTION");
    }

    /**
     * Adds a structured entry under RESOURCE at the given level before the plain userExc.
     */
    public static void userExc (String category, Map<String, Object> fields, Exception ex, String key, Object args[],
                                    int level) throws WTException
    {
        structuredLog (category, fields, RESOURCE, key, args, level);

        userExc (ex, key, args);
    }

    public static void userExc (String category, Map<String, Object> fields, Exception ex,
                                    String key, Object args[]) throws WTException
    {
        structuredLog (category, fields, RESOURCE, key, args, 200);

        userExc (ex, key, args);
    }

    /**
     * Always prints exc's stack trace and a developer line. When warningAsError is set, it
     * escalates through userExc, resolving the key in RESOURCE; otherwise it only stores the
     * message for the user.
     */
    public static void userWarning (Exception exc, String key, Object[] args)
        throws WTException
    {
        logExc (exc, getLocalizedMsg (key, args));

        if (LogHelper.getWarningAsError ())
        {
            IxbException imEx = new IxbException (exc, RESOURCE, key, args);
            userExc (exc, key, args);
        }
        else
        {
            LogHelper.userLog (RESOURCE, key, args);
        }
    }

    /**
     * Logs a warning, or raises it as an error when warningAsError is set.
     * @param key Message key
     * @param args Arguments for the message
     * @throws WTException
     */
    public static void userWarning (String key, Object args[]) throws WTException
    {
        if (LogHelper.getWarningAsError ())
        {
            userError (key, args);
        }
        else
        {
            LogHelper.userLog (RESOURCE, key, args);
        }
        // Since userError always throws, this structured warning entry is written only in the
        // logging branch.
        logWarningToXML(key, args);
    }

    /**
     * Uses a caller-chosen bundle. Unlike the RESOURCE form, it writes no structured warning
     * entry.
     */
    public static void userWarning (String resb, String key, Object args[]) throws WTException
    {
        if (LogHelper.getWarningAsError ())
        {
            userError (resb, key, args);
        }
        else
        {
            LogHelper.userLog (resb, key, args);
        }
    }

    /**
     * The category forms only log and never escalate, whatever warningAsError holds.
     */
    public static void userWarning (String category, Map<String, Object> fields, String resb,
                                            String key, Object[] args, int level)
                                            throws WTException
    {
        userLog (category, fields, resb, key, args, level);
    }

    public static void userWarning (String category, Map<String, Object> fields, String resb,
                                        String key, Object[] args) throws WTException
    {
        userLog (category, fields, resb, key, args, 200);
    }

    /**
     * Stores the message at level 200 with the thread's handler, or prints it as developer output
     * when no handler is registered.
     */
    public static void userLog (String resb, String key, Object args[])
    {
        userLogImpl (resb, key, args, 200);
    }

    public static void assertValue (boolean value) throws WTException
    {
        if (!value)
        {
            devError ("ASSERT FAILED!");
        }
    }

    /**
     * A null or empty s gives the generic RESOURCE key 8 with no arguments; any other s becomes
     * the raw exception message. The stack trace and a developer line are printed before the
     * exception is reported and thrown.
     */
    public static void devError (String s) throws WTException
    {
        IxbException ex;

        Object[] args = null;

        if (s == null || s.isEmpty())
        {
            args = new Object[0];

            ex = new IxbException (RESOURCE, "8", args);
        }
        else
            ex = new IxbException (s);

        ex.printStackTrace ();
        // Printed only when logLevel is above 2; a null s appears as "null".
        devLog ("LogHelper: inner error in export/import! Message=<" + s + ">");

        reportToProfilePointAndThrow (ex);
    }

    /**
     * Goes through devLog, which puts s into fields under "message", so fields must be non-null
     * and mutable. It then raises through the plain devError.
     */
    public static void devError (String category, Map<String, Object> fields,
                                    String s, int level) throws WTException
    {
        devLog (category, fields, s, level);

        devError (s);
    }

    public static void devError (String category, Map<String, Object> fields, String s) throws WTException
    {
        devLog (category, fields, s, 200);

        devError (s);
    }

    /**
     * Catches any Exception and turns it into a logged message. An IxbException is thrown only to
     * reach the catch block; any other exception goes through devExc, which always throws. The
     * catch block prints the stack trace and logs the localized message under key 16, to hnd when
     * it is non-null, otherwise to the thread's handler.
     */
    public static void devExcFinalize (Exception ex, String s, ApplicationExpImportHandler hnd)
    {
        try
        {
            if (ex instanceof IxbException)
                throw ex;

            devExc (ex, s);
        }
        catch (Exception exp)
        {
            exp.printStackTrace ();

            // For an IxbException this is its own message. For other inputs it is the message of
            // whatever devExc threw: the key-8 wrapper or an exception rethrown unchanged.
            String[] args = {exp.getLocalizedMessage ()};

            if (hnd == null)
            {
                userLog (RESOURCE, "16", args);
            }
            else
            {
                userLogImpl (RESOURCE, "16", args, hnd, 200);
            }
        }
    }

    public static void devExcFinalize (Exception ex, String s)
    {
        devExcFinalize (ex, s, null);
    }

    /**
     * The structured entry carries only the field map and no message id, so nothing is stored for
     * the handler from it.
     */
    public static void devExcFinalize (String category, Map<String, Object> fields, Exception ex, String s,
                                            ApplicationExpImportHandler hnd,
                                            int level) throws WTException
    {
        structuredLog (category, fields, null, null, null, level);

        devExcFinalize (ex, s, hnd);
    }

    public static void devExcFinalize (String category, Map<String, Object> fields, Exception ex, String s,
                                            ApplicationExpImportHandler hnd) throws WTException
    {
        structuredLog (category, fields, null, null, null, 200);

        devExcFinalize (ex, s, hnd);
    }

    /**
     * Reports ex to ProfilePoint, then always throws. IxbException and IxbUserException are
     * rethrown unchanged. An InvocationTargetException is unwrapped to its target. Any other
     * exception is logged and wrapped in a new IxbException with key 8.
     */
    public static void devExc (Exception ex, String s) throws WTException
    {
        ProfilePoint.reportException(ex);

        // Checked only when a thread limit exceeds 1. With the default of 1 for both, these
        // exceptions fall through to the generic wrapping below.
        if (exportMaxThreads > 1 || importMaxThreads > 1) {
            if (ex instanceof SharedTransactionRollbackException) {
                devLog (ex.getLocalizedMessage());
                throw (SharedTransactionRollbackException) ex;
            }

            if (ex instanceof DBOperationInterruptedException) {
                devLog (ex.getLocalizedMessage());
                throw (DBOperationInterruptedException) ex;
            }

            // Only the direct cause is examined. A WTRuntimeException whose cause is a
            // DBOperationInterruptedException rethrows that cause; the same exception nested one
            // level deeper is wrapped below.
            if (ex instanceof WTException || ex instanceof WTRuntimeException) {
                Throwable r = ex.getCause();

                if (r instanceof SharedTransactionRollbackException) {
                    devLog (ex.getLocalizedMessage());
                    throw (SharedTransactionRollbackException) r;
                }

                if (r instanceof DBOperationInterruptedException) {
                    devLog (ex.getLocalizedMessage());
                    throw (DBOperationInterruptedException) r;
                }
            }
        }

        if (ex instanceof IxbException)
        {
            devLog ("Caught IxbException! Local message=<" + s + ">");

            throw (IxbException)ex;
        }

        // After unwrapping, only an IxbException target is rethrown as is. Any other target falls
        // through to be wrapped, including a non-Exception throwable boxed in a new Exception.
        if (ex instanceof InvocationTargetException)
        {
            InvocationTargetException ite = (InvocationTargetException)ex;
            Throwable t = ite.getTargetException ();

            if (t instanceof Exception)
                ex = (Exception)t;
            else
                ex = new Exception (t);

            if (ex instanceof IxbException)
            {
                devLog ("Caught IxbException inside InvocationTargetException!" +
                        		" Local message=<" + s + ">");

                throw (IxbException)ex;
            }

            devLog ("Caught InvocationTargetException exception! Message=<" + s +
                                  ">. Target exception=<" + ex + ">");
        }
        else if (ex instanceof IxbUserException)
        {
            IxbUserException exp = (IxbUserException)ex;

            throw (exp);
        }
        else
        {
            devLog ("Caught exception! Message=<" + s + ">");
            devLog ("Exception=" + ex + ", msg=" + ex.getMessage () +
                                        ", lmsg=" + ex.getLocalizedMessage ());

            // Prints the exception's code followed by a legend of the standard DOM code values to
            // read it against.
            if (ex instanceof DOMException)
            {
                DOMException ee = (DOMException)ex;

                devLog("code=" + ee.code);
                devLog("INDEX_SIZE_ERR=1");
                devLog("DOMSTRING_SIZE_ERR=2");
                devLog("HIERARCHY_REQUEST_ERR=3");
                devLog("WRONG_DOCUMENT_ERR=4");
                devLog("INVALID_CHARACTER_ERR=5");
                devLog("NO_DATA_ALLOWED_ERR=6");
                devLog("NO_MODIFICATION_ALLOWED_ERR=7");
                devLog("NOT_FOUND_ERR=8");
                devLog("NOT_SUPPORTED_ERR=9");
                devLog("INUSE_ATTRIBUTE_ERR=10");
            }
        }

        // Wraps the possibly unwrapped ex under key 8. Copying ex's stack trace makes the new
        // exception show where ex was thrown instead of this line.
        Object[] args = new Object[0];
        IxbException ne = new IxbException (ex, RESOURCE, "8", args);
        ne.setStackTrace (ex.getStackTrace ());
        throw ne;
    }

    public static void devExc (String category, Map<String, Object> fields, Exception ex, String s,
                                    int level) throws WTException
    {
        structuredLog (category, fields, null, null, null, level);

        devExc (ex, s);
    }

    public static void devExc (String category, Map<String, Object> fields, Exception ex, String s)
        throws WTException
    {
        structuredLog (category, fields, null, null, null, 200);

        devExc (ex, s);
    }

    /**
     * Printed to System.out only when logLevel is above 2.
     */
    public static void devLog (String s)
    {
        if (!isDevLogEnabled())
            return;

        devLogImpl(s);
    }

    /**
     * Puts s into the caller's map under "message", so fields must be mutable and any existing
     * "message" entry is replaced. No bundle is passed, so nothing is stored for user feedback.
     */
    public static void devLog (String category, Map<String, Object> fields, String s, int level) throws WTException
    {
        fields.put("message", s);

        structuredLog (category, fields, null, null, null, level);
    }

    public static void devLog (String category, Map<String, Object> fields, String s) throws WTException
    {
        fields.put("message", s);

        structuredLog (category, fields, null, null, null, 200);
    }

    /**
     * Printed to System.out only when logThread is set.
     */
    public static void threadLog (String s)
    {
        if (logThread)
        {
            System.out.println (s);
        }
    }

    /**
     * Here param is the level, not a message argument; the message gets an empty argument array.
     */
    public static void userLog (String key, int param)
    {
        Object[] args = new Object[0];

        userLog (RESOURCE, key, args, param);
    }

    public static void userLog (String key, String param, int level)
    {
        Object[] args = new Object[1];
        args[0] = param;

        userLog (RESOURCE, key, args, level);
    }

    public static void userLog (String key, String param1, String param2, int level)
    {
        Object[] args = new Object[2];
        args[0] = param1;
        args[1] = param2;

        userLog (RESOURCE, key, args, level);
    }

    public static void userLog (String resb, String key, Object args[], int level)
    {
        userLogImpl (resb, key, args, level);
    }

    public static void userLog (String category, Map<String, Object> fields, String resb,
                                    String key, Object[] args, int level)
                                    throws WTException
    {
        structuredLog (category, fields, resb, key, args, level);
    }

    public static void userLog (String category, Map<String, Object> fields, String resb, String key,
                                    Object[] args) throws WTException
    {
        structuredLog (category, fields, resb, key, args, 200);
    }

    /**
     * These key-only shortcuts use RESOURCE and level 200.
     */
    public static void userLog (String key)
    {
        Object[] args = new Object[0];

        userLog (RESOURCE, key, args);
    }

    public static void userLog (String key, String param1)
    {
        Object[] args = new Object[1];
        args[0] = param1;

        userLog (RESOURCE, key, args);
    }

    public static void userLog (String key, String param1, String param2)
    {
        Object[] args = new Object[2];
        args[0] = param1;
        args[1] = param2;

        userLog (RESOURCE, key, args);
    }

    public static void userLog (String key, String param1, String param2, String param3)
    {
        Object[] args = new Object[3];
        args[0] = param1;
        args[1] = param2;
        args[2] = param3;

        userLog (RESOURCE, key, args);
    }

    /**
     * s is a message key in RESOURCE, not message text.
     */
    public static void userError (String s) throws WTException
    {
        userError (s, new Object[0]);
    }

    public static void userError (String s, String param1) throws WTException
    {
        userError (s, new Object[]{param1});
    }

    public static void userError (String s, String param1, String param2) throws WTException
    {
        userError (s, new Object[]{param1, param2});
    }

    public static void userError (String s, String param1, String param2, String param3)
        throws WTException
    {
        userError (s, new Object[]{param1, param2, param3});
    }

    public static void userExc (Exception ex, String s, String param) throws WTException
    {
        userExc (ex, s, new Object[]{param});
    }

    public static void userExc (Exception ex, String s, String param1, String param2)
        throws WTException
    {
        userExc (ex, s, new Object[]{param1, param2});
    }

    public static void userExc (Exception ex, String s, String param1, String param2, String param3) throws WTException
    {
        userExc (ex, s, new Object[]{param1, param2, param3});
    }

    /**
     * The first parameter is passed on as the key of the RESOURCE-based overload, and param
     * becomes its single argument.
     */
    public static void userWarning (String resb, String param) throws WTException
    {
        userWarning (resb, new Object[]{param});
    }

    public static void userWarning (Exception exc, String resb, String param)
        throws WTException
    {
        userWarning (exc, resb, new Object[]{param});
    }

    public static void userWarning (Exception exc, String resb, String param1, String param2) throws WTException
    {
        userWarning (exc, resb, new Object[]{param1, param2});
    }

    /**
     * Follows the same path as the category userLog: a structured entry, plus a stored message
     * when bundle, key and args are all present.
     */
    public static void traceLog (String category, Map<String, Object> fields, String resb, String key,
                                    Object[] args, int level)
                                    throws WTException
    {
        structuredLog (category, fields, resb, key, args, level);
    }

    public static void traceLog (String category, Map<String, Object> fields, String resb,
                                    String key, Object[] args) throws WTException
    {
        structuredLog (category, fields, resb, key, args, 200);
    }

    /**
     * Formats the result as <ver=V,iter=N>, plus ,view=W for view-managed objects that have a view
     * name. For example, version A at level 3 in view Design gives <ver=A,iter=3,view=Design>. A
     * missing VersionInfo yields ??? instead of failing.
     */
    public static String getVersionIteration (Versioned vo) throws WTException
    {
        String result = "";
        VersionInfo versionInfo = vo.getVersionInfo();

        if (versionInfo == null)
        {
            result = "???";
        }
        else
        {
            VersionIdentifier identifier = versionInfo.getIdentifier();
            String version = identifier.getValue();
            Integer iteration = identifier.getSeries().getLevel();
            String view = "";

            if (vo instanceof ViewManageable)
            {
                String vw = ((ViewManageable) vo).getViewName();
                if (vw != null)
                {
                    view = ",view=" + vw;
                }
            }

            result = "<ver=" + version + ",iter=" + iteration + view + ">";
        }

        return result;
    }

    /**
     * Persistable objects use their export/import display identity and fall back to toString()
     * when that lookup throws WTException. Other objects use toString(), and null becomes the text
     * "null".
     */
    public static String getIXBLogImage (Object obj)
    {
        String objLogImage = null;

        if (obj instanceof Persistable)
        {
            try
            {
                objLogImage = IxbHndHelper.getDisplayIdentityForIxb(((Persistable) obj));
            }
            catch (WTException ex1)
            {
                objLogImage = obj.toString();
            }
        }
        else if (obj != null)
        {
            objLogImage = obj.toString();
        }
        else
        {
            objLogImage = "null";
        }

        return objLogImage;
    }

    /**
     * On intToLogLevel's scale, WARN (300) maps to ERROR, and ERROR (400) and FATAL (500) both map
     * to FATAL.
     */
    public final static int FATAL = 500, ERROR = 400, WARN = 300;

    /**
     * Default bundle for every shortcut that takes only a key.
     */
    public final static String RESOURCE = ixbResource.class.getName();

    /**
     * When a handler is registered and the renderer is not already an
     * ApplicationHandlerLogRenderer, wraps it around the handler and stores the wrapper in the
     * method context. The instanceof check keeps an existing wrapper from being wrapped again.
     */
    public static LogRenderer getCurrentLogger ( ) throws WTException {
        LogRenderer  lRenderer = MainLogHelper.getCurrentLogger ( );

        if ((!(lRenderer instanceof ApplicationHandlerLogRenderer)) &&
              (getApplicationLogHandlerFromEnvironment () != null)
           ) {
            lRenderer= new ApplicationHandlerLogRenderer
                               (getApplicationLogHandlerFromEnvironment (), lRenderer);
            setRendererToContext (lRenderer);
        } ;

        return (lRenderer);
    }

    /**
     * A null renderer leaves the method context unchanged.
     */
    public static void setRendererToContext (LogRenderer lRenderer) {
        if (lRenderer != null) {
          MethodContext mCtx = MethodContext.getContext ();
          mCtx.put  ("RENDERER", lRenderer);
        }
    }

    /**
     * Bands: up to 10 is TRACE, 11-50 DEBUG, 51-199 INFO, 200-299 WARN, 300-399 ERROR, and 400 and
     * above FATAL. Negative values fall in TRACE.
     */
    public static  Level intToLogLevel (int lev) {
        Level log4jLev = Level.FATAL;
        if (lev <= 10) {
            log4jLev = Level.TRACE;
        } else if (lev <= 50) {
            log4jLev = Level.DEBUG;
        } else if (lev < 200) {
            log4jLev = Level.INFO;
        } else if (lev < 300) {
            log4jLev = Level.WARN;
        } else if (lev < 400) {
            log4jLev = Level.ERROR;
        }

        return (log4jLev);
    }

    /**
     * Returns the most verbose level the logger has enabled, checking from TRACE upward. It
     * returns 0 when not even FATAL is enabled; for example, a logger at INFO gives 200.
     */
    public static int logLevelToInt (Logger logger) {
        int llev = 0;

        /*
            10- log level at trace
            50- log level at debug
            200- log level at info
            300- log level at warning
            400- log level at error
            500- log level at fatal
        */
        if (logger.isEnabledFor(Level.TRACE)) {
           llev = 10;
        } else if (logger.isEnabledFor(Level.DEBUG)) {
            llev = 50;
        } else if (logger.isEnabledFor(Level.INFO)) {
            llev = 200;
        } else if (logger.isEnabledFor(Level.WARN)) {
            llev = 300;
        }else if (logger.isEnabledFor(Level.ERROR)) {
            llev = 400;
        } else if (logger.isEnabledFor(Level.FATAL)) {
            llev = 500;
        }

        return (llev);
    }
    /*
        This function logs a Warning message to the structured log.
        Key for the user message must be provided in RESOURCE
    */
    public static void logWarningToXML(String key, Object[] args) throws WTException {

        Map<String, Object> map = new HashMap<String, Object>();

        String message =  WTMessage.getLocalizedMessage(LogHelper.RESOURCE, key, args);

        map.put("message", message);

        // A null key and args mean logForUserFeedback stores nothing, so this only adds a
        // structured "Warning" entry carrying the already localized text.
        LogHelper.userLog ("Warning", map, LogHelper.RESOURCE, null, null);
    }

    /**
     * Creates a new IxStructuredLogger on each call; addLog calls this for every structured entry.
     */
    public static IxLoggingIfc getLogger (Class clazz) {
        return (new IxStructuredLogger (clazz));
    }

    /**
     * The initial value of -1, and the default of 0, both keep developer output off.
     */
    public static boolean isDevLogEnabled() {
        return logLevel > 2;
    }

    public static boolean isDebugEnabled() {
        return DEBUG;
    }

    public static boolean getWarningAsError (
    ) throws WTException
    {
        return (warningAsError);
    }
    /**
     * Stores the message first, then echoes it to developer output. Any failure, including a null
     * hnd, is passed to devExc only to log it. The exception devExc always throws is then
     * swallowed, so logging never interrupts the caller.
     */
    private static void userLogImpl (String resb, String key, Object args[], ApplicationExpImportHandler hnd, int level
    )
    {
        try
        {
            hnd.storeLogMessage (resb, key, args, level);

            String message = WTMessage.getLocalizedMessage(resb, key, args);

            devLog ("MESSAGE FOR USER: " + message);

        }
        catch (Exception exp)
        {
            try
            {
                devExc (exp, "Error in userLogImpl resb=" + resb +", key=" + key);
            }
            catch (Exception exp1)
            {
            }
        }
    }

    /**
     * Unconditional output; devLog does the logLevel check before calling this.
     */
    private static void devLogImpl (String s)
    {
        System.out.println(s);
    }

    /**
     * Follows devExc's classification but only prints and never throws. An IxbException gets a
     * short line and returns early. An InvocationTargetException is described by its target, and
     * any other exception is printed twice.
     */
    private static void logExc (Exception ex, String s) throws WTException
    {
        ex.printStackTrace ();

        if (ex instanceof IxbException)
        {
            devLog ("Caught IxbException! Local message=<" + s + ">");

            return;
        }

        if (ex instanceof InvocationTargetException)
        {
            Exception targetException =
                (Exception)((InvocationTargetException)ex).getTargetException();

            if (targetException instanceof IxbException)
            {
                devLog ("Caught IxbException inside InvocationTargetException!" +
                        		" Local message=<" + s + ">");

                return;
            }

            devLog ("Caught InvocationTargetException exception! Message=<" + s+
                    		       ">. Target exception=<" + targetException + ">");
        }
        else
        {
            devLog ("Caught exception! Message=<" + s + ">. Exception=<"+ ex+">");
            devLog ("   exception=<" + ex + ">");
        }
    }

    /**
     * Does nothing when getCurrentLogger returns null. Otherwise it writes the entry to the
     * category logger, then offers the message to the thread's handler. Calling getCurrentLogger
     * can also install the handler wrapper in the method context.
     */
    private static void structuredLog (String category, Map<String, Object> fields, String msgId,
                                        String key, Object[] args, int level
    )
    throws WTException
    {
        if (getCurrentLogger (
            ) != null)
        {
            addLog (category, fields, msgId, key, args);
            logForUserFeedback (msgId, key, args, level, getApplicationLogHandlerFromEnvironment ());

        }
    }

    private static void logForUserFeedback (String resb, String key, Object args[], int level, ApplicationExpImportHandler hnd)
    throws WTException
    {
        // A user message is stored only when resb, key and args are all non-null. The dev and
        // trace overloads pass nulls and so only reach the structured log. Without a handler
        // registered for this thread nothing is stored.
        if (resb != null && key != null && args != null && hnd != null)
        {
            hnd.storeLogMessage (resb, key, args, level);
        }
    }

    /**
     * Passes fields, bundle name (as msgId), key and args unchanged to the logger for the given
     * category.
     */
    private static void addLog (String category, Map<String, Object> fields, String msgId, String key, Object[] args)
    throws WTException
    {
        IxLoggingIfc     lWrapper = LogHelper.getLogger (LogHelper.class);

        lWrapper.getLogger (category).logData (fields, msgId, key, args);
    }

    /**
     * Resolves key against RESOURCE only.
     */
    private static String getLocalizedMsg (String key, Object args[]) {
        WTMessage lMsg = new WTMessage (RESOURCE, key, args);

        return (lMsg.getLocalizedMessage ());
    }

    /**
     * Falls back to developer output when the thread has no handler. A message logged outside a
     * start/finish pair therefore shows only when logLevel is above 2. Failures are swallowed
     * after devExc logs them, as in the handler form.
     */
    private static void userLogImpl (String resb, String key, Object args[], int level
    )
    {
        try
        {
            ApplicationExpImportHandler hnd = getApplicationLogHandlerFromEnvironment ();

            if (hnd == null)
            {
                String message = WTMessage.getLocalizedMessage(resb, key, args);

                devLog ("UNEXPECTED MESSAGE FOR USER: " + message);
            }
            else
            {
                userLogImpl (resb, key, args, hnd, level);
            }
        }
        catch (Exception exp)
        {
            try
            {
                devExc (exp, "Error in userLogImpl resb=" + resb +", key=" + key);
            }
            catch (Exception exp1)
            {
            }
        }
    }

    /**
     * Reports before throwing, so ProfilePoint records each error raised by userError and
     * devError.
     */
    private static void reportToProfilePointAndThrow (WTException ex) throws WTException
    {
        ProfilePoint.reportException(ex);
        throw (ex);
    }
}
