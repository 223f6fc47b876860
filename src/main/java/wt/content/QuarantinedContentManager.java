/*
 * Marks stored content (Streamed) as quarantined when its file is missing or when its recorded
 * sizes disagree. Each quarantine records the reason key as a QuarantinedDescription, and
 * downloads of quarantined content are refused unless configuration allows them. Requests go
 * through a lazily created singleton whose settings are read once from local properties. When a
 * transaction is open, the write is deferred to a listener that runs its own transaction after the
 * outer one ends, and admins are notified at most once per configurable interval through a shared
 * cache. Replica sites report a file length over HTTP, and on a mismatch with local metadata a
 * method call is shipped back to that site. A command-line entry writes a report of all
 * quarantined content or clears every quarantine flag by invoking static ss_ methods by name on
 * the server.
 */
package wt.content;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTHashSet;
import wt.fv.StoredItem;
import wt.httpgw.HTTPRequest;
import wt.httpgw.HTTPResponse;
import wt.intersvrcom.StandardInterSvrComService;
import wt.log4j.LogR;
import wt.method.RemoteAccess;
import wt.pom.PersistentObjectManager;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.IterationIdentifier;
import wt.vc.Iterated;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;

/**
 * The client_ methods reach the static ss_ methods of this class through
 * LightweightServiceHelper.invoke, passing the method name and this class name.
 */
public class QuarantinedContentManager implements RemoteAccess {

    /**
     * Bundle name used both for the download-refusal exception and for localizing the stored
     * reason keys in the report.
     */
    private static final String RESOURCE = "wt.content.quarantineContentResource";

    /**
     * Single shared instance, created on first call to getQuarantinedContentManager and kept for
     * the life of the JVM.
     */
    private static QuarantinedContentManager cqManager = null;
    /**
     * Static and shared with QuarantineNotifyCache, whose constructor reads the same property
     * again.
     */
    private static boolean DEBUG = false;

    /**
     * Both flags are overwritten by the constructor, so these initial values never reach callers.
     */
    private boolean allowDownloadQuarantinedContent = false;
    private boolean quarantineEnabled = true;

    /**
     * Created lazily by getQuarantineNotifyCache; holds the time of the last admin notification.
     */
    private static QuarantineNotifyCache _quarantineNotifyCache = null;

    private static final String JMX_ADMIN_EMAIL_LIST_NAME = "JMX-Administrators";

    private static Logger logger;
    static {
        logger = LogR.getLogger("wt.content");
    }

    /**
     * Private so instances come only from getQuarantinedContentManager; an unreadable local
     * properties file surfaces as a WTException and no instance is stored.
     */
    private QuarantinedContentManager() throws WTException {
        try {
            WTProperties props = WTProperties.getLocalProperties();

            DEBUG = props.getProperty("wt.content.DEBUG", DEBUG);
            if (DEBUG) logger.setLevel(Level.ALL);

            // With the false default passed here, download of quarantined content stays refused
            // unless the property is set to true.
            allowDownloadQuarantinedContent = props.getProperty(
              "wt.content.allowDownloadQuarantined", false);
            // The false default also applies here, so quarantining is off unless this property is
            // set; the field initializer of true never survives construction.
            quarantineEnabled = props.getProperty(
              "wt.content.quarantineEnabled", false);
        }
        catch (IOException ex) {
            throw new WTException(ex);
        }
    }

    /**
     * Synchronized so concurrent first calls build only one instance; properties are read only at
     * that first call, so later property changes are not seen.
     */
    public static synchronized QuarantinedContentManager getQuarantinedContentManager() throws WTException {
        if (cqManager == null) {
            cqManager = new QuarantinedContentManager();
        }

        return cqManager;
    }

    /*
     * Helper method to avoid properties lookup all over the place
     */

    public boolean isQuarantineEnabled() {
        return quarantineEnabled;
    }

    /*
     * Helper method to avoid properties lookup all over the place
     */
    public boolean isAllowDownloadQuarantinedContent() {
        return allowDownloadQuarantinedContent;
    }

    /**
     * Records the reason key REASON_FILE_SIZE_DIFF, which the report later localizes through
     * RESOURCE.
     */
    public void quarantineContent_SizeInconsistency(Streamed content) throws WTException {
        addContentToQuarantine(content, "REASON_FILE_SIZE_DIFF");
    }

    /**
     * Records the reason key REASON_FILE_DNE for content whose file does not exist.
     */
    public void quarantineContent_FileDNE(Streamed content) throws WTException {
        addContentToQuarantine(content, "REASON_FILE_DNE");
    }

