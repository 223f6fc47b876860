/*
 * Converts the ordinary folders of the vaults named on the command line into root folders.
 * Arguments are parsed into a list of vaults, and each vault is sent to the method server through
 * the nested Server class. There, in one transaction, each folder gets a new root folder whose
 * root mounts reuse the folder's mount paths. For each folder, the mount on this server's own host
 * is converted first and then the mounts of all other hosts. The old folder is then attached
 * beneath the new root folder, and its files are moved from the old mount path into the
 * subfolder's path, either locally or through a method call shipped to a remote site. Listing
 * options print the vaults and folders of the local or remote sites and exit. The logger and the
 * DEBUG and VERBOSE flags are static state set by the static initializer and by argument parsing.
 */
package wt.fv.tools;

import java.io.File;
import java.io.FileFilter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.NotAuthorizedException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fv.FileFolder;
import wt.fv.FvHelper;
import wt.fv.FvHost;
import wt.fv.FvMount;
import wt.fv.FvServerHelper;
import wt.fv.FvService;
import wt.fv.FvVault;
import wt.fv.RootFolder;
import wt.fv.RootMount;
import wt.fv.StandardFvService;
import wt.fv.Vault;
import wt.fv.fvResource;
import wt.fv.master.MasterHelper;
import wt.intersvrcom.InterSvrComHelper;
import wt.intersvrcom.Site;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.method.RemoteAccess;
import wt.method.RemoteMethodServer;
import wt.pds.StatementSpec;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.LightweightServiceHelper;
import wt.services.ManagerServiceFactory;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTProperties;
import wt.util.WTPropertyVetoException;
import wt.wrmf.delivery.ActionShippingItem;
import wt.wrmf.delivery.MethodInvocationDesc;
import wt.wrmf.delivery.ShippingHelper;
import wt.wrmf.delivery.SiteAddress;
import wt.wrmf.delivery.TransportType;
import wt.wrmf.delivery.WTDeliveryException;

/**
 * Class FolderToRootFolderConverter converts regular folders to root folders.
 *
 */
public class FolderToRootFolderConverter {

    /**
     * Names the nested Server class rather than this class, because _server_processVault is
     * declared on Server and LightweightServiceHelper.invoke looks the method up by this class
     * name.
     */
    private static final String CLASSNAME = Server.class.getName();
    /**
     * Resource bundle name passed with fvResource keys to build the localized WTException messages
     * thrown below.
     */
    private static final String RESOURCE = "wt.fv.fvResource";
    /**
     * Stays true until a -vaults argument is handled; processArguments rejects the run if it is
     * still true after every option has been processed.
     */
    private boolean checkWholeSystem = true;
    /**
     * Set from the -debug value; only 1, 2 and 3 change the logger level, and other values are
     * stored but have no effect.
     */
    private static int DEBUG = 0;
    /**
     * Null until the first -vaults name resolves; it then holds each distinct vault once, in the
     * order the names were given, and main skips conversion while it is null.
     */
    private ArrayList<Vault> vaultsList = null;
    private static WTProperties properties = null;
    /**
     * Read from the wt.fv.verbose property; when true, the static initializer opens the logger to
     * all levels, and a later -debug argument can narrow that again.
     */
    private static boolean VERBOSE = false;

    private static final Logger logger = LogR.getLogger("wt.fv.tools");

    static {

        // A failure to read the local properties is only logged as a warning, leaving VERBOSE
        // false and properties null.
        try {
            properties = WTProperties.getLocalProperties();
            VERBOSE = properties.getProperty("wt.fv.verbose", false);
            if (FolderToRootFolderConverter.VERBOSE) {
                logger.setLevel(Level.ALL);
            }
        } catch (Exception e) {
            logger.warn("Error initializing " + FolderToRootFolderConverter.class.getName(), e);
        }
    }

    /**
     * Parses the arguments, which may exit the JVM for the list and usage options, then hands the
     * selected vaults to the server one at a time and prints each returned status string. A
     * WTException thrown out of parsing or out of an invocation is logged and ends the run, so
     * vaults after it are not processed.
     */
    public static void main(String[] args) {

        FolderToRootFolderConverter folderToRootFolderConverter = new FolderToRootFolderConverter();

        try {
            folderToRootFolderConverter.processArguments(args);
            if (folderToRootFolderConverter.vaultsList != null) {
                String result;
                for (Vault vault : folderToRootFolderConverter.vaultsList) {
                    result = folderToRootFolderConverter._serverRequester_processVault(vault);
                    System.out.println("\n" + result);
                }
            }
        } catch (WTException e) {
            // Only the localized message is logged at error level; the stack trace goes to debug.
            logger.error(e.getLocalizedMessage());
            logger.debug("", e);
        }

    }

