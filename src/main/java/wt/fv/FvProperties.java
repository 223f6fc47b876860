/*
 * Loads the file vault settings once, when the class is initialized, into public static fields
 * that other code reads directly. A static block reads each value from the server-wide properties
 * and applies a default where the key is missing. It builds log file paths from the logs directory
 * or the home directory when none is configured, and it scales the status-check timings by 1000.
 * It applies one override between settings and can print the values. Any failure aborts class
 * initialization, so the class cannot be used afterwards in that JVM.
 */
package wt.fv;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.WTProperties;

/**
 * A class for FileVault properties.
 **/
public class FvProperties extends WTProperties
{
    private static final String   versionID = "$Header: /Windchill/src/wt/fv/FvProperties.java 1     5/5/99 jdoe $";

    private static final String RESOURCE = "wt.fv.fvResource";

    /**
     * Prepended to every key read in the static block except wt.temp, wt.logs.dir and wt.home; for
     * example "wt.fv." + "verbose" gives the key wt.fv.verbose.
     */
    public static final String PROPERTY_PREFIX = "wt.fv.";

    /**
     * When true, logProperties prints a selection of the loaded values to standard output at the
     * end of class initialization.
     */
    public static boolean VERBOSE_PROPERTIES;

    public static boolean VERBOSE;

    public static int READ_BUFFER_SIZE;

    /**
     * Read from the unprefixed wt.temp key with no default, so it is null when that key is absent.
     */
    public static String CLEANUP_TEMP_DIR;

    public static int CLEANUP_BUF_SIZE;

    //
    // Logging properties
    //

    public static boolean LOG_ENABLED;

    public static boolean LOG_APPEND;

    /**
     * Never null after initialization; if unconfigured it falls back to FileVault.log in the logs
     * directory.
     */
    public static String LOG_FILE;

    //
    //Log file for MountInfo dumps
    //

    public static String DUMP_FILE;

    //
    // REVAULTING OPTIONS
    //

    public static int REVAULT_QUERY_SIZE;

    public static int REVAULTING_LOCK_TIME;

    public static String PURGE_LOG_FILE;

    public static boolean PURGE_LOG_ENABLED;

    public static boolean PURGE_LOG_APPEND;

    public static boolean PURGE_UNREFERENCED_FVITEMS;

    /**
     * An empty value, whether configured or the default, is replaced by wt.home in the static
     * block.
     */
    public static String DEFAULT_VAULT_DIR;

    public static int PURGE_UNREFERENCED_FVITEM_INTERVAL;

    public static int PURGE_UNREFERENCED_FVITEM_OLDER_THAN;

    public static int PURGE_UNREFERENCED_FILES_OLDER_THAN;

    public static int PURGE_NOT_REPLICATED_ITEM_OLDER_THAN;

    public static int FILE_SIZE_THRESHOLD;

    /**
     * Forced to false after loading whenever FORCE_ONE_VAULT is true, whatever its configured
     * value.
     */
    public static boolean REVAULT_ON_CHANGE;

    public static boolean FORCE_ONE_VAULT;

    public static boolean USE_FV_FILES_TRESHOLD;

    public static int FV_FILES_TRESHOLD;

    public static boolean LOCAL_REPLICA;

    public static boolean USE_VAULT_FOR_ALL_CONTENT;

    /**
     * This initializer runs before the static block, which then overwrites the field with the
     * configured value or the same default of true.
     */
    public static boolean CHECK_DB_SIZE = true;

    public static String ALLOWED_FILE_SEPERATOR;

    public static boolean REPLICATE_PREV_CLEANED = true;

    /**
     * Stored as the configured number multiplied by 1000; the default 600 becomes 600000.
     */
    public static int STATUS_CHECK_INTERVAL;

    public static final String METHOD_READ_TIMEOUT_KEY = "readtimeout";

