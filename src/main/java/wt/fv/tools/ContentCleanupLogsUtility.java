/*
 * Extracts stored content-cleanup audit logs from the database into a zip archive on disk, and can
 * then delete the extracted records. The command-line entry point parses name=value arguments into
 * static fields and checks for administrator rights. It then invokes the extraction method through
 * the lightweight service helper, passing those fields as arguments. The extraction selects
 * finished logs by time range and optional site, vault or folder names, and writes each log to its
 * own file in a timestamped working folder. It zips that folder into a sibling archive and deletes
 * the folder, and when purging it removes every extracted record that no auto cleanup criteria row
 * still references.
 */
package wt.fv.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fv.AutoVaultCleanupCriteria;
import wt.fv.VaultCleanupAuditLogs;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.pds.StatementSpec;
import wt.query.ArrayExpression;
import wt.query.AttributeRange;
import wt.query.ClassAttribute;
import wt.query.OrderBy;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.TableColumn;
import wt.services.LightweightServiceHelper;
import wt.session.SessionHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.verification.CallContext;

public class ContentCleanupLogsUtility implements RemoteAccess {
    /**
     * Filled by the argument parsers in the client JVM and then handed to _getLogs as plain
     * arguments. operationLevel is reset to null before parsing so that a second level flag can be
     * detected.
     */
    static String operationLevel;

    static String siteOrVaultOrFolderNames;

    static Date fromTime;

    static Date toTime;

    static String path;

    /**
     * Stays false unless -purge has a value that Boolean.parseBoolean accepts, which is only
     * "true" in any letter case.
     */
    static boolean purge = false;

    private static String CLASSNAME = ContentCleanupLogsUtility.class.getName();

    private static Logger logger = null;

    /**
     * Stays null if the local properties cannot be loaded, and _getLogs reads wt.logs.dir from it
     * whenever no path is supplied.
     */
    private static WTProperties wtp = null;

    static {
        logger = LogR.getLogger("wt.fv.tools");
        try
        {
            wtp = WTProperties.getLocalProperties();
        }
        catch (IOException io)
        {
            logger.error("Exception in static initialization.", io);
        }
    }