    /**
     * Does nothing when quarantining is disabled, including the admin notification; otherwise it
     * writes the flag now or after the caller's transaction, then notifies.
     */
    private void addContentToQuarantine(Streamed content, String Reason) throws WTException {
        if (!quarantineEnabled)
            return;

        logger.debug("Placing in quarantine: content [" + content.getInternalStorageLocation() + "] Reason [" + Reason + "]");

        PersistentObjectManager pom = PersistentObjectManager.getPom();
        // quarantineContentInTrx opens its own Transaction, so inside an active one the work is
        // handed to a listener that runs it once the current transaction finishes.
        if (pom.isTransactionActive()) {

            // quarantine once the current transaction has completed
            TransactionListener trxListener = getQCTrxListener(content, Reason);
            // The listener quarantines on commit and on rollback alike, so the flag is written
            // even if the caller's transaction is undone.
            pom.addTransactionListener(trxListener);

        }
        else {

            quarantineContentInTrx(content, Reason);

        }
        // Runs right away even when the write was deferred, so admins may be notified before the
        // flag is actually saved.
        performAdminNotify();
    }

    /**
     * Only refuses when both settings call for it; for example, enabled=true with
     * allowDownload=false throws, while enabled=false never throws.
     */
    public void onQuarantinedContentDownloadAttempt(Streamed content) throws WTException {
        logger.debug("Attempting download of quarantined content [" +
          content.getInternalStorageLocation() + "]");
        if (quarantineEnabled && !allowDownloadQuarantinedContent) {
            throw new WTException(RESOURCE, "QUARANTINED_CONTENT_MAYNOT_DOWNLOAD", null);
        }
    }

    /*
     * Privates
     */
    private void performAdminNotify() throws WTException {
        // The cache decides whether the interval has passed; on the first call in a JVM nothing is
        // stored, so a notification is always sent.
        if (getQuarantineNotifyCache().isPastNotifyInterval()) {
            QuarantinedContentNotifier contentNotifier =
              QuarantinedContentNotifier.getQuarantinedContentNotifierInstance();

            // The subject text comes from the quarantine resource bundle looked up under the class
            // name of quarantineContentResource.
            ResourceBundle resources = ResourceBundle.getBundle(quarantineContentResource.class.getName());
            String subject = resources.getString("NOTIFY_QUARANTINED_SUBJECT");
            contentNotifier.sendNotification(subject);

            logger.debug("Content placed in quarantine. Notifying Admins.");
            // Stamps the current time so calls within the interval take the else branch and skip
            // sending.
            getQuarantineNotifyCache().setNotified();

        }
        else {
            logger.debug("Content placed in quarantine. Already Notified Admins.");
        }
    }

    private TransactionListener getQCTrxListener(Streamed content, String Reason) {
        return new QCTrxListener(content, Reason);
    }

    /**
     * Package-visible and static so the transaction listener can call it without a manager
     * instance.
     */
    static void quarantineContentInTrx(Streamed content, String r_key) throws WTException {
        Transaction trx = new Transaction();
        try {
            trx.start();

            // lock the streamed before re-reading it
            PersistenceServerHelper.manager.lock(content, 10, 1);

            // Re-reading after the lock gives the current flag value, so two concurrent requests
            // cannot both pass the check below.
            Streamed streamed = (Streamed)PersistenceHelper.manager.refresh(content);

            // Already-quarantined content gets no second flag write and no duplicate
            // QuarantinedDescription; the transaction is then rolled back in finally.
            if (!streamed.isQuarantined()) {
                streamed.setQuarantined(true);

                streamed = (Streamed)PersistenceHelper.manager.save(streamed);

                QuarantinedDescription qDesc = new QuarantinedDescription();

                qDesc.setDescription(r_key);
                // The description points at the freshly saved Streamed, linking the reason key to
                // the content for the report and the unquarantine pass.
                qDesc.setQuarantinedContent(streamed);

                PersistenceHelper.manager.save(qDesc);

                trx.commit();
                // Clearing trx marks the commit as done so the finally block does not roll it
                // back.
                trx = null;
            }

        }
        catch (ObjectNoLongerExistsException ex) {
            // we're ok .. the object is gone.
        }
        catch (WTPropertyVetoException ex) {
            throw new WTException(ex);
        }
        finally {
            // Any path that did not reach commit, including a vanished object or an already set
            // flag, rolls back here.
            if (trx != null) { trx.rollback(); }
        }
    }

    /**
     * Holds the content and reason key until the outer transaction ends; the field named reason is
     * the Streamed itself.
     */
    static class QCTrxListener implements TransactionListener {
        private Streamed reason;
        String r_key;

        QCTrxListener(Streamed reason, String key) {
            this.reason = reason;
            r_key = key;
        }

        /**
         * called by PersistentObjectManager if transaction roll back.
         **/
        public void notifyRollback() {
            OnTrxCompletion();
        }

        /**
         * called by PersistentObjectManager if transaction commit.
         **/
        public void notifyCommit() {
            OnTrxCompletion();
        }