    /**
     * Works in two passes. The first logs each raw argument with the password masked; the second
     * splits each argument at its first '=' into a map, with bare flags mapped to null. -user and
     * -password are applied to the default RemoteMethodServer and removed from the map, and each
     * remaining option goes to processArg. Because a HashMap is used, a repeated option keeps only
     * its last value, and the remaining options run in no fixed order.
     */
    private void processArguments(String[] args) throws WTException {
        HashMap argsMap = new HashMap(args.length * 2);
        if (logger.isInfoEnabled()) {
            for (int i = 0; i < args.length; i++) {
                // Never write the password value to the log
                logger.info(args[i].startsWith("-password") ? "-password=****" : args[i]);
            }
        }
        // Options are of the format arg=value or a bare flag
        for (int i = 0; i < args.length; i++) {
            // Example: "-vaults=A,B" gives 7, so the key is "-vaults" and the value "A,B". "=x"
            // gives 0 and is rejected, and "-usage" gives -1 and is stored as a bare flag. Only
            // the first '=' splits, so a value may itself contain '='.
            int equalSign = args[i].indexOf('=');
            if (equalSign == 0) {
                throw new WTException("Argument \"" + args[i]
                        + "\" is invalid.  Please run with -usage option for a list of valid command line arguments.");
            }
            if (equalSign >= 0) {
                argsMap.put(args[i].substring(0, equalSign), args[i].substring(equalSign + 1));
            } else {
                argsMap.put(args[i], null);
            }
        }

        if (argsMap.containsKey("-user")) {
            String userName = (String) argsMap.get("-user");
            // An empty -user value is ignored, leaving the default user name as it was.
            if (userName != null && !userName.equals("")) {
                RemoteMethodServer.getDefault().setUserName(userName);
            }
            argsMap.remove("-user");
        }

        if (argsMap.containsKey("-password")) {
            String password = (String) argsMap.get("-password");
            // Unlike -user, an empty password "" is still applied; only a bare "-password" with no
            // '=' is skipped.
            if (password != null) {
                RemoteMethodServer.getDefault().setPassword(password);
            }
            argsMap.remove("-password");
        }

        for (Iterator iterator = argsMap.keySet().iterator(); iterator.hasNext(); ) {
            String key = (String) iterator.next();
            String value = (String) argsMap.get(key);

            this.processArg(key, value);
        }
        // Reached only if no option exited the JVM, so a run without any -vaults option ends here
        // with an error.
        if (checkWholeSystem) {
            throw new WTException("A list of vaults that need to be converted has to be supplied.");
        }
    }

    /**
     * Runs Server._server_processVault on the method server with the vault as its single argument
     * and casts the returned status to String.
     */
    private String _serverRequester_processVault(Vault v) throws WTException {
        return (String) LightweightServiceHelper.invoke("_server_processVault", CLASSNAME, new Class[]{Vault.class},
                new Object[]{v});
    }

    /**
     * Printed by the -usage option, after which processArg exits the JVM.
     */
    private void printUsage() {
        System.out.println("To list existing vaults and folders, run the tool with the -listVaultsFolders");
        System.out.println("   or -listRemoteVaultsFolders option");
        System.out.println("To convert folders to root folders, run the tool with the -vaults option");
        System.out.println("For each folder of each vault passed in the -vaults argument:");
        System.out.println("   The folder is unmounted and in each folder's place, a new root folder");
        System.out.println("   is created with a root mount path corresponding to the original folder's");
        System.out.println("   mount path.\n");

        System.out.println("List of valid arguments:");
        System.out.println("  -user=<adminid>                     User Id of the Administrator user");
        System.out.println("  -password=<adminpassword>           Password of the Administrator user");
        System.out.println("  -vaults=<vault1,vault2..>           Only folders in specified local/remote");
        System.out.println("                                         vaults will be converted");
        System.out.println("  -listVaultsFolders                  Print vault and folder names and exit");
        System.out.println("  -listRemoteVaultsFolders            Print vault and folder names on remote");
        System.out.println("                                         sites and exit");
        System.out.println("  -usage                              Print list of valid arguments and exit");
        System.out.println("  -debug=<level>                      Print additional info/debug messages.");
        System.out.println("                                         Valid values range from 1 to 3");
        System.out.println("                                         (1 - least detailed, 3 - most detailed)");
    }

    /**
     * This method handles a single command line argument and its value
     */
    private void processArg(String currentArgument, String argValue) throws WTException {
        if (currentArgument.equalsIgnoreCase("-vaults")) {
            // Option names are compared case-insensitively, so "-vaults=A" and "-Vaults=B" are
            // separate map keys that both reach this branch, and their vaults accumulate in
            // vaultsList.
            this.checkWholeSystem = false;
            this.addVaultsToCheck(argValue);
        } else if (currentArgument.equalsIgnoreCase("-listVaultsFolders")) {
            // Conversion only happens in main after all options have been parsed, so exiting here
            // means that a -vaults option given alongside this one converts nothing.
            this.listVaultsFolders();
            System.exit(0);
        } else if (currentArgument.equalsIgnoreCase("-listRemoteVaultsFolders")) {
            this.listRemoteVaultsFolders();
            System.exit(0);
        } else if (currentArgument.equalsIgnoreCase("-usage")) {
            this.printUsage();
            System.exit(0);
        } else if (currentArgument.equalsIgnoreCase("-debug")) {
            // A missing value (a bare "-debug") passes null and makes parseInt throw
            // NumberFormatException, which is reported as an invalid argument.
            try {
                DEBUG = Integer.parseInt(argValue);
            } catch (NumberFormatException e) {
                throw new WTException("Argument \"" + currentArgument
                        + "\" requires a numeric value.  Please run with -usage option for a list of valid command line arguments.");
            }
            // An out-of-range value only prints this notice; DEBUG keeps the value, and the switch
            // below leaves the logger level unchanged, for example with -debug=5.
            if ((DEBUG < 1) || (DEBUG > 3)) {
                System.out.println("Valid values for argument -debug are from 1 to 3. Any "
                        + "other values are ignored.\n");
            }
            // Maps 1 to INFO, 2 to DEBUG and 3 to TRACE, overriding any level set from
            // wt.fv.verbose.
            switch (DEBUG) {
                case 1:
                    logger.setLevel(Level.INFO);
                    break;
                case 2:
                    logger.setLevel(Level.DEBUG);
                    break;
                case 3:
                    logger.setLevel(Level.TRACE);
            }
        } else {
            // Any other option, including one typed without its leading dash, aborts parsing.
            throw new WTException("Argument \"" + currentArgument
                    + "\" is not recognized. Please run with -usage option for a list of valid command line arguments.");
        }
    }

