/*
 * Finds workflow activities that are still open and running although one of their assignments is
 * COMPLETED and none is still POTENTIAL or ACCEPTED, and either lists them or forces each one to
 * complete. The client side parses the command line into argObjs. processStart then starts a
 * WTThread whose run calls invokePush, which invokes the static PushWfProcess on the method server
 * by name with argTypes and argObjs. On the server getHangProcesses runs a join query plus one
 * check query per activity, and PushWfProcessOnCommit or PushWfProcessDisplay reports each row as
 * status feedback and, with -writelog, into a log file. Apart from a -help run, the client process
 * ends through System.exit once the remote call returns or fails.
 */
package wt.clients.workflow.engine;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.fcResource;
import wt.feedback.StatusFeedback;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTThread;
import wt.workflow.engine.StandardWfEngineService;
import wt.workflow.engine.WfProcess;
import wt.workflow.engine.WfState;
import wt.workflow.engine.WfTransition;
import wt.workflow.work.ActivityAssignmentLink;
import wt.workflow.work.WfAssignedActivity;
import wt.workflow.work.WfAssignment;

/**
 * Serves both as the command-line client (constructor, processStart, run, propertyChange) and as
 * the class whose static methods run for the remote call; those static methods use none of the
 * instance fields.
 */
public class PushHangWfProcesses implements RemoteAccess, PropertyChangeListener, Runnable {
    //Static Fields
    private static final String CLASSNAME = PushHangWfProcesses.class.getName();
    private static final String FC_RESOURCE = "wt.fc.fcResource";
    private static boolean VERBOSE;
    private static String logDir;
    protected static final String BUSINESS_OBJ_REFERENCE = "businessObjReference";
    private static String FILENAME = "PushHangProcess.log";
    private static String seperator = "&#:-#&";
    private static String statusD = " Deleted";
    private static String statusND = " Not Deleted";
    /**
     * Set by -commit; when false the run only lists candidates and changes nothing.
     */
    private boolean commit = false;
    /**
     * Set by -writelog; it is passed to the server, which then also appends every feedback line to
     * a buffer written to the log file.
     */
    private boolean writeLog = false;

    /**
     * Set by -help; it makes the constructor print usage and processStart skip the remote call,
     * whatever other options were given.
     */
    private boolean help = false;
    /**
     * Holds the values of -p and -id under the keys "P" and "ID" (option upper-cased, dash
     * removed); a repeated option keeps its last value.
     */
    private Hashtable cmd_line = new Hashtable(10);
    private String[] args = null;
    private String SQL;
    /**
     * Must match the parameter types and order of PushWfProcess, because invokePush names that
     * method and these types for the remote call; argObjs supplies the values in the same order.
     */
    private Class[] argTypes = {Boolean.class, Boolean.class, Long.class, String.class};
    /**
     * Filled by createObjects as commit flag, writelog flag, process id, name pattern; a missing
     * -id or -p leaves its slot null, which getHangProcesses treats as no filter.
     */
    private Object[] argObjs = {null, null, null, null};
    /**
     * The four headings name, in order, the four attributes getHangProcesses selects, so header
     * and row columns line up.
     */
    private static String[] columnHeaderName = {"Process Name", "Process:IDA2A2", "Activity Name", "Activity:IDA2A2"};


    static {
        // Read once when the class loads, on the client and on the method server alike; a failure
        // is rethrown as ExceptionInInitializerError, so the class cannot be used at all.
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            // wt.workflow.verbose defaults to false; when true both queries are printed to
            // standard output before they run.
            VERBOSE = localProperties.getProperty("wt.workflow.verbose", false);
            // Directory for PushHangProcess.log; used by writeLogFile and shown in the help text.
            logDir = localProperties.getProperty("wt.logs.dir");

        } catch (Throwable t) {
            System.err.println(": Error reading wt.clents.workflow.engine.* properties");
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Registered on the worker thread by processStart; prints whatever new value each change event
     * carries.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        System.out.println(evt.getNewValue());
    }