    /**
     * Also multiplied by 1000 on load; the default 30 becomes 30000.
     */
    public static int STATUS_CHECK_READ_TIMEOUT;

    public static String RI_SEQUENCE_NO_KEY = "seqNo";

    public static String NEED_EVENTS_KEY = "needevents";

    public static long STATUS_CHECK_BYTES;

    public static boolean STATUS_CHECK_OF_REMOTEITEM;

    /**
     * Stored as 1000 times the configured value; with the default 0 it stays 0.
     */
    public static int REMOTE_ITEM_TIMEOUT;

    public static boolean REPLICATION_TIME_FILTER = false;

    public static boolean DISABLEREPLCONTENTCOPY = false;

    //
    // Logging libraries
    //

    private static Logger infoLogger = LogR.getLogger("wt.fv.info");

    static
    {
        try
        {
            // Sets the level to INFO only when info is not already enabled, so a configured finer
            // level such as DEBUG is kept.
            if(!infoLogger.isInfoEnabled())
            {
                infoLogger.setLevel(Level.INFO);
            }

            // All values below come from this shared server property set; absent keys take the
            // second argument as their default.
            WTProperties p = WTProperties.getServerProperties();

            VERBOSE_PROPERTIES   = p.getProperty(PROPERTY_PREFIX + "verboseProperties",     false);
            VERBOSE              = p.getProperty(PROPERTY_PREFIX + "verbose",               false);
            READ_BUFFER_SIZE     = p.getProperty(PROPERTY_PREFIX + "read.buffer_size",      8192);
            CLEANUP_TEMP_DIR     = p.getProperty("wt.temp");
            CLEANUP_BUF_SIZE     = p.getProperty(PROPERTY_PREFIX + "cleanup.buf_size",      10240);
            LOG_ENABLED          = p.getProperty(PROPERTY_PREFIX + "log.enabled",           false);
            LOG_APPEND           = p.getProperty(PROPERTY_PREFIX + "log.append",            true);
            LOG_FILE             = p.getProperty(PROPERTY_PREFIX + "log.filename");
            PURGE_LOG_FILE       = p.getProperty(PROPERTY_PREFIX + "purge.log.filename");
            PURGE_LOG_ENABLED    = p.getProperty(PROPERTY_PREFIX + "purge.log.enabled",     true);
            PURGE_LOG_APPEND     = p.getProperty(PROPERTY_PREFIX + "purge.log.append",      true);
            FILE_SIZE_THRESHOLD  = p.getProperty(PROPERTY_PREFIX + "replicationFileSizeThreshold",  10240);
            REVAULT_ON_CHANGE    = p.getProperty(PROPERTY_PREFIX + "revaultOnChange",  false);
            FORCE_ONE_VAULT      = p.getProperty(PROPERTY_PREFIX + "forceContentToVault",  false);
            FV_FILES_TRESHOLD    = p.getProperty(PROPERTY_PREFIX + "fvFileThreshold",  50000);
            USE_FV_FILES_TRESHOLD= p.getProperty(PROPERTY_PREFIX + "useFvFileThreshold",  true);
            LOCAL_REPLICA        = p.getProperty(PROPERTY_PREFIX + "localReplica",  false);
            USE_VAULT_FOR_ALL_CONTENT = p.getProperty(PROPERTY_PREFIX + "useVaultsForAllContent", false);
            CHECK_DB_SIZE        = p.getProperty(PROPERTY_PREFIX + "checkDBSizeBeforeReplication",  true);
            // The default is the literal text \,/ because Java reads the doubled backslash as one
            // character.
            ALLOWED_FILE_SEPERATOR  = p.getProperty(PROPERTY_PREFIX + "allowedFS",  "\\,/");
            REPLICATE_PREV_CLEANED    = p.getProperty(PROPERTY_PREFIX + "master.replicatePrevCleanedObjects",  true);
            REPLICATION_TIME_FILTER      =  p.getProperty(PROPERTY_PREFIX + "ReplicationFilterOnCreateTime" ,false);

            // Shared by the three path fallbacks below, so the dump-file fallback sees whatever
            // directory the earlier blocks computed.
            String dir = null;

            // With no configured purge log, the path is built as logs dir + separator +
            // FileVaultPurge.log; for example, with wt.home=/opt/wt and no wt.logs.dir on Unix it
            // is /opt/wt/logs/FileVaultPurge.log.
            if(PURGE_LOG_FILE == null)
            {
                dir = p.getProperty("wt.logs.dir");

                if(dir == null)
                {
                    String loc = p.getProperty("wt.home");
                    dir = loc + File.separator + "logs";
                }

                PURGE_LOG_FILE = dir + File.separator + "FileVaultPurge.log";
            }

            if(LOG_FILE == null)
            {
                // Read again here because dir is still null when the purge log file was
                // configured.
                dir = p.getProperty("wt.logs.dir");

                if(dir == null)
                {
                    String loc = p.getProperty("wt.home");
                    dir = loc + File.separator + "logs";
                }

                LOG_FILE = dir + File.separator + "FileVault.log";
            }

            DUMP_FILE = p.getProperty(PROPERTY_PREFIX + "log.mountInfoFile");
            // This fallback does not read wt.logs.dir itself. If both earlier files were
            // configured, dir is still null, so the dump file goes under wt.home/logs even when
            // wt.logs.dir is set.
            if(DUMP_FILE == null)
            {
                if(dir == null)
                {
                    String loc = p.getProperty("wt.home");
                    dir = loc + File.separator + "logs";
                }
                DUMP_FILE = dir + File.separator + "MountInfo.log";
            }

            REVAULT_QUERY_SIZE = p.getProperty(PROPERTY_PREFIX + "revaultQuerySize",  1000);
            REVAULTING_LOCK_TIME = p.getProperty(PROPERTY_PREFIX + "revaultingLockTime",  3600);

            PURGE_UNREFERENCED_FVITEMS = p.getProperty(PROPERTY_PREFIX + "purgeUnreferencedFvItems",true);
            PURGE_UNREFERENCED_FVITEM_INTERVAL = p.getProperty(PROPERTY_PREFIX + "purgeUnreferencedFvItemsInterval", 1);
            PURGE_UNREFERENCED_FVITEM_OLDER_THAN = p.getProperty(PROPERTY_PREFIX + "purgeUnreferencedFvItemsOlderThan", 30);
            PURGE_UNREFERENCED_FILES_OLDER_THAN = p.getProperty(PROPERTY_PREFIX + "purgeUnreferencedFilesOlderThan", 2);
            PURGE_NOT_REPLICATED_ITEM_OLDER_THAN = p.getProperty(PROPERTY_PREFIX + "purgeNotReplicatedItemOlderThan", 2);

            DEFAULT_VAULT_DIR = p.getProperty(PROPERTY_PREFIX + "defaultVaultDir", "");

            // The multiply happens after the property lookup, so both configured values and
            // defaults are scaled.
            STATUS_CHECK_INTERVAL = p.getProperty(PROPERTY_PREFIX + "status_check_interval", 600) * 1000;
            STATUS_CHECK_READ_TIMEOUT = p.getProperty(PROPERTY_PREFIX + "status_check_read_timeout", 30) * 1000;
            STATUS_CHECK_BYTES = p.getProperty(PROPERTY_PREFIX + "status_check_bytes", 1048576);
            STATUS_CHECK_OF_REMOTEITEM = p.getProperty(PROPERTY_PREFIX + "status_check_of_remoteitem", false);

            REMOTE_ITEM_TIMEOUT = 1000 * p.getProperty(PROPERTY_PREFIX + "REMOTE_ITEM_TIMEOUT", 0);

            // Must follow the read of DEFAULT_VAULT_DIR; because the default passed was "", the
            // field is never null at this check.
            if(DEFAULT_VAULT_DIR.equals(""))
            {
                DEFAULT_VAULT_DIR = p.getProperty("wt.home");
            }

            DISABLEREPLCONTENTCOPY = p.getProperty(PROPERTY_PREFIX + "disableReplContentCopy", false);

            // Has to come after both flags are read; moving it earlier would let the later read of
            // REVAULT_ON_CHANGE undo the override.
            if(FORCE_ONE_VAULT)	REVAULT_ON_CHANGE = false; //  we'll be reading from one vault only, no need for revaulting


            // Called last so the printed values include the fallbacks and the override above.
            logProperties();
        }
        catch(Throwable t)
        {
            // Catches Throwable, so Errors as well as exceptions are printed and rethrown wrapped.
            // After this the JVM treats the class as failed, and later references to it throw
            // NoClassDefFoundError.
            System.err.println("Error initializing " + FvProperties.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Private constructors prevent instances from being built outside this class; every setting is
     * held in static fields.
     */
    private FvProperties() {
        super(null);
    }

    private FvProperties(Properties p)
    {
        super(p);
    }

   /**
    * Prints only the fields listed below, not every setting, and only when VERBOSE_PROPERTIES is
    * true.
    */
   private static void logProperties()
   {
       if(VERBOSE_PROPERTIES)
       {
           System.out.println("wt.fv.verbose                           =    " + VERBOSE);
           System.out.println("wt.fv.read.buffer_size                  =    " + READ_BUFFER_SIZE);
           System.out.println("wt.fv.cleanup.buf_size                  =    " + CLEANUP_BUF_SIZE);
           System.out.println("wt.fv.log.enabled                       =    " + LOG_ENABLED);
           System.out.println("wt.fv.log.append                        =    " + LOG_APPEND);
           System.out.println("wt.fv.log.filename                      =    " + LOG_FILE);
           System.out.println("wt.fv.purge.log.filename                =    " + PURGE_LOG_FILE);
           System.out.println("wt.fv.purge.log.enabled                 =    " + PURGE_LOG_ENABLED);
           System.out.println("wt.fv.purge.log.append                  =    " + PURGE_LOG_APPEND);
           System.out.println("wt.fv.log.mountInfoFile                 =    " + DUMP_FILE);
           System.out.println("wt.fv.revaultQuerySize                  =    " + REVAULT_QUERY_SIZE);
           System.out.println("wt.fv.revaultingLockTime                =    " + REVAULTING_LOCK_TIME);
           System.out.println("wt.fv.purgeUnreferencedFvItems          =    " + PURGE_UNREFERENCED_FVITEMS);
           System.out.println("wt.fv.purgeUnreferencedFvItemsInterval  =    " + PURGE_UNREFERENCED_FVITEM_INTERVAL);
           System.out.println("wt.fv.purgeUnreferencedFvItemsOlderThan =    " + PURGE_UNREFERENCED_FVITEM_OLDER_THAN);
           System.out.println("wt.fv.purgeUnreferencedFilesOlderThan   =    " + PURGE_UNREFERENCED_FILES_OLDER_THAN);
           System.out.println("wt.fv.revaultOnChange                   =    " + REVAULT_ON_CHANGE);
           System.out.println("wt.fv.forceContentToVault               =    " + FORCE_ONE_VAULT);
           System.out.println("wt.fv.useFvFileTreshold                 =    " + USE_FV_FILES_TRESHOLD);
           System.out.println("wt.fv.fvFileTreshold                    =    " + FV_FILES_TRESHOLD);
           System.out.println("wt.fv.localReplica                      =    " + LOCAL_REPLICA);
       }
   }

   /**
     * Returns the logger used by file vault services.
     * @return org.apache.log4j.Logger
     **/
    public static Logger getInfoLogger() {
        // Returns the logger prepared in the static block, whose level was raised to INFO if info
        // was not already enabled.
        return infoLogger;
    }
}