    /**
     * Prints the local site's vaults (its local vaults followed by its remote vaults) with the
     * folders of each. Folders are first grouped by their vault in a map, so each vault's folders
     * print under it in the order getAllFolders returned them. A vault with no folders prints
     * without folder lines, and folders whose vault is not in vaultList are not printed at all.
     */
    private void listVaultsFolders() throws WTException {
        // Allow only Administrators to run this tool.
        try {
            // setAdministrator throws NotAuthorizedException for a user outside the Administrators
            // group; it is wrapped in a readable WTException.
            SessionHelper.manager.setAdministrator();
        } catch (NotAuthorizedException ex) {
            throw new WTException(ex,
                    "This tool can only be run by a user in the Administrators group, please relogin with an administrator username and password");
        }
        Site localSite = InterSvrComHelper.service.getLocalSite();
        Enumeration folders = FvHelper.service.getAllFolders(localSite, null).elements();

        HashMap vaultFoldersMap = new HashMap();
        // Start out with a list of local vaults and add the remote vaults of the local site.
        Vector vaultList = FvHelper.service.getLocalVaults(localSite);
        vaultList.addAll(MasterHelper.service.getRemoteVaults(localSite));
        while (folders.hasMoreElements()) {
            FileFolder folder = (FileFolder) folders.nextElement();
            Vault vault = folder.getVault();
            Vector vaultFolders = (Vector) vaultFoldersMap.get(vault);
            if (vaultFolders == null) {
                vaultFolders = new Vector();
                vaultFoldersMap.put(vault, vaultFolders);
            }
            vaultFolders.addElement(folder);
        }

        System.out.println("Listing vaults with their folders:");
        System.out.println("Site [" + localSite.getName() + "]");
        for (Iterator iterator = vaultList.iterator(); iterator.hasNext(); ) {
            Vault vault = (Vault) iterator.next();
            // FvVault instances print as FV vaults and any other Vault type prints as a replica
            // vault; vaults for cached items get a "(Cache)" suffix.
            if (vault instanceof FvVault) {
                System.out.println("   FV Vault [" + vault.getName() + "]" + (vault.isForCachedItems() ? "(Cache)" : ""));
            } else {
                System.out.println(
                        "   Replica Vault [" + vault.getName() + "]" + (vault.isForCachedItems() ? "(Cache)" : ""));
            }
            Vector vaultFolders = (Vector) vaultFoldersMap.get(vault);
            if (vaultFolders != null) {
                Enumeration vaultFolderEnumeration = vaultFolders.elements();
                while (vaultFolderEnumeration.hasMoreElements()) {
                    FileFolder folder = (FileFolder) vaultFolderEnumeration.nextElement();
                    System.out.println("      " + folder.getName());
                }
            }
        }
        System.out.println("---Listing complete.---");
    }

    /**
     * Does the same listing for every site except the one whose isLocalMaster is true. It collects
     * a vault list per site and one folders-by-vault map shared across all sites, then prints site
     * by site. Sites are iterated from a HashMap, so the printed order need not match the
     * getAllSites order.
     */
    private void listRemoteVaultsFolders() throws WTException {
        // Allow only Administrators to run this tool.
        try {
            SessionHelper.manager.setAdministrator();
        } catch (NotAuthorizedException ex) {
            throw new WTException(ex,
                    "This tool can only be run by a user in the Administrators group, please relogin with an administrator username and password");
        }
        Enumeration siteList = InterSvrComHelper.service.getAllSites();
        System.out.println("Listing remote vaults with their folders:");
        System.out.println("==========================================");

        HashMap siteVaultMap = new HashMap();
        HashMap vaultFoldersMap = new HashMap();
        while (siteList.hasMoreElements()) {
            Site site = (Site) siteList.nextElement();
            if (site.isLocalMaster()) {
                continue;
            }
            // Start out with a list of local vaults and add the remote vaults of the site.
            Vector vaultList = FvHelper.service.getLocalVaults(site);
            vaultList.addAll(MasterHelper.service.getRemoteVaults(site));
            if (vaultList != null) {
                siteVaultMap.put(site, vaultList);
            }

            Enumeration folders = FvHelper.service.getAllFolders(site, null).elements();
            while (folders.hasMoreElements()) {
                FileFolder folder = (FileFolder) folders.nextElement();
                Vault vault = folder.getVault();
                Vector vaultFolders = (Vector) vaultFoldersMap.get(vault);
                if (vaultFolders == null) {
                    vaultFolders = new Vector();
                    vaultFoldersMap.put(vault, vaultFolders);
                }
                vaultFolders.addElement(folder);
            }
        }

        for (Iterator iterator = siteVaultMap.keySet().iterator(); iterator.hasNext(); ) {
            Site site = (Site) iterator.next();
            System.out.println("Site [" + site.getName() + "]");

            Vector vaultList = (Vector) siteVaultMap.get(site);
            if (vaultList != null) {
                for (Enumeration vaults = vaultList.elements(); vaults != null && vaults.hasMoreElements(); ) {

                    Enumeration vaultFolders = null;

                    Vault vault = (Vault) vaults.nextElement();
                    Vector folders = (Vector) vaultFoldersMap.get(vault);
                    if (folders != null) {
                        vaultFolders = folders.elements();
                    }
                    if (vault instanceof FvVault) {
                        System.out.println("   FV Vault [" + vault.getName() + "]" + (vault.isForCachedItems() ? "(Cache)" : ""));
                    } else {
                        System.out.println(
                                "   Replica Vault [" + vault.getName() + "]" + (vault.isForCachedItems() ? "(Cache)" : ""));
                    }
                    // vaultFolders stays null for a vault without folders, so only the vault line
                    // prints.
                    while (vaultFolders != null && vaultFolders.hasMoreElements()) {
                        FileFolder folder = (FileFolder) vaultFolders.nextElement();
                        System.out.println("      " + folder.getName());
                    }
                }
            }
            System.out.println("------------------------------------------");
        }
        System.out.println("---Listing complete.---");

    }