    /**
     * Returns a message naming the created archive, plus a purge count when purging, or "No
     * Records Found" when the query matches nothing. Each checked failure is logged and rethrown
     * unchanged.
     */
    public static String _getLogs(String _operationLevel, Date _fromTime, Date _toTime, String _siteOrVaultOrFolderNames, String _path, Boolean _purge)
            throws WTException, SQLException, IOException, WTPropertyVetoException {
        String msg = "";
        try {
            // The caller must pass this trusted-host and administrator check before any query or
            // file work is done.
            _server_checkAdminUser();
            logger.info("ContentCleanupLogsUtility. Operation Level:" + _operationLevel + "StartDate:" + _fromTime + "EndDate:" + _toTime + "siteOrVaultOrFolderName" + _siteOrVaultOrFolderNames);
            QuerySpec qs = getQueryForVaultCleanupAuditLogs(_operationLevel, _fromTime, _toTime, _siteOrVaultOrFolderNames);
            QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
            if (qr == null) {
                return "No Records Found";
            }
            if (qr.size() == 0) {
                String msg2 = "No Records Found";
                logger.info(msg2);
                return msg2;
            }
            // "kk" gives hours 1 to 24. For 2:05:09 pm the prefix is the eight-digit date,
            // "_140509", then a random number from 0 to 99, such as 37.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMdd_kkmmss");
            Timestamp dateCreated = new Timestamp(java.lang.System.currentTimeMillis());
            Random random = new Random();
            String intialZipFileNamePrefix = dateFormatter.format(dateCreated) + random.nextInt(100);
            String zipFileName = "";
            // With no path given, the output goes under the wt.logs.dir property, and an empty
            // property is an error.
            if (_path == null) {
                String logsDir = wtp.getProperty("wt.logs.dir", "");
                if (logsDir.equals("")) {
                    throw new WTException("Setting output directory path.  Cannot determine path to Windchill\\logs directory!");
                } else {
                    _path = logsDir;
                }
            }
            //BackUP is the working directory
            String filePath = _path + File.separator + intialZipFileNamePrefix;
            //create the BackUp directory
            File backUpFolder = new File(filePath);
            // mkdir fails if the folder already exists or its parent is missing. Two runs in the
            // same second clash only when their random suffixes match.
            if (!backUpFolder.mkdir()) {
                logger.debug("Can not create Directory");
                throw new WTException("Can not create Directory");
            }
            VaultCleanupAuditLogs vaultAuditLog = null;
            WTSet wtSet = new WTHashSet();
            while (qr.hasMoreElements()) {
                // Only one class is selected, so each result row is an array whose first element
                // is the audit log.
                Persistable row[] = (Persistable[]) qr.nextElement();
                vaultAuditLog = (VaultCleanupAuditLogs) row[0];
                if (vaultAuditLog != null) {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                    File backUpZipFile = null;
                    // The name is the run's start time to the second, the text form of its site
                    // reference, a random 0 to 99 and ".zip". Two logs with the same start second
                    // and site are told apart only by that random suffix.
                    backUpZipFile = new File(backUpFolder.getAbsolutePath() + File.separator + formatter.format(vaultAuditLog.getExecutionStartTime()) + vaultAuditLog.getSiteReference() + random.nextInt(100)
                            + ".zip");
                    //write the stored log content to the file
                    FileOutputStream output = new FileOutputStream(backUpZipFile);
                    try {
                        // Blob positions start at 1, so this reads the whole log. If the log is
                        // null, the exception is only logged and the file stays empty.
                        output.write(vaultAuditLog.getLog().getBytes(1, (int) vaultAuditLog.getLog().length()));
                    } catch (NullPointerException nullPo) {
                        logger.error("Error occurred in _getLogs", nullPo);
                    }
                    output.flush();
                    output.close();
                    //content that is not gzipped is renamed to .log
                    InputStream isInFilezip = null;
                    InputStream isInFile = null;
                    // The GZIPInputStream constructor reads the gzip header. A file without one,
                    // including an empty file from a null log, throws here and is handled as plain
                    // text.
                    try {
                        isInFile = new FileInputStream(backUpZipFile.getAbsolutePath());
                        isInFilezip = new GZIPInputStream(isInFile);
                    } catch (IOException io) {
                        logger.debug(io.getMessage());
                        if (isInFile != null) {
                            isInFile.close();
                            isInFile = null;
                        }
                        // The "$" anchor makes only the trailing extension change, so "x.zip"
                        // becomes "x.log". Gzipped content keeps the .zip name.
                        backUpZipFile.renameTo(new File(backUpZipFile.getAbsolutePath().replaceAll("zip$", "log")));
                    } finally {
                        if (isInFile != null) {
                            isInFile.close();
                        }
                        if (isInFilezip != null) {
                            isInFilezip.close();
                        }
                    }
                    // Every extracted log is collected for a possible purge, even one whose
                    // content was null.
                    wtSet.add(vaultAuditLog);

                }
            }
            // Packs every file in the working folder into "<path>/<prefix>.zip" and then deletes
            // the folder.
            zipFileName = createZipFile(backUpFolder.getAbsolutePath(), _path, intialZipFileNamePrefix);
            msg = zipFileName + " Created Successfully";
            // Unboxing a null _purge throws NullPointerException.
            if (_purge) {
                QuerySpec qs2 = new QuerySpec();
                int a3 = qs2.appendClassList(AutoVaultCleanupCriteria.class, true);
                // Database ids of every extracted log, used to find criteria rows that still point
                // at them.
                long oids[] = wtSet.toIdArray();
                String otherRVBlow = qs.getFromClause().getAliasAt(a3);
                TableColumn vaultPersistInfoOid1 = new TableColumn(otherRVBlow, "IDA3D3");
                qs2.appendWhere(new SearchCondition(vaultPersistInfoOid1, "IN", new ArrayExpression(oids)), new int[]{
                        a3
                });
                //logs still referenced by cleanup criteria are kept
                QueryResult qr2 = PersistenceServerHelper.manager.query((StatementSpec) qs2);
                while (qr2.hasMoreElements()) {
                    Object qsObj[] = (Object[]) qr2.nextElement();
                    AutoVaultCleanupCriteria vcma = (AutoVaultCleanupCriteria) qsObj[0];
                    VaultCleanupAuditLogs vc = (VaultCleanupAuditLogs) vcma.getVaultCleanUpAuditRef().getObject();
                    // A log referenced by a criteria row is dropped from the set, so it survives
                    // the removal below.
                    if (wtSet.contains(vc))
                        wtSet.remove(vc);
                }

                // The count is taken before removal, and it is the number of logs sent to remove.
                int purgedRecords = wtSet.size();
                PersistenceServerHelper.manager.remove(wtSet);
                msg += "\nPurged [" + purgedRecords + "] VaultCleanupAuditLogs records successfully.";
            }

            logger.info(msg);
            return msg;
        } catch (IOException ioe) {
            logger.error("Exception occured in _getLogs.", ioe);
            throw ioe;
        } catch (SQLException sqe) {
            logger.error("Exception occured in _getLogs.", sqe);
            throw sqe;
        } catch (WTPropertyVetoException pve) {
            logger.error("Exception occured in _getLogs.", pve);
            throw pve;
        } catch (WTException we) {
            logger.error("Exception occured in _getLogs.", we);
            throw we;
        }
    }

