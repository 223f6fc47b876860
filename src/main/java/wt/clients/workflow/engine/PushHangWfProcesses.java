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
 * Command-line tool that finds open-running assigned activities whose assignment is COMPLETED and
 * which have no POTENTIAL or ACCEPTED assignment left, then lists them or forces each one to
 * complete.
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
    private boolean commit = false;
    private boolean writeLog = false;

    private boolean help = false;
    private Hashtable cmd_line = new Hashtable(10);
    private String[] args = null;
    private String SQL;
    private Class[] argTypes = {Boolean.class, Boolean.class, Long.class, String.class};
    private Object[] argObjs = {null, null, null, null};
    private static String[] columnHeaderName = {"Process Name", "Process:IDA2A2", "Activity Name", "Activity:IDA2A2"};


    static {
        try {
            WTProperties localProperties = WTProperties.getLocalProperties();
            VERBOSE = localProperties.getProperty("wt.workflow.verbose", false);
            logDir = localProperties.getProperty("wt.logs.dir");

        } catch (Throwable localThrowable) {
            System.err.println(": Error reading wt.clents.workflow.engine.* properties");
            localThrowable.printStackTrace(System.err);
            throw new ExceptionInInitializerError(localThrowable);
        }
    }

    /**
     * Prints each status value sent by the worker thread.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        System.out.println(evt.getNewValue());
    }

    public void run() {
        try {
            invokePush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses and converts arguments right away; a bad option or a non-numeric -id ends the JVM
     * with status 1 before any server call is made.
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
     * With -help nothing runs and the JVM does not exit here. The work runs on a WTThread so the
     * property-change listener can print status changes.
     */
    public void processStart() {
        if (!help) {
            WTContext.init(args);
            WTThread thread = new WTThread(this);
            thread.addPropertyChangeListener(this);
            thread.start();
        }
    }

    private void parseArgs() {
        String option = "";
        String value = "";
        boolean flag = false;
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                option = args[i].toUpperCase();
                try {
                    // Options are upper-cased first, so matching ignores case. Any argument not
                    // starting with "-" aborts the run.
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
                            // The pre-increment consumes the next argument as the value; if the
                            // option is the last argument, the index error is caught below.
                            value = args[++i];
                            cmd_line.put(option.substring(1), value);
                            flag = true;
                        }
                        if (option.equals("-ID")) {
                            value = args[++i];
                            cmd_line.put(option.substring(1), value);
                            flag = true;
                        }
                        // flag is reset after each option, so each argument has to match one known
                        // option on its own.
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
                    System.out.println("\n\n! No value provided for command line option: " + option);
                    displayHelp();
                    System.exit(1);
                }
            }
        }
    }

    private void createObjects() {
        Long l = null;
        String str = null;
        Long docNumber = null;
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

            // Entries for -id or -p that are not supplied stay null in argObjs; getHangProcesses
            // then treats null as no filter.
            if (cmd_line.containsKey("ID")) {
                String searchCriteria = (String) cmd_line.get("ID");
                // Throws NumberFormatException for non-numeric input; the catch below prints the
                // usage and exits.
                l = new Long(searchCriteria);
                argObjs[2] = l;
            }

            if (cmd_line.containsKey("P")) {
                str = (String) cmd_line.get("P");
                argObjs[3] = str;
            }

        } catch (Exception e) {
            System.out.println("Problem in command line arguments " + e);
            displayHelp();
            System.exit(1);
        }
    }

    private static void writeLogFile(String paramString1) {
        try {
            // The FileWriter opens without append, so each run replaces the previous log in
            // logDir.
            try (FileWriter fileWriter = new FileWriter(logDir + "/" + FILENAME);
            BufferedWriter localBufferedWriter = new BufferedWriter(fileWriter);
            PrintWriter localPrintWriter = new PrintWriter(localBufferedWriter)) {

                localPrintWriter.write(paramString1.toString());
            }
        } catch (IOException localIOException) {
            localIOException.printStackTrace();
        }
    }

    private void displayHelp() {
        System.out.println("\n");
        StringBuffer localStringBuffer = new StringBuffer();
        localStringBuffer.append("USAGE:\nwindchill wt.clients.workflow.engine.PushHangWfProcesses")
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
        System.out.println(localStringBuffer.toString() + "\n");
    }

    /**
     * Returns an Enumeration of result rows (Object[]), built from a Vector after each candidate
     * passes the open-assignment check. An empty Vector gives an empty Enumeration.
     */
    private static Enumeration getHangProcesses(Boolean paramBoolean, Long paramLong, String paramString) throws WTException {

        Vector localVector = new Vector();
        WfState openRunning = WfState.OPEN_RUNNING;
        int localObject = 0;

        QuerySpec query = new QuerySpec();

        int boidx = 0;
        // Selecting the activity object only in commit mode decides the row layout: with -commit,
        // row[0] is the WfAssignedActivity and the attribute columns follow it; otherwise the row
        // holds only the attributes.
        if (paramBoolean) {
            boidx = query.addClassList(wt.workflow.work.WfAssignedActivity.class, true);
        } else {
            boidx = query.addClassList(wt.workflow.work.WfAssignedActivity.class, false);
        }
        int poidx = query.addClassList(wt.workflow.work.ActivityAssignmentLink.class, false);
        int prince = query.addClassList(wt.workflow.work.WfAssignment.class, false);
        int paidx = query.addClassList(wt.workflow.engine.WfProcess.class, false);

        // Attribute columns come after any selected objects in each result row, in the order
        // appended: process name, process id, activity name, activity id.
        query.appendSelectAttribute(
                new ClassAttribute(wt.workflow.engine.WfProcess.class, "name", "Process Name").getAttributeName(),
                paidx, false);
        query.appendSelectAttribute(new ClassAttribute(wt.workflow.engine.WfProcess.class,
                "thePersistInfo.theObjectIdentifier.id", "Process ID").getAttributeName(), paidx, false);
        query.appendSelectAttribute(new ClassAttribute(wt.workflow.work.WfAssignedActivity.class, "name", "ActivityName").getAttributeName(),
                boidx, false);
        query.appendSelectAttribute(new ClassAttribute(wt.workflow.work.WfAssignedActivity.class,
                "thePersistInfo.theObjectIdentifier.id", "Activity ID").getAttributeName(), boidx, false);


        // The joins below chain activity to link (role A), link to assignment (role B), and
        // process to activity through parentProcessRef.
        query.appendWhere(new SearchCondition(wt.workflow.work.WfAssignedActivity.class, "state", "=", openRunning),
                new int[]{boidx});
        query.appendAnd();
        query.appendWhere(
                new SearchCondition(wt.workflow.work.WfAssignedActivity.class,
                        "thePersistInfo.theObjectIdentifier.id", wt.workflow.work.ActivityAssignmentLink.class,
                        "roleAObjectRef.key.id"), new int[]{boidx, poidx});
        query.appendAnd();
        SearchCondition localSearchCondition1 = new SearchCondition(wt.workflow.work.WfAssignment.class,
                "thePersistInfo.theObjectIdentifier.id", wt.workflow.work.ActivityAssignmentLink.class,
                "roleBObjectRef.key.id");
        query.appendWhere(localSearchCondition1, new int[]{prince, poidx});
        query.appendAnd();
        query.appendWhere(new SearchCondition(wt.workflow.engine.WfProcess.class,
                        "thePersistInfo.theObjectIdentifier.id", wt.workflow.work.WfAssignedActivity.class, "parentProcessRef.key.id"),
                new int[]{paidx, boidx});
        query.appendAnd();
        // Only activities with at least one COMPLETED assignment qualify as candidates; the second
        // query then drops those that still have open work.
        query.appendWhere(new SearchCondition(wt.workflow.work.WfAssignment.class, "status", "=", new String("COMPLETED")),
                new int[]{prince});
        // A process id of zero or less adds no filter; in that case every matching process is
        // searched.
        if (paramLong != null && paramLong.longValue() > 0L) {
            query.appendAnd();
            query.appendWhere(new SearchCondition(wt.workflow.engine.WfProcess.class, "thePersistInfo.theObjectIdentifier.id", "=",
                            paramLong),
                    new int[]{paidx});
        }
        // The name goes straight into LIKE, so the caller supplies any wildcards; an empty string
        // adds no filter.
        if (paramString != null && paramString.length() > 0) {
            query.appendAnd();
            query.appendWhere(new SearchCondition(wt.workflow.engine.WfProcess.class, "name",
                            "LIKE", paramString),
                    new int[]{paidx});
        }

        if (VERBOSE) {
            System.out.println("1#PushHangWfProcesses query:" + query.toString());
        }

        try {
            // Turns off descendant queries so only the listed classes are searched, not their
            // subclasses.
            query.setDescendantQuery(false);
            Enumeration objEnum = null;
            objEnum = (Enumeration) PersistenceHelper.manager.find(query);

            if (objEnum != null) {

                HashSet seenActivities = new HashSet();
                // A second query runs for every candidate row, so the cost grows with the number
                // of candidates.
                while (objEnum.hasMoreElements()) {
                    Object[] obj = (Object[]) null;
                    obj = (Object[]) objEnum.nextElement();
                    String processIDA2A2 = "";
                    // This must match the addClassList choice above; if the two drift apart, the
                    // wrong column is parsed and new Long throws NumberFormatException.
                    if (!paramBoolean) {
                        if (obj != null) {
                            // Without -commit the activity object is not selected, so each row
                            // holds only the four attribute columns and index 3 is the activity
                            // id.
                            processIDA2A2 = obj[3].toString();
                        }
                    } else if (obj != null) {
                        // With -commit the activity object is selected first, shifting every
                        // attribute by one, so the activity id sits at index 4.
                        processIDA2A2 = obj[4].toString();
                    }
                    // An activity with several COMPLETED assignments yields one row per assignment;
                    // only the first row for each activity is kept.
                    if (!seenActivities.add(processIDA2A2)) {
                        continue;
                    }

                    QuerySpec query1 = new QuerySpec();
                    int poidx1 = query1.addClassList(wt.workflow.work.ActivityAssignmentLink.class, false);
                    int prince1 = query1.addClassList(wt.workflow.work.WfAssignment.class, true);

                    new SearchCondition(wt.workflow.work.WfAssignment.class,
                            "thePersistInfo.theObjectIdentifier.id", wt.workflow.work.ActivityAssignmentLink.class,
                            "roleBObjectRef.key.id");
                    // Reuses the link-to-assignment join condition built for the outer query; the
                    // class-list order matches (link, then assignment), so the same condition
                    // applies here.
                    query1.appendWhere(localSearchCondition1, new int[]{prince1, poidx1});
                    query1.appendAnd();
                    query1.appendOpenParen();
                    query1.appendWhere(new SearchCondition(wt.workflow.work.WfAssignment.class, "status", "=", new String("POTENTIAL")),
                            new int[]{prince1});

                    query1.appendOr();
                    query1.appendWhere(new SearchCondition(wt.workflow.work.WfAssignment.class, "status", "=", new String("ACCEPTED")),
                            new int[]{prince1});
                    query1.appendCloseParen();
                    query1.appendAnd();
                    // Keeps only links whose role A is the current activity, so the check covers
                    // just that activity's assignments.
                    query1.appendWhere(new SearchCondition(wt.workflow.work.ActivityAssignmentLink.class, "roleAObjectRef.key.id",
                                    "=",
                                    new Long(processIDA2A2)),
                            new int[]{poidx1});

                    if (VERBOSE) {
                        System.out.println("2#PushHangWfProcesses query:" + query1.toString());
                    }

                    QueryResult qr1 = (QueryResult) PersistenceHelper.manager.find(query1);

                    // An activity is reported as stalled only when none of its assignments is
                    // still POTENTIAL or ACCEPTED, so an activity still waiting on someone is
                    // never pushed.
                    if (qr1 == null || qr1.size() <= 0) {
                        localVector.add(obj);
                    }
                }
            }
        } catch (WTPropertyVetoException e) {
            e.printStackTrace();
        }

        return localVector.elements();
    }

    /**
     * Entry point for the remote call. Commit chooses between pushing and only listing. A
     * WTException is printed and an empty list returned.
     */
    public static ArrayList PushWfProcess(Boolean paramBoolean1, Boolean writeLog, Long paramLong, String paramString) {
        Object localObject = null;

        Object localObject1 = null;
        ArrayList arrayList = new ArrayList();

        try {
            Enumeration hangProcess = getHangProcesses(paramBoolean1, paramLong, paramString);
            if (VERBOSE) {
                System.out.println("=>PushHangWfProcesses results committed:" + paramBoolean1);
            }

            if (paramBoolean1.booleanValue()) {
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
     * Completes each stalled activity and reports each row, then prints success, failure and total
     * counts. The log is written only when writeLog is true.
     */
    private static ArrayList PushWfProcessOnCommit(Enumeration paramEnumeration, Boolean paramBoolean) {

        MethodContext localMethodContext = MethodContext.getContext();
        Object localObject = null;
        ArrayList localArrayList = new ArrayList();
        boolean writeLog = paramBoolean.booleanValue();
        StringBuffer localStringBuffer = new StringBuffer();
        localStringBuffer
                .append("\r\n\r\n" + new Date() + ":PushHangWfProcesses Executed. Results committed" + "\r\n\r\n");
        // A null enumeration skips all feedback, but when writeLog is set the log file is still
        // written with just the header line.
        if (paramEnumeration != null) {

            Object localObject3 = null;
            localMethodContext.sendFeedback(new StatusFeedback("Try to push stalled activities..."));
            if (writeLog) {
                localStringBuffer.append("Try to push stalled activities...\r\n");
            }

            localMethodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                localStringBuffer.append("+------------------------------------------------------------------+\r\n");
            }

            String str1 = "";
            String str2 = "";
            for (int k = 0; k < columnHeaderName.length; k++) {
                // The seperator-joined strings built here and in the row loop are not sent or
                // logged; only the "||"-joined forms appear in feedback.
                str1 = str1 + columnHeaderName[k] + " " + seperator;
                str2 = str2 + columnHeaderName[k];
                if (k + 1 == columnHeaderName.length) {
                    str2 = str2 + " | ";
                } else {
                    str2 = str2 + " || ";
                }
            }
            str1 = str1 + statusND;
            localMethodContext.sendFeedback(new StatusFeedback(str2));
            if (writeLog) {
                localStringBuffer.append(str2 + "\r\n");
            }
            localMethodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                localStringBuffer.append("+------------------------------------------------------------------+\r\n");
            }
            String str4;
            WfAssignedActivity wfAssignedActivity;
            Object localObject2;

            int i = 0;
            int j = 0;
            int m = 0;
            while (paramEnumeration.hasMoreElements()) {
                // i counts every row read, j successful pushes, m failures. A null row adds to i
                // but to neither j nor m.
                i++;
                // In commit mode each row is Object[] of {activity, process name, process id,
                // activity name, activity id}.
                Object[] row = (Object[]) (Object[]) paramEnumeration.nextElement();
                if (row != null) {
                    str4 = "";
                    String str5 = "";
                    try {
                        wfAssignedActivity = (WfAssignedActivity) row[0];

                        // Starts at 1 so the activity object in row[0] is left out of the printed
                        // columns.
                        for (int i1 = 1; i1 < row.length; i1++) {

                            localObject2 = row[i1];
                            str5 = str5 + " " + localObject2 + " " + seperator;
                            str4 = str4 + localObject2;
                            // The last column ends with " | " and the others with " || ". For
                            // example, two columns a and b give "a || b | ".
                            if (i1 + 1 == row.length) {
                                str4 = str4 + " | ";
                            } else {
                                str4 = str4 + " || ";
                            }
                        }
                        str5 = str5 + statusND;
                        localObject2 = null;
                        ObjectIdentifier localObjectIdentifier = null;
                        if (wfAssignedActivity == null) {
                            localObjectIdentifier = null;
                        } else {
                            localObjectIdentifier = PersistenceHelper.getObjectIdentifier(wfAssignedActivity);
                        }

                        // Forces the activity through the COMPLETE transition. Any exception on a
                        // row is caught, counted as failed, and the loop moves on to the next row.
                        StandardWfEngineService.changeState(localObjectIdentifier, WfTransition.COMPLETE,
                                Boolean.valueOf(true));

                        localMethodContext.sendFeedback(new StatusFeedback(str4 + " -> PUSH SUCCESSFUL"));
                        if (writeLog) {
                            localStringBuffer.append(str4 + " -> PUSH SUCCESSFUL\r\n");
                        }
                        j++;
                    } catch (Exception localException) {
                        localMethodContext.sendFeedback(new StatusFeedback(str4 + " -> PUSH FAILED"));
                        if (writeLog) {
                            localStringBuffer.append(str4 + " -> PUSH FAILED\r\n");
                        }
                        m++;
                    }

                }
            }

            localMethodContext.sendFeedback(new StatusFeedback("Total Successful Operation:- | " + j + " | "));
            if (writeLog) {
                localStringBuffer.append("Total Successful Operation:- | " + j + " | \r\n");
            }
            localMethodContext.sendFeedback(new StatusFeedback("Total Failed Operation:- | " + m + " | "));
            if (writeLog) {
                localStringBuffer.append("Total Failed Operation:- | " + m + " | \r\n");
            }
            localMethodContext.sendFeedback(new StatusFeedback("Total Operation:- | " + i + " | "));
            if (writeLog) {
                localStringBuffer.append("Total Operation:- | " + i + " | \r\n");
            }

        }

        if (writeLog) {
            writeLogFile(localStringBuffer.toString());
        }

        return localArrayList;
    }

    /**
     * Lists the stalled activities without changing them and ends with the count found.
     */
    private static ArrayList PushWfProcessDisplay(Enumeration paramEnumeration, Boolean paramBoolean) {

        MethodContext localMethodContext = MethodContext.getContext();
        Object localObject = null;
        ArrayList localArrayList = new ArrayList();
        boolean writeLog = paramBoolean.booleanValue();
        StringBuffer localStringBuffer = new StringBuffer();
        localStringBuffer
                .append("\r\n\r\n" + new Date() + ":PushHangWfProcesses Executed. Results not committed" + "\r\n\r\n");
        if (paramEnumeration != null) {

            int i = 0;
            Object localObject3 = null;
            localMethodContext.sendFeedback(new StatusFeedback("Searching stalled processes ......"));

            if (writeLog) {
                localStringBuffer.append("Searching stalled processes ......\r\n");
            }

            localMethodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                localStringBuffer.append("+------------------------------------------------------------------+\r\n");
            }

            String str1 = "";
            String str2 = "";
            for (int k = 0; k < columnHeaderName.length; k++) {
                str1 = str1 + columnHeaderName[k] + " " + seperator;
                str2 = str2 + columnHeaderName[k];
                if (k + 1 == columnHeaderName.length) {
                    str2 = str2 + " | ";
                } else {
                    str2 = str2 + " || ";
                }
            }
            str1 = str1 + statusND;
            localMethodContext.sendFeedback(new StatusFeedback(str2));
            if (writeLog) {
                localStringBuffer.append(str2 + "\r\n");
            }
            localMethodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                localStringBuffer.append("+------------------------------------------------------------------+\r\n");
            }

            while (paramEnumeration.hasMoreElements()) {
                Object[] row = (Object[]) (Object[]) paramEnumeration.nextElement();
                if (row != null) {
                    String str3 = "";
                    str2 = "";
                    // In display mode the row has no activity object, so every column is printed,
                    // starting from index 0.
                    for (int i1 = 0; i1 < row.length; i1++) {
                        Object localObject2 = row[i1];
                        str3 = str3 + " " + localObject2 + " " + seperator;

                        str2 = str2 + localObject2;
                        if (i1 + 1 == row.length) {
                            str2 = str2 + " | ";
                        } else {
                            str2 = str2 + " || ";
                        }
                    }
                    str3 = str3 + statusND;
                    localMethodContext.sendFeedback(new StatusFeedback(str2));
                    if (writeLog) {
                        localStringBuffer.append(str2 + "\r\n");
                    }
                }
                // Counts rows after the null check, so null rows still add to the total found.
                i++;
            }
            localMethodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                localStringBuffer.append("+------------------------------------------------------------------+\r\n");
            }
            localMethodContext.sendFeedback(new StatusFeedback("Number of stalled activities found: " + i));
            if (writeLog) {
                localStringBuffer.append("Number of stalled activities found: " + i + "\r\n");
            }
            localMethodContext.sendFeedback(
                    new StatusFeedback("+------------------------------------------------------------------+"));
            if (writeLog) {
                localStringBuffer.append("+------------------------------------------------------------------+\r\n");
            }
        }

        if (writeLog) {
            writeLogFile(localStringBuffer.toString());
        }

        return localArrayList;
    }

    private void invokePush() {
        Object localObject2 = null;
        int i = 0;
        try {
            // Runs PushWfProcess on the method server. argTypes and argObjs must match its
            // signature in order: commit, writeLog, process id, name pattern.
            ArrayList result = (ArrayList) RemoteMethodServer.getDefault().invoke("PushWfProcess", CLASSNAME, null, argTypes, argObjs);
            // The process exits once the remote call returns, whatever the result; the returned
            // list is always empty.
            System.exit(0);
        } catch (InvocationTargetException e) {
            System.out.println(e.getTargetException().getLocalizedMessage());
            displayHelp();
            System.exit(1);

        } catch (RemoteException e) {
            // Fills the single placeholder of the message resource with the remote method name.
            Object[] arrayOfString = {"PushWfProcess"};
            System.out.println(WTMessage.getLocalizedMessage(FC_RESOURCE, "0", arrayOfString));
            displayHelp();
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        PushHangWfProcesses localPushHangWfProcesses = new PushHangWfProcesses(args);
        localPushHangWfProcesses.processStart();
    }
}