    /**
     * This method fills out an array list of vaults that need to be processed,
     * given a comma delimited list of vault names.
     * @param vaultsString The comma delimited list of vault names
     * @throws WTException
     */
    private void addVaultsToCheck(String vaultsString) throws WTException {
        // The Argument is a comma delimited list of Vault Names.
        StringTokenizer st = new StringTokenizer(vaultsString, ",", false);
        // Tokens are trimmed, so "A, B" yields "A" and "B", and StringTokenizer skips empty tokens
        // between consecutive commas.
        while (st.hasMoreTokens()) {
            String vaultName = st.nextToken().trim();
            Vault vault = this.getVaultByName(vaultName);
            // The first unknown name aborts argument parsing entirely, so no vault is converted
            // even if earlier names resolved.
            if (vault == null) {
                throw new WTException("Vault with name[" + vaultName + "], specified in the arguments, cannot be found.");
            } else {
                if (vaultsList == null) {
                    vaultsList = new ArrayList();
                }
                // A repeated name such as "A,A" adds the vault only once.
                if (!vaultsList.contains(vault)) {
                    vaultsList.add(vault);
                }
            }
        }
    }

    /**
     * Queries Vault by exact NAME and returns the first row, or null when none matches; if more
     * than one vault matches, only the first row returned is used.
     */
    private Vault getVaultByName(String vaultName) throws WTException {
        QuerySpec qs = new QuerySpec(Vault.class);
        qs.appendWhere(new SearchCondition(Vault.class, Vault.NAME, SearchCondition.EQUAL, vaultName), new int[]{0});
        QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
        if ((qr != null) && qr.hasMoreElements()) {
            return (Vault) qr.nextElement();
        } else {
            return null;
        }
    }

    public static class Server implements RemoteAccess {
        /**
         * Converts all folders of one vault in a single transaction and reports conversion
         * failures as a returned status string instead of throwing them. The vault is locked,
         * marked auto-folder-create, and each folder is passed to _server_processFolder; the vault
         * is saved and the transaction committed only after every folder succeeds. Otherwise the
         * finally block rolls back, which also discards the flag change.
         */
        public static String _server_processVault(Vault vault) throws WTException, WTPropertyVetoException {
            // Allow only Administrators to run this tool.
            try {
                SessionHelper.manager.setAdministrator();
            } catch (NotAuthorizedException ex) {
                throw new WTException(ex,
                        "This tool can only be run by a user in the Administrators group, please relogin with an administrator username and password");
            }

            String results = null;
            // A successful run saves this flag as true, so running the tool again on a converted
            // vault returns here without doing anything.
            if (vault.isAutoFolderCreate()) {
                results = "Vault \"" + vault.getName() + "\" in site \"" + vault.getSite().getName() + "\" has "
                        + "\"Auto folder create\" option set to true, ";
                results += "hence, assuming it already has root folders, it is not processed";
                return results;
            }
            Site site = vault.getSite();
            Vector folders = FvHelper.service.getAllFolders(site, vault);
            Transaction transaction = new Transaction();
            try {
                transaction.start();
                // lock the vault in case there are other threads that need to work with it
                PersistenceServerHelper.manager.lock(vault);

                vault.setAutoFolderCreate(true);
                // If the vault has no folders, fail the conversion of this vault
                if (folders.size() == 0) {
                    throw new WTException("Vault \"" + vault.getName() + "\" of site \"" + vault.getSite().getName()
                            + "\" has no folders");
                }
                for (int i = 0; i < folders.size(); i++) {
                    _server_processFolder((FileFolder) folders.elementAt(i));
                }
                PersistenceHelper.manager.save(vault);
                transaction.commit();
                // Clearing the reference marks success so that the finally block does not roll
                // back committed work; each transactional helper below uses the same pattern.
                transaction = null;
                results = "Converted all folders of vault \"" + vault.getName() + "\" of site \""
                        + vault.getSite().getName() + "\" to root folders successfully";
            } catch (WTException e) {
                String msg = "Folders in vault \"" + vault.getName() + "\" of site \"" + vault.getSite().getName()
                        + "\" could not be converted\n";
                msg += "Exception: " + e;
                logger.error(msg);
                if (logger.isDebugEnabled()) {
                    e.printStackTrace();
                }
                results = msg;
                results += "\nPlease check method server logs for details.";
            } finally {
                if (transaction != null) {
                    transaction.rollback();
                }
            }
            return results;
        }
    }