        /**
         * Commit and rollback both lead here, so the quarantine happens whatever the outcome of
         * the transaction that triggered it.
         */
        private void OnTrxCompletion() {
            try {
                quarantineContentInTrx(reason, r_key);

            }
            catch (Exception e) {
                // Failures are not rethrown. They are logged as errors.
                logger.error("", e);
            }
        }
    }

    /**
     * A CacheManager holding a single entry, the Date of the last admin notification, used to
     * throttle notifications.
     */
    public static class QuarantineNotifyCache extends CacheManager {

        private static final String QUARANTINE_NOTIFIED = "QUARANTINE_NOTIFIED";

        private static final long DEFAULT_notifyIntervalHours = 24;

        /**
         * Static, so each new cache instance resets it from properties for all users.
         */
        private static long notifyIntervalHours = DEFAULT_notifyIntervalHours;

        private static final long msInHour = 3600000L;

        public QuarantineNotifyCache() throws RemoteException, WTException {
            try {
                WTProperties props = WTProperties.getLocalProperties();

                DEBUG = props.getProperty("wt.content.DEBUG", DEBUG);
                if (DEBUG) logger.setLevel(Level.ALL);

                // The property is read as a string so invalid text can be caught and replaced by
                // the default of 24 hours.
                String notISV = props.getProperty("wt.content.quarantineNotifyIntervalHours",
                  String.valueOf(DEFAULT_notifyIntervalHours));

                try {
                    notifyIntervalHours = Long.parseLong(notISV);
                }
                catch (NumberFormatException ex) {
                    logger.error("Value for \"wt.content.quarantineNotifyIntervalHours\"" + " is [" +
                      notISV + "]. Not a valid number. Setting to default.", ex);
                    notifyIntervalHours = DEFAULT_notifyIntervalHours;
                }
                // Zero passes this check; with an interval of 0, every notification after the
                // first millisecond is allowed.
                if (notifyIntervalHours < 0) {
                    logger.warn("Value for \"wt.content.quarantineNotifyIntervalHours\" is a" +
                      " negative number. Setting to default.");
                    notifyIntervalHours = DEFAULT_notifyIntervalHours;
                }
                logger.debug("Property \"wt.content.quarantineNotifyIntervalHours\"=" + notifyIntervalHours);
            }
            catch (IOException ex) {
                throw new WTException(ex);
            }
        }