    /**
     * Runs on the WTThread started by processStart; an exception not handled inside invokePush
     * only gets a stack trace here.
     */
    public void run() {
        try {
            invokePush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parsing and argument conversion happen here, so a bad command line ends the JVM with exit
     * code 1 before any thread starts.
     */
    public PushHangWfProcesses(String[] args) {
        this.args = args;
        parseArgs();
        createObjects();
        if (help) {
            displayHelp();
        }
    }

    /**
     * WTContext is initialised with the raw arguments before the worker thread starts; with -help
     * nothing is started.
     */
    public void processStart() {
        if (!help) {
            WTContext.init(args);
            WTThread thread = new WTThread(this);
            thread.addPropertyChangeListener(this);
            thread.start();
        }
    }

    /**
     * Options match case-insensitively because each argument is upper-cased, while -p and -id take
     * the next argument unchanged as their value. Example: "-p Review% -COMMIT" stores "Review%"
     * under "P" and sets commit. A word without a leading dash, or an unknown option, prints usage
     * and exits with code 1.
     */
    private void parseArgs() {
        String option = "";
        String value = "";
        boolean flag = false;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                option = args[i].toUpperCase();
                try {
                    // flag records whether this argument matched a known option; it is reset after
                    // each argument so the next one is checked afresh.
                    if (option.startsWith("-")) {
                        if (option.equals("-COMMIT")) {
                            commit = true;
                            flag = true;
                        }
                        if (option.equals("-WRITELOG")) {
                            writeLog = true;
                            flag = true;
                        }
                        if (option.equals("-HELP")) {
                            help = true;
                            flag = true;
                        }
                        if (option.equals("-P")) {
                            // ++i consumes the value; when -p is the last argument this index
                            // throws ArrayIndexOutOfBoundsException, handled below.
                            value = args[++i];
                            cmd_line.put(option.substring(1), value);
                            flag = true;
                        }
                        if (option.equals("-ID")) {
                            value = args[++i];
                            cmd_line.put(option.substring(1), value);
                            flag = true;
                        }
                        if (!flag) {
                            System.out.println("\nInvalid command line option : " + option);
                            displayHelp();
                            System.exit(1);
                        }
                        flag = false;
                    } else {
                        System.out.println("Invalid command line option : " + option);
                        displayHelp();
                        System.exit(1);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Reached when -p or -id is the last argument and so has no value.
                    System.out.println("\n\n! No value provided for command line option: " + option);
                    displayHelp();
                    System.exit(1);
                }
            }
        }
    }

    /**
     * Converts the parsed options into argObjs in the order of argTypes; the two flags are always
     * set, the id and pattern only when given.
     */
    private void createObjects() {
        Long processId = null;
        String processNamePattern = null;
        try {
            if (commit) {
                argObjs[0] = Boolean.TRUE;
            } else {
                argObjs[0] = Boolean.FALSE;
            }
            if (writeLog) {
                argObjs[1] = new Boolean(true);
            } else {
                argObjs[1] = new Boolean(false);
            }

            if (cmd_line.containsKey("ID")) {
                String searchCriteria = (String) cmd_line.get("ID");
                // A non-numeric -id value throws NumberFormatException here, which the catch below
                // turns into usage and exit code 1.
                processId = new Long(searchCriteria);
                argObjs[2] = processId;
            }

            if (cmd_line.containsKey("P")) {
                processNamePattern = (String) cmd_line.get("P");
                argObjs[3] = processNamePattern;
            }

        } catch (Exception e) {
            System.out.println("Problem in command line arguments " + e);
            displayHelp();
            System.exit(1);
        }
    }

    /**
     * Opens the file without append, so each logging run replaces the previous log; the whole text
     * is written in one call and an IOException is only printed.
     */
    private static void writeLogFile(String logText) {
        try {
            try (FileWriter fileWriter = new FileWriter(logDir + "/" + FILENAME);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            PrintWriter printWriter = new PrintWriter(bufferedWriter)) {

                printWriter.write(logText.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prints usage to standard output; called for -help and before every error exit.
     */
    private void displayHelp() {
        System.out.println("\n");
        StringBuffer usage = new StringBuffer();
        usage.append("USAGE:\nwindchill wt.clients.workflow.engine.PushHangWfProcesses")
                .append("\n\t[-p <process-name>]\n\t")
                .append("\n\t[-id <process-IDA2A2>]\n\t")
                .append("[-commit]\n\t")
                .append("[-writelog]\n\t")

                .append("[-help]")
                .append("\n\n")
                .append("\n\t-p <process-name>    :- Specifies the process name pattern. \n" +
                        "\t\t\tNOTE: Give name in double quotes")
                .append("\n\t-id <process-IDA2A2>    :- Specifies the process IDA2A2.")
                .append("\n\t-commit              :- Commits the changes into database.")
                .append("\n\t-writelog            :- Log results to - ")
                .append("\n\t\t\t\t" + logDir + "\\" + FILENAME)
                .append("\n\t-help                :- Usage");
        System.out.println(usage.toString() + "\n");
    }

    /**
     * Returns one row per stalled activity. The first query keeps OPEN_RUNNING activities that
     * have an assignment with status COMPLETED, optionally narrowed by process id and name
     * pattern. For each distinct activity a second query then looks for an assignment of that
     * activity that is still POTENTIAL or ACCEPTED, and the row is kept only when none is found.
     */
    private static Enumeration getHangProcesses(Boolean commitResults, Long processId, String processNamePattern) throws WTException {

        Vector hangRows = new Vector();
        WfState openRunning = WfState.OPEN_RUNNING;

        QuerySpec query = new QuerySpec();

        int boidx = 0;
        // In commit mode the activity object itself is selected too, so each row starts with the
        // WfAssignedActivity that PushWfProcessOnCommit completes; in display mode rows hold only
        // the four attributes.
        if (commitResults) {
            boidx = query.addClassList(wt.workflow.work.WfAssignedActivity.class, true);
        } else {
            boidx = query.addClassList(wt.workflow.work.WfAssignedActivity.class, false);
        }
        int poidx = query.addClassList(wt.workflow.work.ActivityAssignmentLink.class, false);
        int asidx = query.addClassList(wt.workflow.work.WfAssignment.class, false);
        int paidx = query.addClassList(wt.workflow.engine.WfProcess.class, false);

        // These selections give the row columns in the order of columnHeaderName: process name,
        // process id, activity name, activity id; when the activity object is selected in front,
        // they shift one place right.
        query.appendSelectAttribute(
                new ClassAttribute(wt.workflow.engine.WfProcess.class, "name", "Process Name").getAttributeName(),
                paidx, false);
        query.appendSelectAttribute(new ClassAttribute(wt.workflow.engine.WfProcess.class,
                "thePersistInfo.theObjectIdentifier.id", "Process ID").getAttributeName(), paidx, false);
        query.appendSelectAttribute(new ClassAttribute(wt.workflow.work.WfAssignedActivity.class, "name", "ActivityName").getAttributeName(),
                boidx, false);
        query.appendSelectAttribute(new ClassAttribute(wt.workflow.work.WfAssignedActivity.class,
                "thePersistInfo.theObjectIdentifier.id", "Activity ID").getAttributeName(), boidx, false);


        query.appendWhere(new SearchCondition(wt.workflow.work.WfAssignedActivity.class, "state", "=", openRunning),
                new int[]{boidx});
        query.appendAnd();
        // Activity id joins the link's role A, assignment id joins role B, and process id joins
        // the activity's parentProcessRef, so each result row is one activity and assignment pair
        // under its process.
        query.appendWhere(
                new SearchCondition(wt.workflow.work.WfAssignedActivity.class,
                        "thePersistInfo.theObjectIdentifier.id", wt.workflow.work.ActivityAssignmentLink.class,
                        "roleAObjectRef.key.id"), new int[]{boidx, poidx});
        query.appendAnd();
        // Kept in a variable because the per-activity query below reuses the same join condition.
        SearchCondition assignmentLinkJoin = new SearchCondition(wt.workflow.work.WfAssignment.class,
                "thePersistInfo.theObjectIdentifier.id", wt.workflow.work.ActivityAssignmentLink.class,
                "roleBObjectRef.key.id");
        query.appendWhere(assignmentLinkJoin, new int[]{asidx, poidx});
        query.appendAnd();
        query.appendWhere(new SearchCondition(wt.workflow.engine.WfProcess.class,
                        "thePersistInfo.theObjectIdentifier.id", wt.workflow.work.WfAssignedActivity.class, "parentProcessRef.key.id"),
                new int[]{paidx, boidx});
        query.appendAnd();
        query.appendWhere(new SearchCondition(wt.workflow.work.WfAssignment.class, "status", "=", new String("COMPLETED")),
                new int[]{asidx});
        // A null, zero or negative id adds no filter.
        if (processId != null && processId.longValue() > 0L) {
            query.appendAnd();
            query.appendWhere(new SearchCondition(wt.workflow.engine.WfProcess.class, "thePersistInfo.theObjectIdentifier.id", "=",
                            processId),
                    new int[]{paidx});
        }
        // The pattern goes to SQL LIKE unchanged, so wildcards come from the user: "-p Change%"
        // matches every process name beginning with Change. An empty or missing pattern adds no
        // filter.
        if (processNamePattern != null && processNamePattern.length() > 0) {
            query.appendAnd();
            query.appendWhere(new SearchCondition(wt.workflow.engine.WfProcess.class, "name",
                            "LIKE", processNamePattern),
                    new int[]{paidx});
        }

        if (VERBOSE) {
            System.out.println("1#PushHangWfProcesses query:" + query.toString());
        }

        try {
            query.setDescendantQuery(false);
            Enumeration objEnum = null;
            objEnum = PersistenceHelper.manager.find(query);

            if (objEnum != null) {

                HashSet seenActivities = new HashSet();
                while (objEnum.hasMoreElements()) {
                    Object[] obj = null;
                    obj = (Object[]) objEnum.nextElement();
                    String activityIDA2A2 = "";
                    // The activity id sits at index 3 in display rows and at index 4 in commit
                    // rows, where index 0 holds the activity object.
                    if (!commitResults) {
                        if (obj != null) {
                            activityIDA2A2 = obj[3].toString();
                        }
                    } else if (obj != null) {
                        activityIDA2A2 = obj[4].toString();
                    }
                    // An activity with several COMPLETED assignments yields one row per assignment;
                    // only the first row for each activity is kept.
                    if (!seenActivities.add(activityIDA2A2)) {
                        continue;
                    }

                    // Per-activity check: finds assignments linked to this activity whose status
                    // is still POTENTIAL or ACCEPTED.
                    QuerySpec query1 = new QuerySpec();
                    int poidx1 = query1.addClassList(wt.workflow.work.ActivityAssignmentLink.class, false);
                    int asidx1 = query1.addClassList(wt.workflow.work.WfAssignment.class, true);

                    new SearchCondition(wt.workflow.work.WfAssignment.class,
                            "thePersistInfo.theObjectIdentifier.id", wt.workflow.work.ActivityAssignmentLink.class,
                            "roleBObjectRef.key.id");
                    query1.appendWhere(assignmentLinkJoin, new int[]{asidx1, poidx1});
                    query1.appendAnd();
                    // The parentheses keep the OR between the two statuses from binding with the
                    // join and the activity condition around it.
                    query1.appendOpenParen();
                    query1.appendWhere(new SearchCondition(wt.workflow.work.WfAssignment.class, "status", "=", new String("POTENTIAL")),
                            new int[]{asidx1});

                    query1.appendOr();
                    query1.appendWhere(new SearchCondition(wt.workflow.work.WfAssignment.class, "status", "=", new String("ACCEPTED")),
                            new int[]{asidx1});
                    query1.appendCloseParen();
                    query1.appendAnd();
                    query1.appendWhere(new SearchCondition(wt.workflow.work.ActivityAssignmentLink.class, "roleAObjectRef.key.id",
                                    "=",
                                    new Long(activityIDA2A2)),
                            new int[]{poidx1});

                    if (VERBOSE) {
                        System.out.println("2#PushHangWfProcesses query:" + query1.toString());
                    }

                    QueryResult qr1 = PersistenceHelper.manager.find(query1);

                    // Only activities with no open assignment left are kept; for example, an
                    // OPEN_RUNNING activity whose single assignment is COMPLETED.
                    if (qr1 == null || qr1.size() <= 0) {
                        hangRows.add(obj);
                    }
                }
            }
        } catch (WTPropertyVetoException e) {
            // A WTPropertyVetoException raised inside the try ends the scan; it is only printed,
            // and the rows gathered so far are still returned.
            e.printStackTrace();
        }

        return hangRows.elements();
    }

    /**
     * Entry point of the remote call made by invokePush; parameters arrive in argObjs order, and
     * commitResults must be non-null because it is unboxed. Both modes return a list they never
     * fill, so the caller always gets an empty list, and all output goes out as feedback and the
     * optional log. A WTException from the lookup is printed and an empty list returned.
     */
    public static ArrayList PushWfProcess(Boolean commitResults, Boolean writeLog, Long processId, String processNamePattern) {
        ArrayList arrayList = new ArrayList();

        try {
            Enumeration hangProcess = getHangProcesses(commitResults, processId, processNamePattern);
            if (VERBOSE) {
                System.out.println("=>PushHangWfProcesses results committed:" + commitResults);
            }

            if (commitResults.booleanValue()) {
                arrayList = PushWfProcessOnCommit(hangProcess, writeLog);
            } else {
                arrayList = PushWfProcessDisplay(hangProcess, writeLog);
            }
        } catch (WTException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Completes each stalled activity by calling StandardWfEngineService.changeState with
     * WfTransition.COMPLETE on its object identifier. Each row is handled in its own try, so a
     * failed push is counted and reported without stopping the remaining rows.
     */
    private static ArrayList PushWfProcessOnCommit(Enumeration stalledRows, Boolean logResults) {

        MethodContext methodContext = MethodContext.getContext();
        ArrayList resultList = new ArrayList();
        boolean writeLog = logResults.booleanValue();
        StringBuffer logBuffer = new StringBuffer();
        logBuffer
                .append("\r\n\r\n" + new Date() + ":PushHangWfProcesses Executed. Results committed" + "\r\n\r\n");
        if (stalledRows != null) {

            methodContext.sendFeedback(new StatusFeedback("Try to push stalled activities..."));
            if (writeLog) {
                logBuffer.append("Try to push stalled activities...\r\n");
            }

            methodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                logBuffer.append("+------------------------------------------------------------------+\r\n");
            }

            String headerRecord = "";
            String headerLine = "";
            // Builds "Process Name || Process:IDA2A2 || Activity Name || Activity:IDA2A2 | ", with
            // " || " between columns and " | " after the last one.
            for (int k = 0; k < columnHeaderName.length; k++) {
                headerRecord = headerRecord + columnHeaderName[k] + " " + seperator;
                headerLine = headerLine + columnHeaderName[k];
                if (k + 1 == columnHeaderName.length) {
                    headerLine = headerLine + " | ";
                } else {
                    headerLine = headerLine + " || ";
                }
            }
            headerRecord = headerRecord + statusND;
            methodContext.sendFeedback(new StatusFeedback(headerLine));
            if (writeLog) {
                logBuffer.append(headerLine + "\r\n");
            }
            methodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                logBuffer.append("+------------------------------------------------------------------+\r\n");
            }
            String rowLine;
            WfAssignedActivity wfAssignedActivity;
            Object column;

            int rowCount = 0;
            int successCount = 0;
            int failureCount = 0;
            while (stalledRows.hasMoreElements()) {
                // rowCount counts every row read, successCount successful pushes, failureCount
                // failures. A null row adds to rowCount but to neither successCount nor failureCount.
                rowCount++;
                Object[] row = (Object[]) stalledRows.nextElement();
                if (row != null) {
                    rowLine = "";
                    String rowRecord = "";
                    try {
                        wfAssignedActivity = (WfAssignedActivity) row[0];

                        // Column 0 holds the activity object, so only columns 1 to 4 are printed,
                        // in the same layout as the header.
                        for (int col = 1; col < row.length; col++) {

                            column = row[col];
                            rowRecord = rowRecord + " " + column + " " + seperator;
                            rowLine = rowLine + column;
                            if (col + 1 == row.length) {
                                rowLine = rowLine + " | ";
                            } else {
                                rowLine = rowLine + " || ";
                            }
                        }
                        rowRecord = rowRecord + statusND;
                        column = null;
                        ObjectIdentifier activityOid = null;
                        if (wfAssignedActivity == null) {
                            activityOid = null;
                        } else {
                            activityOid = PersistenceHelper.getObjectIdentifier(wfAssignedActivity);
                        }

                        // Any exception from here, or from the cast above, lands in the catch,
                        // which reports the row as PUSH FAILED.
                        StandardWfEngineService.changeState(activityOid, WfTransition.COMPLETE,
                                Boolean.valueOf(true));

                        methodContext.sendFeedback(new StatusFeedback(rowLine + " -> PUSH SUCCESSFUL"));
                        if (writeLog) {
                            logBuffer.append(rowLine + " -> PUSH SUCCESSFUL\r\n");
                        }
                        successCount++;
                    } catch (Exception e) {
                        methodContext.sendFeedback(new StatusFeedback(rowLine + " -> PUSH FAILED"));
                        if (writeLog) {
                            logBuffer.append(rowLine + " -> PUSH FAILED\r\n");
                        }
                        failureCount++;
                    }

                }
            }

            // Totals are sent even when no row was found, so a run with nothing stalled reports
            // three zeros.
            methodContext.sendFeedback(new StatusFeedback("Total Successful Operation:- | " + successCount + " | "));
            if (writeLog) {
                logBuffer.append("Total Successful Operation:- | " + successCount + " | \r\n");
            }
            methodContext.sendFeedback(new StatusFeedback("Total Failed Operation:- | " + failureCount + " | "));
            if (writeLog) {
                logBuffer.append("Total Failed Operation:- | " + failureCount + " | \r\n");
            }
            methodContext.sendFeedback(new StatusFeedback("Total Operation:- | " + rowCount + " | "));
            if (writeLog) {
                logBuffer.append("Total Operation:- | " + rowCount + " | \r\n");
            }

        }

        // The log is written only once, after all rows have been processed and the totals added.
        if (writeLog) {
            writeLogFile(logBuffer.toString());
        }

        return resultList;
    }

    /**
     * Lists candidate activities without changing them; every column of each row is printed, since
     * display rows carry no activity object.
     */
    private static ArrayList PushWfProcessDisplay(Enumeration stalledRows, Boolean logResults) {

        MethodContext methodContext = MethodContext.getContext();
        ArrayList resultList = new ArrayList();
        boolean writeLog = logResults.booleanValue();
        StringBuffer logBuffer = new StringBuffer();
        logBuffer
                .append("\r\n\r\n" + new Date() + ":PushHangWfProcesses Executed. Results not committed" + "\r\n\r\n");
        if (stalledRows != null) {

            int rowCount = 0;
            methodContext.sendFeedback(new StatusFeedback("Searching stalled processes ......"));

            if (writeLog) {
                logBuffer.append("Searching stalled processes ......\r\n");
            }

            methodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                logBuffer.append("+------------------------------------------------------------------+\r\n");
            }

            String headerRecord = "";
            String line = "";
            for (int k = 0; k < columnHeaderName.length; k++) {
                headerRecord = headerRecord + columnHeaderName[k] + " " + seperator;
                line = line + columnHeaderName[k];
                if (k + 1 == columnHeaderName.length) {
                    line = line + " | ";
                } else {
                    line = line + " || ";
                }
            }
            headerRecord = headerRecord + statusND;
            methodContext.sendFeedback(new StatusFeedback(line));
            if (writeLog) {
                logBuffer.append(line + "\r\n");
            }
            methodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                logBuffer.append("+------------------------------------------------------------------+\r\n");
            }

            while (stalledRows.hasMoreElements()) {
                Object[] row = (Object[]) stalledRows.nextElement();
                if (row != null) {
                    String rowRecord = "";
                    line = "";
                    for (int col = 0; col < row.length; col++) {
                        Object column = row[col];
                        rowRecord = rowRecord + " " + column + " " + seperator;

                        line = line + column;
                        if (col + 1 == row.length) {
                            line = line + " | ";
                        } else {
                            line = line + " || ";
                        }
                    }
                    rowRecord = rowRecord + statusND;
                    methodContext.sendFeedback(new StatusFeedback(line));
                    if (writeLog) {
                        logBuffer.append(line + "\r\n");
                    }
                }
                // Counts every element, null rows included, so the total can exceed the number of
                // printed row lines.
                rowCount++;
            }
            methodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                logBuffer.append("+------------------------------------------------------------------+\r\n");
            }
            methodContext.sendFeedback(new StatusFeedback("Number of stalled activities found: " + rowCount));
            if (writeLog) {
                logBuffer.append("Number of stalled activities found: " + rowCount + "\r\n");
            }
            methodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                logBuffer.append("+------------------------------------------------------------------+\r\n");
            }
        }

        if (writeLog) {
            writeLogFile(logBuffer.toString());
        }

        return resultList;
    }

    /**
     * Calls PushWfProcess on the method server with argTypes and argObjs, then ends the JVM: exit
     * code 0 when the call returns, exit code 1 after a remote or invocation error. The returned
     * list is not used.
     */
    private void invokePush() {
        try {
            ArrayList result = (ArrayList) RemoteMethodServer.getDefault().invoke("PushWfProcess", CLASSNAME, null, argTypes, argObjs);
            System.exit(0);
        } catch (InvocationTargetException e) {
            System.out.println(e.getTargetException().getLocalizedMessage());
            displayHelp();
            System.exit(1);

        } catch (RemoteException e) {
            // Passed as the argument of the localized persistence error message taken from
            // fcResource.
            Object[] messageArgs = {"PushWfProcess"};
            System.out.println(WTMessage.getLocalizedMessage(FC_RESOURCE, fcResource.PERSISTENCE_ERROR, messageArgs));
            displayHelp();
            System.exit(1);
        }
    }

    /**
     * Construction parses the arguments, converts them and may show help; processStart then starts
     * the worker thread, and the program ends through System.exit in invokePush or, with -help,
     * when main returns.
     */
    public static void main(String[] args) {
        new PushHangWfProcesses(args).processStart();
    }
}