    /**
     * Converts one folder. It validates the folder's mounts, creates a new RootFolder in the same
     * vault, and converts each mount of the folder into a root mount, starting with the mount on
     * this server's host. It then attaches the old folder beneath the root folder and moves its
     * files, using the chosen tempMount for the source path and host. It throws on invalid mounts,
     * on no mounts, on a null root folder, or when no usable mount is found.
     */
    private static void _server_processFolder(FileFolder oldFolder) throws WTException, WTPropertyVetoException {
        logger.info("Processing folder \"" + oldFolder.getName() + "\" of vault \"" + oldFolder.getVault() + "\"");
        int testResult = FvHelper.service.validateRelatedFvMounts(oldFolder, !oldFolder.isEnabled(), oldFolder.isReadOnly());
        // Only a result of -1 counts as failure; any other value lets the conversion go on.
        if (testResult == -1) {
            throw new WTException("Folder \"" + oldFolder.getName() + "\" of vault \"" + oldFolder.getVault().getName()
                    + "\" has invalid mounts");
        }
        Vector mounts = StandardFvService.getMountsToFolder(oldFolder);
        if (mounts == null || mounts.size() == 0) {
            throw new WTException("Folder \"" + oldFolder.getName() + "\" of vault \"" + oldFolder.getVault().getName()
                    + "\" has no mounts");
        }
        Vault _vault = oldFolder.getVault();
        // A null root folder is reported as the service being unavailable.
        RootFolder rootFolder = FvHelper.service.createRootFolder(_vault);
        if (rootFolder == null) {
            throw new WTException(RESOURCE, fvResource.SERVICE_NOT_AVAILABLE, null);
        }
        logger.debug("Created RootFolder");
        // Convert the local host's mount first, then the mounts of all other hosts
        Iterator mountIterator = mounts.iterator();
        FvHost localHost = StandardFvService.getMyFvHost();
        FvMount tempMount = null;
        logger.debug("localHost = " + localHost);
        // Finds at most one mount on this server's own host, because the loop breaks at the first
        // match. It converts that mount with _remote false and keeps it as tempMount, whose path
        // and host are used for the content move.
        while (mountIterator.hasNext()) {
            FvMount oldMount = (FvMount) mountIterator.next();
            logger.debug("folderMount.getHost() = " + oldMount.getHost());
            if ((localHost.equals(oldMount.getHost()))) {
                tempMount = oldMount;
                logger.debug(">>calling _server_convertMountToRootMount [" + oldMount.getHost() + ", false]");
                _server_convertMountToRootMount(oldMount, false, rootFolder);
                logger.debug(">>done " + oldMount.getHost());
                break;
            }
        }

        // Converts each mount on any other host with _remote true. For example, mounts on the
        // local host L and on hosts H1 and H2 convert as L, then H1 and H2. On a replica site with
        // no local-host mount, the first other mount becomes tempMount; on other sites tempMount
        // stays null and the folder fails below.
        mountIterator = mounts.iterator();
        while (mountIterator.hasNext()) {
            FvMount oldMount = (FvMount) mountIterator.next();
            if (localHost.equals(oldMount.getHost())) {
                continue;
            }
            if (tempMount == null && _vault.getSite().isReplica()) {
                tempMount = oldMount;
            }
            logger.debug(">>calling _server_convertMountToRootMount [" + oldMount.getHost() + ", true]");
            _server_convertMountToRootMount(oldMount, true, rootFolder);
            logger.debug(">>done " + oldMount.getHost());
        }
        if (tempMount == null) {
            throw new WTException(RESOURCE, fvResource.NO_LOCAL_MOUNT, null);
        }
        // isTempMount is false here, so on a site that is not the local master,
        // _server_mountFolder takes the broadcast branch rather than
        // _server_formAndMountAutoFolder.
        _server_mountFolder(rootFolder, oldFolder, tempMount.getPath(), false);
        String path = tempMount.getPath();
        FvHost fvHost = tempMount.getHost();
        // Moves the files from tempMount's path into the path of the new subfolder's mount on that
        // same host.
        _server_processContent(rootFolder, oldFolder.getVault(), fvHost, path);
        return;
    }