        /**
         * Returns true when nothing has been stored yet, or when the stored time plus the interval
         * lies strictly before now.
         */
        public boolean isPastNotifyInterval() {

            Date notified = (Date)get(QUARANTINE_NOTIFIED);

            if (notified == null) {
                return true;

            }
            else {

                // Example: interval 24 and notified at time T gives T + 86,400,000 ms;
                // notification is allowed again only once the clock is past that value.
                if (notified.getTime() + notifyIntervalHours * msInHour <
                  System.currentTimeMillis()) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Records now as the last notification time, restarting the interval.
         */
        public void setNotified() {
            put(QUARANTINE_NOTIFIED, new Date(System.currentTimeMillis()));
        }

        /**
         * Removing the entry makes the next isPastNotifyInterval return true, so the next
         * quarantine notifies at once.
         */
        public void clearNotified() {
            remove(QUARANTINE_NOTIFIED);
        }
    } // EOC:QuarantineNotifyCache

    /**
     * Lazily creates the quarantine notification cache
     **/
    static synchronized QuarantineNotifyCache getQuarantineNotifyCache() throws WTException {
        // Reached under the method's lock, so only one cache instance is ever built; a
        // RemoteException from construction becomes a WTException and nothing is stored.
        if (_quarantineNotifyCache == null) {
            try {
                _quarantineNotifyCache = new QuarantineNotifyCache();

            }
            catch (RemoteException ex) {

                if (logger.isDebugEnabled())
                    logger.debug("getQuarantineNotifyCache: can not create new cache");

                throw new WTException(ex);
            }
        }

        return _quarantineNotifyCache;
    }

    /**
     * Command-line entry; WTContext.init must run before any server call made by the commands.
     */
    public static void main(String[] args) {
        WTContext.init(args);
        if (args.length == 0) {
            usage();
        }
        else if (args.length >= 1) {
            // Only arguments starting with a dash are treated as commands; anything else prints
            // the usage text.
            if (args[0].startsWith("-")) {
                try {
                    processCommandLineArgs(args, getQuarantinedContentManager());
                }
                catch (Exception e) {
                    e.printStackTrace();
                    usage();
                    return;
                }

                // The process exits with status 0 after any command, whatever its result. On an
                // exception it prints usage and returns without calling exit.
                System.exit(0);
            }
            else {
                usage();
            }
        }
    }

    /**
     * Commands are matched with case-sensitive equals, so -unquarantineall is reported as unknown.
     */
    private static void processCommandLineArgs(String args[], QuarantinedContentManager anyManager) throws Exception {
        int numArgs = args.length;

        String command = args[0];

        // Writes the report to the file named in the second argument, which validateFile must be
        // able to create.
        if (command.equals("-reportAllQuarantined")) { // -file
            if (numArgs < 2) {
                print("Output file not specified!");
                return;
            }
            // validateFile exits the process itself when the file cannot be made, so a writer
            // always reaches the report method.
            anyManager.client_generateReport(validateFile(args[1]));
        }
        else if (command.equals("-UnQuarantineAll")) { // unquarantine all

            // The result is true only when the server ran the whole unquarantine in one committed
            // transaction.
            if (anyManager.client_unQuarantineAll())
                print("Success.");
            else
                print("Operation Failed.");

        }
        else { // unknown command
            print("Unknown command: [" + command + "]");
            usage();
        }
    }

    private static void usage() {
        print("Usage:");
        print("   QuarantinedContentManager with no arguments prints this help info.");
        print("   QuarantinedContentManager [-reportAllQuarantined] [file] generates report for " +
          "    all quarantined contents in the system and stores it in the specified file");
        print("   QuarantinedContentManager [-UnQuarantineAll] removes quarantine flag from all " +
          "     contents that are currently in quarantine");
    }

    private static void print(String msg) {
        System.out.println(msg);
    }

    /**
     * Accepts only a path whose parent directory exists and whose file does not yet exist; every
     * other case prints a message and exits with -1.
     */
    private static PrintWriter validateFile(String file) {
        File f = new File(file);
        File parent = f.getParentFile();
        boolean ok = false;
        // A bare name like report.txt has no parent in File, so it is rejected even if the working
        // directory would do.
        if (parent != null) {
            if (parent.exists()) {
                if (!f.isDirectory()) {
                    try {
                        // createNewFile returns false for an existing file, so an existing report
                        // file is never overwritten; for example, /tmp/out.txt is accepted only if
                        // /tmp exists and out.txt does not.
                        ok = f.createNewFile();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        ok = false;
                    }
                    if (!ok) {
                        print("Could not create the file to store the output " + file);
                    }
                }
                else {
                    print("Asked for a file, but directory is provided " + file);
                }
            }
            else {
                print("Cannot find parent directory of a file " + file);
            }
        }
        else {
            print("Parent directory D.N.E. for a file " + file);
        }

        // The file was just created empty, and FileWriter opens it for writing from the start.
        if (ok) {
            try {
                return new PrintWriter(new FileWriter(f));
            }
            catch (IOException ex) {
                ex.printStackTrace();
                System.exit(-1);
            }
        }
        else {
            System.exit(-1);
        }
        return null;
    }

    /**
     * client report generator
     **/
    private void client_generateReport(PrintWriter out) {
        try {
            // An unrestricted query, so every QuarantinedDescription in the system is listed.
            QuerySpec problems = new QuerySpec(QuarantinedDescription.class);
            QueryResult problemsDescr = PersistenceHelper.manager.find(problems);

            // The total counts all descriptions found, including any that the loop below deletes
            // for lacking content.
            out.println("Total number of quarantined contents in the system [" +
              problemsDescr.size() + "]");
            int deleted = 0;
            while (problemsDescr.hasMoreElements()) {
                QuarantinedDescription qd = (QuarantinedDescription)problemsDescr.nextElement();
                Streamed quarantinedContent = null;
                try {
                    quarantinedContent = qd.getQuarantinedContent();
                    // Running the report changes data: descriptions whose content is gone are
                    // deleted and counted rather than printed.
                    if (quarantinedContent == null) { // description without content
                        PersistenceHelper.manager.delete(qd);
                        deleted++;
                        continue;
                    }
                }
                catch (WTRuntimeException ex) {
                    // A reference that cannot be resolved is treated like missing content and its
                    // description is deleted.
                    PersistenceHelper.manager.delete(qd);
                    deleted++;
                    continue;
                }

                ObjectReference sr = qd.getQuarantinedContentReference();

                // One server round trip per description; a null result just omits the detail
                // lines.
                Vector out_data = client_request_stats(sr);

                String id = null;
                try {
                    id = quarantinedContent.getInternalStorageLocation();
                }
                catch (NullPointerException ex) {
                    ex.printStackTrace();
                    id = PersistenceHelper.getObjectIdentifier(
                      quarantinedContent).toString()
                      + ":: NOT RECIEVED";
                }
                catch (WTException ex) {
                    ex.printStackTrace();
                    id = PersistenceHelper.getObjectIdentifier(
                      quarantinedContent).toString()
                      + ":: NOT RECIEVED";
                }

                String added_tab = "     ";
                out.println("Content id [" + id + "]");
                // The stored key, such as REASON_FILE_DNE, is localized through RESOURCE; the raw
                // key is printed on the next line.
                out.println("   Reason for quarantine: " +
                  WTMessage.getLocalizedMessage(RESOURCE, qd
                    .getDescription(), null));
                out.println("   Reason tag: " + qd.getDescription());
                // The null check lets a failed server call print only the id and reason lines.
                for (int k = 0; out_data != null && k < out_data.size(); k++) {
                    String data = (String)out_data.elementAt(k);
                    out.println(added_tab + data);
                }
            }

            out.println("Deleted [" + deleted +
              "] quarantined description without contents in the system.");
            out.println("Execution Complete.");
            // The writer is closed on success and on abort, so the caller must not reuse it.
            out.close();
        }
        catch (WTException ex) {
            ex.printStackTrace();
            out.println("Execution Aborted!");
            ex.printStackTrace(out);
            out.close();
        }
    }

    /**
     * Returns the server's lines for one content, or null when the call fails or returns something
     * other than a Vector.
     */
    private Vector client_request_stats(ObjectReference sr) {
        Object result = null;
        try {

            // Runs ss_processResolveStreamdDocs on the server by name, passing the reference as
            // its one argument.
            result = LightweightServiceHelper.invoke(
              "ss_processResolveStreamdDocs", getClass().getName(),
              new Class[]{ObjectReference.class},
              new Object[]{sr});

            if (result instanceof Vector) {

                return (Vector)result;
            }

            print("Improper object recieved from Server [" +
              result.getClass().getName() + "]");

            return null;

        }
        catch (WTException ex) {
            print("Execution on server failed.");
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds report lines for each ApplicationData that points at the given Streamed: holder id
     * and creation stamp, name details, version and iteration, file name and size, then a blank
     * separator.
     */
    public static Vector ss_processResolveStreamdDocs(ObjectReference sr) throws WTException {
        Vector out = new Vector();

        // first find who links to this streamed
        Vector contentApps = _ss_findApplicationDataForStreamed((Streamed)sr.getObject());

        String has_tabs = "  ";
        // who has content?
        for (int i = 0; i < contentApps.size(); i++) {
            // One Streamed may be shared by several ApplicationData rows, so several documents can
            // be listed for one quarantined content.
            ApplicationData ad = (ApplicationData)contentApps.elementAt(i);

            // log the revision, the number and timestamp
            ContentHolder ch = _ss_findContentHolder(ad);
            // ApplicationData without a HolderToContent link produces no lines at all, not even
            // its file name.
            if (ch == null) {
                continue;
            }

            ObjectIdentifier id = ch.getPersistInfo().getObjectIdentifier();

            out.addElement(new String("Referencing Document id [" + id.toString() + "]"));
            out.addElement(new String("Created [" + ch.getPersistInfo().getCreateStamp() + "]"));

            // Holders differ in type, so number, name and CAD name are fetched by reflection and
            // each one is added only if present.
            Class hClass = ch.getClass();
            {
                String line = "";
                try {
                    // getMethod finds public methods of the holder's runtime class, inherited
                    // ones included. A missing method or a non-String result is
                    // skipped silently.
                    Method num = hClass.getMethod("getNumber", (Class[])null);
                    String res = (String)num.invoke(ch, (Object[])null);
                    line += has_tabs + "Document number [" + res + "]";
                }
                catch (Exception e) {
                }

                try {
                    Method num = hClass.getMethod("getName", (Class[])null);
                    String res = (String)num.invoke(ch, (Object[])null);
                    line += has_tabs + "Document name [" + res + "]";
                }
                catch (Exception e) {
                }

                try {
                    Method num = hClass.getMethod("getCadName", (Class[])null);
                    String res = (String)num.invoke(ch, (Object[])null);
                    line += has_tabs + "Document cadname [" + res + "]";
                }
                catch (Exception e) {
                }

                // The three parts go on one line; the line is left out when none of the methods
                // exist.
                if (line.length() > 0) {
                    out.addElement(line);
                }

            }
            // report version and iteration when the holder has them

            {
                String line = "";
                // For example, a holder that is both Versioned and Iterated yields one line with
                // both its version and iteration values.
                if (ch instanceof Versioned) {
                    VersionIdentifier id1 = ((Versioned)ch).getVersionIdentifier();
                    String res = id1.getValue();
                    line += has_tabs + " Document version [" + res + "]";
                }
                if (ch instanceof Iterated) {
                    IterationIdentifier id1 = ((Iterated)ch).getIterationIdentifier();
                    String res = id1.getValue();
                    line += has_tabs + " Document iteration [" + res + "]";
                }
                if (line.length() > 0) {
                    out.addElement(line);
                }
            }

            // File name and size come from the ApplicationData row, which is the size that
            // getRefFileSize_checkMetaDataConsistency compares.
            out.addElement(new String(has_tabs + "Real File Name [" + ad.getFileName() +
              "] Ref Size [" + ad.getFileSize() + "]"));

            out.addElement(new String(" "));

        }
        return out;
    }

    /**
     * Collects every ApplicationData whose streamData key id equals the Streamed's object id; an
     * empty Vector means nothing references it.
     */
    private static Vector _ss_findApplicationDataForStreamed(Streamed sr) throws WTException {
        Vector out = new Vector();

        long id = sr.getPersistInfo().getObjectIdentifier().getId();

        QuerySpec xref = new QuerySpec(ApplicationData.class);
        xref.appendWhere(new SearchCondition(ApplicationData.class,
          "streamData.key.id",
          "=", id), 0, -1);

        QueryResult xrefres = PersistenceHelper.manager.find(xref);

        while (xrefres.hasMoreElements()) {
            out.addElement(xrefres.nextElement());
        }

        return out;
    }

    /**
     * Finds the holder through the HolderToContent link whose role B is the given ApplicationData;
     * returns null when no link exists.
     */
    private static ContentHolder _ss_findContentHolder(ApplicationData ad) throws WTException {
        long id = ad.getPersistInfo().getObjectIdentifier().getId();

        QuerySpec xref = new QuerySpec(HolderToContent.class);

        xref.appendWhere(new SearchCondition(HolderToContent.class,
          "roleBObjectRef.key.id",
          "=", id), 0, -1);

        QueryResult xrefres = PersistenceHelper.manager.find(xref);

        // Only the first link is used; any further holders of the same ApplicationData are
        // ignored.
        if (xrefres.hasMoreElements()) {
            HolderToContent htc = (HolderToContent)xrefres.nextElement();
            return htc.getContentHolder();
        }

        return null;
    }

    // ***************************
    // UNQUARANTINE ALL
    private boolean client_unQuarantineAll() {
        Object result = null;
        try {

            // Runs ss_processUnQuarantineAll on the server with no arguments.
            result = LightweightServiceHelper.invoke("ss_processUnQuarantineAll",
              getClass().getName(), new Class[]{},
              new Object[]{});

            if (result instanceof Boolean) {

                return ((Boolean)result).booleanValue();
            }

            print("Improper object recieved from Server [" +
              result.getClass().getName() + "]");

            return false;

        }
        catch (WTException ex) {
            print("Execution on server failed.");
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * All-or-nothing: any exception rolls back the deletions and flag changes and returns false
     * instead of throwing.
     */
    public static boolean ss_processUnQuarantineAll() throws WTException {
        boolean retV = false;
        Transaction trx = new Transaction();
        try {
            // delete the quarantine descriptions, then lock the quarantined
            // streameds, re-read them and clear their flag
            trx.start();

            QuerySpec problems = new QuerySpec(QuarantinedDescription.class);
            QueryResult problemsDescr = PersistenceHelper.manager.find(problems);

            // All descriptions are deleted in one batch, whatever their reason key.
            WTHashSet qds = new WTHashSet(problemsDescr.getObjectVectorIfc()
              .getVector());
            // first delete the descriptions
            PersistenceHelper.manager.delete(qds);

            // The flag query is separate from the descriptions, so content flagged without a
            // description is also cleared.
            QuerySpec allStreamed = new QuerySpec(Streamed.class);
            allStreamed.appendWhere(new SearchCondition(Streamed.class,
              "quarantined", "TRUE"));

            QueryResult streamed = PersistenceHelper.manager
              .find(allStreamed);
            WTHashSet streamedOut = new WTHashSet();

            while (streamed.hasMoreElements()) {
                Streamed str = (Streamed)streamed.nextElement();

                Streamed qc_locked = null;
                try {
                    // lock the streamed before re-reading it
                    PersistenceServerHelper.manager.lock(str, 5, 1);
                    qc_locked = (Streamed)PersistenceHelper.manager
                      .refresh(str);
                }
                catch (ObjectNoLongerExistsException ex) {
                    continue;
                }

                // Clearing is done on the locked, re-read copy so the save carries the current
                // state of each row.
                qc_locked.setQuarantined(false);

                streamedOut.addElement(qc_locked);
            }

            // One batch save for all cleared rows; an empty set simply saves nothing.
            PersistenceHelper.manager.save(streamedOut);

            // Clearing the notification time makes the next new quarantine notify admins at once.
            getQuarantineNotifyCache().clearNotified();

            // Commit happens only after the cache is cleared; a failure in any step before it
            // undoes the whole pass.
            trx.commit();
            trx = null;
            retV = true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            retV = false;
        }
        finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        return retV;
    }

    // ***************************
    // CHECK CONSISTENCY
    public long getRefFileSize_checkMetaDataConsistency(Streamed conentRef) throws WTException {
        // Selects only the fileSize column of the ApplicationData rows that reference this
        // content.
        QuerySpec withQ = new QuerySpec();
        withQ.setAdvancedQueryEnabled(true);
        int q = withQ.appendClassList(ApplicationData.class, false);
        withQ.appendWhere(new SearchCondition(ApplicationData.class,
          "streamData.key.id", "=",
          PersistenceHelper.getObjectIdentifier(conentRef).getId()),
          new int[]{q});

        withQ.appendSelectAttribute("fileSize", q, false);

        QueryResult qC = PersistenceServerHelper.manager.query(withQ);

        // Stays -100 when no ApplicationData references the content, so callers get -100 rather
        // than a real size.
        long refFileLen = -100;
        boolean inconsistent = false;
        if (qC.hasMoreElements()) {
            Object[] val = (Object[])qC.nextElement();
            // The column arrives as BigDecimal; the first row's size becomes the reference value
            // that the other rows are checked against.
            refFileLen = ((BigDecimal)val[q]).longValue();
            while (qC.hasMoreElements()) {
                val = (Object[])qC.nextElement();
                // Example: sizes 1200, 1200, 980 give 980 != 1200, so the content is inconsistent
                // and the loop stops there.
                if (((BigDecimal)val[q]).longValue() != refFileLen) {
                    inconsistent = true;
                    break;
                }

            }
        }

        // On a mismatch the content is quarantined, or deferred inside a transaction, and the
        // returned size is still the first row's value.
        if (inconsistent) {
            quarantineContent_SizeInconsistency(conentRef);
            // Throws when quarantining is enabled and download is not allowed, so the caller gets
            // an exception instead of the size.
            onQuarantinedContentDownloadAttempt(conentRef);
        }
        return refFileLen;
    }

    // *************************************************************************
    // incoming replica requests
    // *************************************************************************

    public Streamed findStreamedByUSN(long origUSN) throws WTException {

        // Joins StoredItem to ApplicationData, so only stored items that some ApplicationData
        // references are found.
        QuerySpec headerQuery = new QuerySpec();
        headerQuery.setAdvancedQueryEnabled(true);

        // StoredItem is the only selected class, so each row holds it at index q, and the row is
        // cast to Streamed.
        int q = headerQuery.appendClassList(StoredItem.class, true);
        int r = headerQuery.appendClassList(ApplicationData.class, false);
        headerQuery.appendWhere(new SearchCondition(StoredItem.class,
          "uniqueSequenceNumber", "=",
          origUSN), new int[]{q});
        headerQuery.appendAnd();
        headerQuery
          .appendWhere(
            new SearchCondition(
              StoredItem.class,
              "thePersistInfo.theObjectIdentifier.id",
              ApplicationData.class,
              "streamData.key.id"), new int[]{q, r});

        QueryResult qr = PersistenceServerHelper.manager.query(headerQuery);

        // Returns the first matching row only; null when no stored item with this sequence number
        // is referenced.
        if (qr.hasMoreElements()) {
            Object[] res = (Object[])qr.nextElement();
            return (Streamed)res[q];
        }

        return null;
    }

    /**
     * Handles a replica's report of a file length, checks it against local metadata, and on a
     * mismatch ships a verify call back to that site.
     */
    public static void replicaReqQuarantineContent(HTTPRequest req, HTTPResponse res) throws WTException {
        logger.debug("replicaReqQuarantineContent: recieved info from replica");

        QuarantinedContentManager qcManager = getQuarantinedContentManager();

        // Access checks are off for this request and are restored from origSec in finally on every
        // exit path.
        final boolean origSec = SessionServerHelper.manager
          .setAccessEnforced(false);
        try {

            final Properties p = req.splitQueryString();
            req.getQueryString();

            String srcFolderIdStr = p.getProperty("folderId");
            String srcUSNStr = p.getProperty("fileName");
            // Long.decode accepts decimal or 0x-prefixed values; a missing cLen throws and ends up
            // as a WTException.
            Long streamedllen = Long.decode(p.getProperty("cLen"));
            String siteURL = p.getProperty("siteURL");

            // The fileName parameter carries the sequence number in hexadecimal, hence radix 16.
            Streamed streamed = qcManager.findStreamedByUSN(Long.parseLong(
              srcUSNStr, 0x0010));
            // Status OK is set before the checks, so every early return below still answers OK.
            res.setStatus(HttpServletResponse.SC_OK);

            if (streamed == null) {
                return; // no matching stored item on this site
            }

            if (streamed.isQuarantined()) {
                return; // nothing else to do we already quarantined it
                // locally
            }

            StoredItem curStoredItem = (StoredItem)streamed;
            long source_fid = PersistenceHelper.getObjectIdentifier(
              curStoredItem.getFolder()).getId();
            // Both the folder id and the site URL must match the local record; otherwise the
            // request is logged and dropped.
            if (Long.parseLong(srcFolderIdStr) != source_fid) {
                logger
                  .info("WARNING!!! [replicaReqQuarantineContent]. Incoming folder and streamed folder do not match!["
                    + srcFolderIdStr + " != " + source_fid + "].");
                return; // we can't do anything since two different
                // streamed
            }
            String source_site =
              curStoredItem.getFolder().getVault().getSite().getUrl();

            // The URL comparison ignores case.
            if (!source_site.equalsIgnoreCase(siteURL)) {
                logger
                  .info("WARNING!!! [replicaReqQuarantineContent]. Incoming site and streamed site do not match!["
                    + siteURL + " != " + source_site + "].");
                return; // we can't do anything since two different
                // streamed
            }
            // need to check if there is some inconsistency in the file
            // sizes
            long refFileSize =
              qcManager.getRefFileSize_checkMetaDataConsistency(streamed);

            // Check if we even need to send?
            if (refFileSize == streamedllen.longValue()) {
                // Example: a replica length of 4096 against a local size of 4096 ends here; 4000
                // goes on to ship a verify call.
                return; // nothing to do - we have agreement
            }
            // ********** ToSend **********
            ActionShippingItem asi =
              ShippingHelper.service
                .createActionShippingItem();

            // Property veto errors while building the shipment are logged and the request still
            // returns normally.
            try {

                SiteAddress siteAddress =
                  SiteAddress.newSiteAddress();

                siteAddress.setAddress(siteURL);// send directly to
                // the site that the
                // content came in from

                MethodInvocationDesc desc =
                  MethodInvocationDesc.newMethodInvocationDesc();

                ObjectIdentifier oi = PersistenceHelper.getObjectIdentifier(curStoredItem);
                desc
                  .setTargetClass("wt.fv.replica.StandardReplicaService");
                desc.setTargetMethod("verifyRemoteQuarantineContent");
                desc
                  .setArgTypes(new String[]{String.class.getName(),
                    String.class.getName(), String.class.getName(),
                    Long.class.getName(), String.class.getName(),
                    Long.class.getName()});

                // Six arguments matching the six declared types: master URL, folder id, hex
                // sequence string, local size, class name and object id.
                desc.setArgs(new Serializable[]{StandardInterSvrComService.MASTER_URL,
                  srcFolderIdStr, srcUSNStr, refFileSize,
                  oi.getClassname(), oi.getId()});
                asi.setDesc(desc);

                try {
                    TransportType transType =
                      TransportType.newTransportType();
                    // A null transport type is passed on to sendImmediateItem as given.
                    transType.setTransportType(null);
                    ShippingHelper.service
                      .sendImmediateItem(asi, siteAddress,
                        transType);
                }
                catch (WTDeliveryException ex) {
                    // Delivery failures are swallowed; they are logged only when debug logging is
                    // enabled.
                    if (logger.isDebugEnabled()) {
                        logger.debug(" *** ActionShippingItem - DELIVERY_FAILED ");
                        logger.debug("Failure msg ["
                          + ex.getLocalizedMessage() + "]");
                        logger.error("", ex);
                    }
                }

            }
            catch (WTPropertyVetoException ex) {
                logger.error("", ex);
            }

            logger.trace("Out replicaReqQuarantineContent");
        }
        catch (Exception ex) {
            // Every other failure, including bad numbers or a missing parameter, leaves as a
            // WTException.
            throw new WTException(ex);

        }
        finally {
            // Restores the enforcement state saved at the start, whatever the outcome.
            SessionServerHelper.manager.setAccessEnforced(origSec);
        }

    }

    /**
     * Quarantines the content named by class name and id; a negative flag records a missing file,
     * and any other value records a size mismatch.
     */
    public static void verifiedRemoteQuarantineContent(String oidClassName, Long masterClassId, Long zerroLenFlag) throws WTException {
        QuarantinedContentManager qcManager = getQuarantinedContentManager();

        ObjectIdentifier oid = null;
        try {
            oid = new ObjectIdentifier(Class.forName(oidClassName),
              masterClassId.longValue());
        }
        catch (Exception e) {
            throw new WTException(e);
        }
        Streamed streamed;
        try {

            // Re-reads the object from the database; if it has been deleted, the method returns
            // without quarantining.
            Persistable p = PersistenceHelper.manager.refresh(oid);
            streamed = (Streamed)p;

        }
        catch (ObjectNoLongerExistsException ex) {
            // we're ok .. the object is gone.
            return;
        }

        // For example, -1 selects REASON_FILE_DNE, while 0 or any positive value selects
        // REASON_FILE_SIZE_DIFF.
        if (zerroLenFlag.longValue() < 0) { // the file is missing
            qcManager.quarantineContent_FileDNE(streamed);
        }
        else {// the file is out of date ... hence the mismatch
            qcManager.quarantineContent_SizeInconsistency(streamed);
        }

    }
}