    /**
     * Zips the regular files directly inside backUpFolderPath into one archive and returns the
     * archive's name. A null folderPath puts the archive in the process's working directory. For
     * example, folderPath "/out" and prefix P give "/out/P.zip", next to the working folder
     * "/out/P".
     */
    private static String createZipFile(String backUpFolderPath, String folderPath, String intialZipFileNamePrefix) throws IOException {
        String zipFileName = "";
        BufferedInputStream origin = null;
        FileOutputStream fos = null;
        String destinationZipFileName = intialZipFileNamePrefix + ".zip";
        if (folderPath != null) {
            destinationZipFileName = folderPath + File.separator + intialZipFileNamePrefix + ".zip";
        }
        fos = new FileOutputStream(destinationZipFileName);

        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(fos));
        out.setMethod(ZipOutputStream.DEFLATED);
        // Each file is copied through this 2048-byte buffer, and entry names are the bare file
        // names with no folder part.
        byte data[] = new byte[2048];
        File f = new File(backUpFolderPath);
        // list() is not recursive and its order is unspecified, so entry order in the archive may
        // vary.
        String files[] = f.list();
        for (int i = 0; i < files.length; i++) {
            logger.info("Adding: " + files[i]);
            FileInputStream fi = new FileInputStream(backUpFolderPath + File.separator + files[i]);
            origin = new BufferedInputStream(fi, 2048);
            ZipEntry entry = new ZipEntry(files[i]);
            out.putNextEntry(entry);
            int count;
            while ((count = origin.read(data, 0, 2048)) != -1) {
                out.write(data, 0, count);
            }
            origin.close();
        }
        // Closing the zip stream writes the archive's central directory, and it must happen before
        // the working folder is deleted.
        out.close();
        fos.close();
        zipFileName = destinationZipFileName;
        // The result of the delete is ignored, so a working folder that could not be removed does
        // not fail the extraction.
        deleteDir(new File(backUpFolderPath));
        return zipFileName;
    }

    /**
     * Deletes depth-first and stops at the first child that cannot be deleted, returning false and
     * leaving the rest in place.
     */
    private static boolean deleteDir(File dir) {
        if (dir.isDirectory()) {
            String files[] = dir.list();
            for (int i = 0; i < files.length; i++) {
                // delete children recursively
                boolean success = deleteDir(new File(dir, files[i]));
                if (!success)
                    return false;
            }
        }
        return dir.delete();
    }


    /**
     * Checks that the caller may run the tool before any arguments are read. If the check fails,
     * it prints the message and returns without a non-zero exit code.
     */
    public static void main(String args[]) throws RemoteException, InvocationTargetException, ParseException, WTException {
        WTContext.init(new String[0]);
        try {
            LightweightServiceHelper.invoke("_server_checkAdminUser", CLASSNAME, null, null);
        } catch (WTException wte) {
            System.out.println(wte.getLocalizedMessage());
            return;
        }

        try {
            // If parsing fails or -usage is given, only the usage text is printed and nothing is
            // extracted.
            if (args.length >= 0 && args.length <= 6) {
                if (!processArgs(args)) {
                    usage();
                    return;
                }
            }

            String methodName = "_getLogs";
            Class argTypes[] = new Class[]{
                    String.class, Date.class, Date.class, String.class, String.class, Boolean.class
            };
            // operationLevel is never null here, because processArgs defaults it to "Site" before
            // returning true.
            Object argValues[] = new Object[]{
                    new String(operationLevel), fromTime, toTime, siteOrVaultOrFolderNames, path, new Boolean(purge)
            };
            // Runs _getLogs on the server. Any exception, including a bad date from parsing, ends
            // in the catch below with exit status 1.
            String output = (String) LightweightServiceHelper.invoke(methodName, CLASSNAME, argTypes, argValues);
            System.out.println("Method Invoked successfully \n" + output);
        } catch (Exception e) {
            System.out.println("Error occured while performing operation:");
            System.out.println(e.getMessage());
            System.exit(1);
        }

    }

    /**
     * Each argument is split at its first '=', so a value may itself contain '='. A repeated key
     * keeps its last value, and an argument with no '=' fails the whole parse.
     */
    private static boolean processArgs(String[] args) throws ParseException {
        HashMap argsMap = new HashMap(args.length * 2);

        for (int i = 0; i < args.length; i++) {
            int delimiter = args[i].indexOf('=');
            if (delimiter < 0) {
                return false;
            }

            argsMap.put(args[i].substring(0, delimiter), args[i].substring(delimiter + 1));
        }

        operationLevel = null;

        //===================================================================
        // argsMap now contains a key value pair for each passed in argument.
        //===================================================================
        Set keys = argsMap.keySet();

        //Validations.
        if (keys.contains("-fromdate") ^ keys.contains("-todate")) {
            return false;
        }

        // HashMap order is arbitrary, but each key sets its own field, and level conflicts are
        // caught whatever the order. Keys are matched without regard to case, so "-sites" and
        // "-SITES" count as two level flags and fail.
        Iterator itr = keys.iterator();
        while (itr.hasNext()) {
            String key = (String) itr.next();

            if (!processArgs(key, (String) argsMap.get(key))) {
                return false;
            }
        }

        // With no level flag and so no names, the query filters by time only.
        if (operationLevel == null) {
            //Default Operation level is Site
            operationLevel = "Site";
        }

        System.out.println("Arguments to Utility are");
        System.out.println("Operation Level   = " + operationLevel);
        System.out.println("Site/Vault/Folder = " + siteOrVaultOrFolderNames);
        System.out.println("From Date         = " + fromTime);
        System.out.println("To Date           = " + toTime);
        System.out.println("Path              = " + path);
        System.out.println("Purge logs        = " + purge);
        return true;
    }

    /**
     * Each level flag fails if a level is already set, so only one of -sites, -vaults or -folders
     * may appear.
     */
    private static boolean processArgs(String key, String value) throws ParseException {
        if (key.equalsIgnoreCase("-sites")) {
            if (operationLevel != null) {
                return false;
            }

            operationLevel = "Site";
            siteOrVaultOrFolderNames = value;
        } else if (key.equalsIgnoreCase("-vaults")) {
            if (operationLevel != null) {
                return false;
            }

            operationLevel = "Vault";
            siteOrVaultOrFolderNames = value;
        } else if (key.equalsIgnoreCase("-folders")) {
            if (operationLevel != null) {
                return false;
            }

            operationLevel = "Folder";
            siteOrVaultOrFolderNames = value;
        } else if (key.equalsIgnoreCase("-fromdate")) {

            // The date is parsed at midnight local time. SimpleDateFormat is lenient by default,
            // so an out-of-range month rolls over rather than failing.
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
            fromTime = fmt.parse(value);
        } else if (key.equalsIgnoreCase("-todate")) {
            SimpleDateFormat fmt = new SimpleDateFormat("MM/dd/yyyy");
            toTime = fmt.parse(value);
        } else if (key.equalsIgnoreCase("-path")) {
            path = value;
        } else if (key.equalsIgnoreCase("-purge")) {
            purge = Boolean.parseBoolean(value);
        } else if (key.equalsIgnoreCase("-usage")) {
            return false;
        } else {
            System.out.println("Invalid argument [" + key + "]\n");
            return false;
        }

        return true;
    }

    /**
     * Prints help text only, and changes no state.
     */
    private static void usage() {
        System.out.println("Content Cleanup Logs Extraction Utility.");
        System.out.println("Usage:\n java wt.fv.tools.ContentCleanupLogsUtility [-sites|vaults|folders=name1,name2] [-fromdate=<mm/dd/yyyy> -todate=<mm/dd/yyyy>] [-path=<path>] [-purge=true/false]");
        System.out.println("All command line arguments are optional, and if no arguments are supplied,\nthe system runs in the following way:");
        System.out.println("All content cleanup logs at Site level for last 60 days are extracted.");
        System.out.println("\nList of valid arguments:");

        System.out.println("-sites=site1,site2,..       Only logs at specified sites will be extracted.\n                              If no value specified, logs at all sites\n                              will be extracted.");
        System.out.println("-vaults=vault1,vault2,..    Only logs at specified vaults will be extracted.\n                              If no value specified, logs at all vaults\n                              will be extracted.");
        System.out.println("-folders=folder1,folder2,.. Only logs at specified folders will be extracted.\n                              If no value specified, logs at all folders\n                              will be extracted.");
        System.out.println("-fromdate=<mm/dd/yyyy>      Only logs created after specified date will be\n                              extracted. To be used in conjuction with\n                              -todate option.");
        System.out.println("-todate=<mm/dd/yyyy>        Only logs created before specified date will be\n                              extracted. To be used in conjuction with\n                              -fromdate option.");
        System.out.println("-path=<path>                Extracts logs at specified path. If not specified,\n                              then the logs will be extracted at current\n                              location.");
        System.out.println("-purge=true/false           After extraction, removes the Content Cleanup\n                              History Logs from Database.");
        System.out.println("-usage                      Prints usage for utility.");
    }

    /**
     * Public so that main can invoke it remotely and _getLogs can call it directly.
     */
    public static void _server_checkAdminUser() throws WTException {
        //run-time check to protect against untrusted calls
        try {
            try {
                // An IOException from the trust check is treated the same as an untrusted call.
                if (!CallContext.isNotInUntrustedRmiCall(false))
                    throw new WTException("This tool can only be run from trusted host.");
            } catch (IOException io) {
                throw new WTException(io, "This tool can only be run from trusted host.");
            }
            // Throws NotAuthorizedException for a user who cannot become administrator, which is
            // rewrapped with a relogin hint.
            SessionHelper.manager.setAdministrator();
        } catch (NotAuthorizedException nre) {
            throw new WTException(nre, "This tool can only be run by a user in the Administrators group, please relogin with an administrator username and password");
        }
    }

    /**
     * Builds a query for audit logs whose execution start time falls in the range and that are not
     * in progress, optionally limited to the comma-separated names on the reference column for the
     * chosen level.
     */
    private static QuerySpec getQueryForVaultCleanupAuditLogs(String operationLevel, Date fromTime, Date toTime, String siteOrVaultOrFolderNames) throws WTPropertyVetoException, QueryException {
        AttributeRange range = new AttributeRange();
        if (fromTime == null && toTime == null) {
            //default range is the last 60 days
            range.setStart(new Date((java.lang.System.currentTimeMillis()) - (60 * 24 * 60 * 60 * 1000L)));
            range.setEnd(new Date((java.lang.System.currentTimeMillis())));
        } else {
            range.setStart(fromTime);
            range.setEnd(toTime);
        }

        QuerySpec qs = new QuerySpec();
        int a2 = qs.appendClassList(VaultCleanupAuditLogs.class, true);

        String rvAttr = null;
        if (operationLevel.equals("Site"))
            rvAttr = "siteReference";
        else if (operationLevel.equals("Vault"))
            rvAttr = "vaultReference";
        else if (operationLevel.equals("Folder"))
            rvAttr = "folderReference";

        String otherRV = qs.getFromClause().getAliasAt(a2);
        TableColumn vaultPersistInfoOid = new TableColumn(otherRV, rvAttr);

        if (siteOrVaultOrFolderNames != null) {
            // "s1,s2" becomes {"s1","s2"}. Empty pieces are skipped, so "a,,b" gives two names.
            StringTokenizer tokenizer = new StringTokenizer(siteOrVaultOrFolderNames, ",");
            String[] keys = new String[tokenizer.countTokens()];
            int i = 0;

            while (tokenizer.hasMoreTokens()) {
                keys[i++] = tokenizer.nextToken();
            }

            qs.appendWhere(new SearchCondition(vaultPersistInfoOid, "IN",
                    new ArrayExpression(keys)), new int[]{
                    qs.getFromClause().getPosition(VaultCleanupAuditLogs.class), a2});
            // The AND is added only after a name condition, so it joins that condition to the time
            // condition that always follows.
            qs.appendAnd();

        }
        qs.appendWhere(new SearchCondition(VaultCleanupAuditLogs.class, "executionStartTime", true, range), new int[]{
                qs.getFromClause().getPosition(VaultCleanupAuditLogs.class), a2});
        qs.appendAnd();
        // Leaves out cleanup runs that are still in progress.
        qs.appendWhere(new SearchCondition(VaultCleanupAuditLogs.class, "inProgress", "FALSE"), new int[]{
                qs.getFromClause().getPosition(VaultCleanupAuditLogs.class), a2});
        // Results are ordered by execution start time.
        qs.appendOrderBy(new OrderBy(new ClassAttribute(VaultCleanupAuditLogs.class, "executionStartTime"), false), new int[]{
                a2
        });
        logger.debug("qs = " + qs);
        return qs;
    }
}