    /**
     * Force-unmounts the old folder from this mount's host and then mounts the new root folder on
     * that host at the same path. The mount's isLocal flag becomes the root mount's local flag.
     */
    private static void _server_convertMountToRootMount(FvMount _mount, boolean _remote, RootFolder _rootFolder)
            throws WTException {
        logger.trace("In _server_convertMountToRootMount");

        FileFolder oldFolder = _mount.getFolder();
        Vault vault = oldFolder.getVault();
        String path = _mount.getPath();
        FvHost fvHost = _mount.getHost();
        boolean _fileServer = _mount.isLocal();

        StandardFvService service = getFvService();
        boolean forceUnmount = true;
        service.unmountFolder(fvHost, oldFolder, forceUnmount);
        _server_createRootFolder(vault, fvHost, path, oldFolder, _fileServer, _remote, _rootFolder);

    }
    /**
     * Separates the paths inside the source and target path lists that
     * _server_copyFolderContentsToRootSubFolder receives, locally or in a shipped call.
     */
    private static final String BACKUPED_FILE_NAMES_DELIMITER = ";";

    /**
     * Moves plain files from the i-th source directory into the i-th target directory, pairing the
     * paths by position: "/a;/b" with "/x;/y" moves the files of /a to /x and those of /b to /y.
     * This is also the method named in the MethodInvocationDesc built below for remote sites.
     * Within this file it is always called with one path in each list.
     */
    public static void _server_copyFolderContentsToRootSubFolder(final String sourcePathList,
                                                                 final String targetPathList) {
        File[] sourcePathArray = getPaths(sourcePathList);
        File[] targetPathArray = getPaths(targetPathList);

        for (int i = 0; i < sourcePathArray.length; i++) {
            File sourceFolder = sourcePathArray[i];
            File targetFolder = targetPathArray[i];


            String sourceFolderPathName = sourceFolder.getAbsolutePath();
            String targetFolderPathName = targetFolder.getAbsolutePath();
            // Appending the separator makes the concatenation below give "/x/file" rather than
            // "/xfile".
            if (!targetFolderPathName.endsWith(File.separator)) {
                targetFolderPathName = targetFolderPathName.concat(File.separator);
            }
            // Filter to list only files

            FileFilter fileFilter = new FileFilter() {
                // Only plain files are moved; subdirectories stay in the source folder.
                public boolean accept(File file) {
                    return file.isFile();
                }
            };

            // physical files in sourceFolder
            File[] physicalFiles = sourceFolder.listFiles(fileFilter);

            // move them into targetFolder
            String fileName;
            for (int j = 0; j < physicalFiles.length; j++) {
                File _sourceFile = physicalFiles[j];
                fileName = _sourceFile.getName();
                File _targetFile = new File(targetFolderPathName + fileName);
                if (_targetFile != null) {
                    // A failed rename is only logged at debug level; the file stays at its old
                    // path and no error reaches the caller.
                    final boolean moved = _sourceFile.renameTo(_targetFile);
                    if (!moved) {
                        logger.debug(
                                "Could not move file " + fileName + " from path " + sourceFolderPathName + " to path " + targetFolderPathName);

                    }
                }
            }
        }
    }

    /**
     * Splits on ';' and builds one File per token, with the array sized by countTokens; empty
     * tokens are skipped, so "/a;;/b" yields 2 entries.
     */
    private static File[] getPaths(String pathList) {
        StringTokenizer tokenizer = new StringTokenizer(pathList, BACKUPED_FILE_NAMES_DELIMITER);
        File[] foldersAbsolutePath = new File[tokenizer.countTokens()];
        int i = 0;
        while (tokenizer.hasMoreTokens()) {
            String folderAbsolutePath = (String) tokenizer.nextToken();
            foldersAbsolutePath[i] = new File(folderAbsolutePath);
            i++;
        }
        return foldersAbsolutePath;
    }


    /**
     * Ships an immediate method invocation to the site at siteURL so that
     * _server_copyFolderContentsToRootSubFolder runs there with the two path lists. A delivery
     * failure is logged at debug level and rethrown, and a property veto while building the item
     * is wrapped in a WTException.
     */
    private static void _serverRequester_copyFolderContentsToRootSubFolder(String siteURL, String sourcePathList,
                                                                           String targetPathList) throws WTException {
        ActionShippingItem actionItem = ShippingHelper.service.createActionShippingItem();
        try {

            SiteAddress addr = SiteAddress.newSiteAddress();
            addr.setAddress(siteURL);


            MethodInvocationDesc desc = MethodInvocationDesc.newMethodInvocationDesc();
            // The target class and method are given as strings, so renaming either of them breaks
            // remote copying without any compile error.
            desc.setTargetClass("wt.fv.tools.FolderToRootFolderConverter");
            desc.setTargetMethod("_server_copyFolderContentsToRootSubFolder");
            desc.setArgTypes(new String[]{
                    String.class.getName(),
                    String.class.getName()
            });
            desc.setArgs(new Serializable[]{
                    sourcePathList,
                    targetPathList
            });


            actionItem.setDesc(desc);
            try {
                TransportType transportType = TransportType.newTransportType();
                transportType.setTransportType(null); // default
                ShippingHelper.service.sendImmediateItem(actionItem, addr, transportType);
            } catch (WTDeliveryException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug(" *** ActionShippingItem - DELIVERY_FAILED " + siteURL);
                    logger.debug("Failure msg [" + e.getLocalizedMessage() + "]");
                }
                throw e;
            }
        } catch (WTPropertyVetoException e) {
            logger.error("", e);
            throw new WTException(e);
        }
    }

    /**
     * Creates and saves a RootMount for the root folder on the host at path in its own
     * transaction, with the root folder and the host both locked. validateRootMount runs before
     * the save, so a mount that fails validation is not saved. A WTException is rethrown with a
     * ROOT_MOUNT_FAILED message naming the root folder.
     */
    private static RootMount _server_mountRootFolder(FvHost fvHost, RootFolder rootfolder, String path,
                                                     FileFolder folder, boolean isLocal, boolean isLocalMaster) throws WTException {
        logger.trace("In _server_mountRootFolder to mount root folder \"" + rootfolder.getName() + "\" to path \""
                + path + "\"");
        RootMount mount = null;
        Transaction transaction = new Transaction();
        try {
            transaction.start();
            PersistenceServerHelper.manager.lock(rootfolder);
            PersistenceServerHelper.manager.lock(fvHost);
            mount = RootMount.newRootMount(fvHost, rootfolder);
            mount.setPath(path);
            mount.setLocal(isLocal);
            StandardFvService.validateRootMount(mount);
            mount = (RootMount) PersistenceHelper.manager.save(mount);
            transaction.commit();
            transaction = null;
        } catch (WTPropertyVetoException e) {
            logger.error(e.getLocalizedMessage(), e);
            return mount;
        } catch (WTException e) {
            logger.error(e.getLocalizedMessage());
            WTMessage wtmessage = new WTMessage(RESOURCE, fvResource.ROOT_MOUNT_FAILED,
                    new Object[]{rootfolder.getName()});
            throw new WTException(e, wtmessage.getLocalizedMessage());
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
        return mount;
    }

    /**
     * Attaches newFolder beneath the root folder and registers it as an auto folder, choosing the
     * branch by the vault's site. For the local master it calls _server_addLocalAutoFolder; if
     * isTempMount is set it calls _server_formAndMountAutoFolder; otherwise it broadcasts the
     * configuration to the site and adds a remote auto folder. The folder is then saved and
     * committed, and any failure rolls the transaction back in finally.
     */
    private static void _server_mountFolder(RootFolder rootfolder, FileFolder newFolder, String path,
                                            boolean isTempMount) throws WTException {
        Transaction transaction;
        if (newFolder == null) {
            throw new WTException("Subfolder of root folder \"" + rootfolder.getName() + "\" should not be null");
        }
        transaction = new Transaction();
        try {
            transaction.start();
            PersistenceServerHelper.manager.lock(newFolder);
            try {
                newFolder.setRootFolder(rootfolder);
            } catch (WTPropertyVetoException wpve) {
                throw new WTException(wpve);
            }
            Vault vault = rootfolder.getVault();
            Site siteForVault = vault.getSite();
            System.out.println("siteForVault.isLocalMaster() = " + siteForVault.isLocalMaster());
            if (siteForVault.isLocalMaster()) {
                _server_addLocalAutoFolder(rootfolder, newFolder);
            } else if (isTempMount) {
                _server_formAndMountAutoFolder(path, rootfolder, newFolder);
            } else {
                // Stores the folder in the current MethodContext under the root folder's object
                // identifier string, so code running later in this same method context can look it
                // up by that key.
                String contextKey = rootfolder.getPersistInfo().getObjectIdentifier().toString();
                MethodContext.getContext().put(contextKey, newFolder);
                logger.debug("Broadcasting Config...");
                MasterHelper.service.broadcastConfig(vault.getSite());
                logger.debug("Broadcasting Config...Done.");
                try {
                    StandardFvService.addRemoteAutoFolder(vault, rootfolder);
                } catch (WTException e) {
                    // The caught exception is replaced by an AUTO_FOLDER_FAILED message naming the
                    // path, and it is not chained as the cause.
                    throw new WTException(RESOURCE, fvResource.AUTO_FOLDER_FAILED, new Object[]{path});
                }
            }
            PersistenceHelper.manager.save(newFolder);
            transaction.commit();
            transaction = null;
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Takes the first subfolder of the root folder and its first mount on the given host, then
     * moves files from targetPath (passed as the source list) into that mount's path (passed as
     * the target list). The move runs locally if the vault's site is the local master; otherwise
     * it is shipped to the site's URL. The method returns without doing anything if there is no
     * subfolder, no mounts, or no mount on the host with a path.
     */
    private static void _server_processContent(RootFolder rootFolder, Vault vault, FvHost host, String targetPath)
            throws WTException {
        Enumeration foldersForRootFolder = FvServerHelper.service.getAllFoldersForRootFolder(rootFolder);
        FileFolder subfolder = null;
        if (foldersForRootFolder.hasMoreElements()) {
            subfolder = (FileFolder) foldersForRootFolder.nextElement();
            Vector mounts = StandardFvService.getMountsToFolder(subfolder);
            if (mounts != null) {
                Enumeration enumeration = mounts.elements();
                while (enumeration.hasMoreElements()) {
                    FvMount mount = (FvMount) enumeration.nextElement();
                    if (mount.getHost().equals(host)) {
                        if (mount != null) {
                            String mountPath = mount.getPath();
                            if (mountPath != null) {
                                if (vault.getSite().isLocalMaster()) {
                                    _server_copyFolderContentsToRootSubFolder(targetPath, mountPath);
                                } else {
                                    _serverRequester_copyFolderContentsToRootSubFolder(vault.getSite().getUrl(), targetPath, mountPath);
                                }
                                return;
                            }
                        }
                    }
                }
            } else {
                return;
            }
        } else {
            return;
        }
        return;
    }

    /**
     * Names the subfolder "<root name>_Folder_<n>", with n from getAutoFolderNameAppend, so root
     * "R" with n 3 gives "R_Folder_3". It then adds auto mounts for the subfolder, passing
     * File.separator.
     */
    private static void _server_formAndMountAutoFolder(String path, RootFolder rootFolder, FileFolder subFolder)
            throws WTException {
        logger.trace("In _server_findAndMountAutoFolder for root folder \"" + rootFolder.getName()
                + "\" and created subfolder \"" + subFolder.getName() + "\"");
        int append = StandardFvService.getAutoFolderNameAppend(rootFolder);
        String subFolderName = rootFolder.getName() + "_" + "Folder" + "_" + append;
        logger.trace("Setting name of subfolder " + subFolder.getName() + "\" to \"" + subFolderName + "\"");
        try {
            subFolder.setName(subFolderName);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
        logger.trace("Calling StandardFvService.addAutoMounts() to mount sub folder \"" + subFolder + "\"");
        StandardFvService.addAutoMounts(rootFolder, subFolder, File.separator);
    }

    /**
     * A physical folder is created only when the root folder is enabled and writable. If it is
     * not, or if creation returns null, the method fails with PHYSICAL_FOLDER_FAILED; otherwise
     * the returned value becomes the subfolder's name before the auto mounts are added.
     */
    private static void _server_addLocalAutoFolder(RootFolder rootFolder, FileFolder subFolder) throws WTException {
        String physicalFile = null;
        logger.trace("In _server_addLocalAutoFolder for root folder \"" + rootFolder.getName()
                + "\" and created subfolder \"" + subFolder.getName() + "\"");
        if (rootFolder.isEnabled() && !rootFolder.isReadOnly()) {
            physicalFile = StandardFvService.createPhysicalFolder(rootFolder,
                    StandardFvService.getAutoFolderNameAppend(rootFolder));
        }
        if (physicalFile == null) {
            logger.error(
                    "Creation of folder for vault " + rootFolder.getVault().getName() + " failed. " + "Physical file cannot be created.");
            throw new WTException(RESOURCE, fvResource.PHYSICAL_FOLDER_FAILED,
                    new Object[]{
                            rootFolder.getVault().getName()
                    });
        }
        logger.trace("Setting name of subfolder " + subFolder.getName() + "\" to \"" + physicalFile + "\"");
        try {
            subFolder.setName(physicalFile);
        } catch (WTPropertyVetoException wpve) {
            throw new WTException(wpve);
        }
        logger.trace("Calling StandardFvService.addAutoMounts() to mount sub folder \"" + subFolder + "\"");
        StandardFvService.addAutoMounts(rootFolder, subFolder, File.separator);
    }

    /**
     * Rejects sites that fail the status check or are read-only, then mounts the given root folder
     * on fvHost at targetPath in a transaction. It uses _server_mountRootFolder when subFolder is
     * given and FvHelper.service.mountRootFolder when it is null. It returns oldRootFolder itself
     * and creates no folder. Any WTException is logged and replaced by SERVICE_NOT_AVAILABLE.
     */
    private static RootFolder _server_createRootFolder(Vault vault, FvHost fvHost, String targetPath,
                                                       FileFolder subFolder, boolean fileServer, boolean isTempMount, RootFolder oldRootFolder) throws WTException {
        logger.trace("In _server_createRootFolder for vault \"" + vault.getName() + "\"");
        Site site = vault.getSite();

        // The Vault Site Must be Online
        if (site.getStatus() == 2) {
            logger.error("Cannot add a new root folder. Site " + site.getName() + " is not online");
            throw new WTException(RESOURCE, fvResource.SITE_NOT_ONLINE, new Object[]{site.getName()});
        }
        // The Vault Site Must not be ReadOnly
        if (site.isReadOnly()) {
            logger.error("Cannot add a new root folder. Site " + site.getName() + " is set to read only");
            throw new WTException(RESOURCE, fvResource.SITE_READ_ONLY, new Object[]{site.getName()});
        }
        Transaction transaction = new Transaction();
        try {
            transaction.start();

            if (subFolder != null) {
                _server_mountRootFolder(fvHost, oldRootFolder, targetPath, subFolder, fileServer, isTempMount);
            } else {
                FvHelper.service.mountRootFolder(fvHost, oldRootFolder, targetPath, false);
            }
            transaction.commit();
            transaction = null;
            return oldRootFolder;
        } catch (WTException e) {
            logger.error("Root Folder Creation failed. " + e.getLocalizedMessage());
            if (logger.isDebugEnabled()) {
                e.printStackTrace();
            }
            throw new WTException(RESOURCE, fvResource.SERVICE_NOT_AVAILABLE, null);
        } finally {
            if (transaction != null) {
                transaction.rollback();
            }
        }
    }

    /**
     * Casts the registered FvService manager to StandardFvService because unmountFolder is called
     * on that instance; a manager of any other type would throw ClassCastException here.
     */
    private static StandardFvService getFvService() {
        StandardFvService fvService =
                (StandardFvService) ManagerServiceFactory.getDefault().getManager(FvService.class);
        return fvService;
    }
}
