package wt.fv;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.fv.fvResource")
public final class fvResource extends WTListResourceBundle {

    @RBEntry("The vault policy item could not be created.")
    public static final String POLICY_ITEM_NOT_CREATED = "1";

    @RBEntry("The file cannot be stored: the vault or its active folder is read-only.")
    public static final String VAULT_NOT_WRITABLE = "4";

    @RBEntry("The folder has no mount on this host.")
    public static final String NO_LOCAL_MOUNT = "5";

    @RBEntry("The file \"{0}\" does not exist.")
    public static final String FILE_DOES_NOT_EXIST = "6";

    @RBEntry("The root folder is already mounted on this host.")
    public static final String ROOT_MOUNT_EXISTS = "9";

    @RBEntry("The root folder is not mounted on this host.")
    public static final String ROOT_MOUNT_MISSING = "10";

    @RBEntry("The vault has no active folder.")
    public static final String NO_ACTIVE_FOLDER = "11";

    @RBEntry("No file server host is defined for this server.")
    public static final String NO_HOST = "12";

    @RBEntry("The folder has no local mount.")
    public static final String FOLDER_NOT_MOUNTED = "14";

    @RBEntry("The mount path of the folder is not a directory.")
    public static final String MOUNT_NOT_DIRECTORY = "15";

    @RBEntry("The folder could not be cleaned up.")
    public static final String CLEANUP_FAILED = "18";

    @RBEntry("Access to the content is not authorized.")
    public static final String CONTENT_ACCESS_NOT_AUTHORIZED = "19";

    @RBEntry("A folder with this name already exists.")
    public static final String FOLDER_NAME_EXISTS = "20";

    @RBEntry("A vault with this name already exists.")
    public static final String VAULT_NAME_EXISTS = "21";

    @RBEntry("The site cannot be deleted while it has hosts.")
    public static final String SITE_HAS_HOSTS = "25";

    @RBEntry("The site cannot be deleted while it has vaults.")
    public static final String SITE_HAS_VAULTS = "26";

    @RBEntry("A site with hosts or vaults cannot be made a replica site.")
    public static final String SITE_CANNOT_BECOME_REPLICA = "29";

    @RBEntry("A cache vault must belong to a replica site or to the local master site.")
    public static final String CACHE_VAULT_SITE = "30";

    @RBEntry("The site already has an enabled cache vault.")
    public static final String CACHE_VAULT_EXISTS = "31";

    @RBEntry("Only one vault may exist while content is forced to a single vault.")
    public static final String FORCE_ONE_VAULT = "33";

    @RBEntry("More than one master vault exists while content is forced to a single vault.")
    public static final String FORCE_ONE_VAULT_MANY = "34";

    @RBEntry("Cannot add a new root folder: site \"{0}\" is not online.")
    public static final String SITE_NOT_ONLINE = "38";

    @RBEntry("Cannot add a new root folder: site \"{0}\" is read-only.")
    public static final String SITE_READ_ONLY = "39";

    @RBEntry("The service \"{0}\" is not available.")
    public static final String SERVICE_NOT_AVAILABLE = "40";

    @RBEntry("A folder for vault \"{0}\" could not be created: the physical folder cannot be created.")
    public static final String PHYSICAL_FOLDER_FAILED = "41";

    @RBEntry("No vault is designated for automatic folder creation.")
    public static final String NO_AUTO_FOLDER_VAULT = "42";

    @RBEntry("More than one vault is designated for automatic folder creation.")
    public static final String MANY_AUTO_FOLDER_VAULTS = "43";

    @RBEntry("The mount folder \"{0}\" does not exist or is not a directory.")
    public static final String MOUNT_FOLDER_MISSING = "44";

    @RBEntry("The root folder of the new replica folder was not found.")
    public static final String REPLICA_ROOT_FOLDER_MISSING = "45";

    @RBEntry("File vault mount validation notifications")
    public static final String MOUNT_VALIDATION_NOTIFICATIONS = "48";

    @RBEntry("A folder could not be created on the remote site for root folder \"{0}\" at \"{1}\".")
    public static final String REMOTE_AUTO_FOLDER_FAILED = "50";

    @RBEntry("The mounts of root folder \"{0}\" could not be updated.")
    public static final String ROOT_MOUNT_UPDATE_FAILED = "51";

    @RBEntry("Root folder \"{0}\" could not be mounted.")
    public static final String ROOT_MOUNT_FAILED = "54";

    @RBEntry("A folder could not be created at \"{0}\".")
    public static final String AUTO_FOLDER_FAILED = "55";

    @RBEntry("The primary content is not available.")
    public static final String NO_PRIMARY_CONTENT = "62";

    @RBEntry("Vault \"{1}\" is not in the container of domain \"{0}\" or below it.")
    public static final String VAULT_OUTSIDE_DOMAIN = "67";

    @RBEntry("Vault name")
    public static final String VAULT_NAME = "68";

    @RBEntry("Vault status")
    public static final String VAULT_STATUS = "69";

    @RBEntry("Site name")
    public static final String SITE_NAME = "70";

    @RBEntry("Site status")
    public static final String SITE_STATUS = "71";

    @RBEntry("Vault mount")
    public static final String VAULT_MOUNT = "72";

    @RBEntry("Status of a vault")
    public static final String VAULT_STATUS_NOTIFICATION = "73";

    @RBEntry("No active folder")
    public static final String NO_ACTIVE_ROOT_FOLDER = "74";

    @RBEntry("The threshold must be a percentage from 0 to 100.")
    public static final String THRESHOLD_RANGE = "75";

    @RBEntry("The frequency must be at least one hour.")
    public static final String FREQUENCY_HOURS = "76";

    @RBEntry("The frequency must be at least one minute.")
    public static final String FREQUENCY_MINUTES = "77";

    @RBEntry("Not mounted")
    public static final String NOT_MOUNTED = "78";

    @RBEntry("Invalid mount")
    public static final String INVALID_MOUNT = "79";

    @RBEntry("Not available")
    public static final String NOT_AVAILABLE = "80";

    @RBEntry("Vault \"{0}\" is {1}.")
    public static final String VAULT_STATUS_MESSAGE = "83";

    @RBEntry("Vault \"{0}\" has reached its free space threshold.")
    public static final String VAULT_THRESHOLD_REACHED = "84";

    @RBEntry("Free space threshold of a vault reached")
    public static final String VAULT_THRESHOLD_NOTIFICATION = "85";

    @RBEntry("Free space threshold")
    public static final String FREE_SPACE_THRESHOLD = "86";

    @RBEntry("Free disk space on mounts")
    public static final String FREE_DISK_SPACE = "87";

    @RBEntry("Usable disk space on mounts")
    public static final String USABLE_DISK_SPACE = "88";

    @RBEntry("Total disk space on mounts")
    public static final String TOTAL_DISK_SPACE = "89";

    @RBEntry("Started on {0} {1} {2} {3}")
    public static final String AVC_STARTED = "504";

    @RBEntry("Scheduled for {0} {1} {2} {3}")
    public static final String AVC_SCHEDULED = "505";

    @RBEntry("Completed")
    public static final String AVC_COMPLETED = "506";

    @RBEntry("Failed")
    public static final String AVC_FAILED = "507";

    @RBEntry("A vault cleanup is running; try again when it has finished.")
    public static final String AVC_EXECUTING = "508";

    @RBEntry("A scheduled vault cleanup is running for site {0}.")
    public static final String AVC_SCHEDULED_RUN_EXECUTING = "509";

    @RBEntry("Pending")
    public static final String AVC_PENDING = "512";

    @RBEntry("In progress")
    public static final String AVC_IN_PROGRESS = "513";

    @RBEntry("No vault rule found for class \"{0}\", state \"{1}\", domain \"{2}\".")
    public static final String NO_VAULT_RULE = "514";

    @RBEntry("The stream id sequence is behind the highest stream id in use.")
    public static final String STREAM_ID_SEQUENCE_BEHIND = "515";

    @RBEntry("The file name sequence is behind the highest file name number in use.")
    public static final String FILE_NAME_SEQUENCE_BEHIND = "516";

    @RBEntry("The master vault does not belong to the local site while content is forced to a single vault.")
    public static final String FORCE_ONE_VAULT_NOT_LOCAL = "518";

    @RBEntry("The file \"{0}\" already exists in the vault folder.")
    public static final String FILE_ALREADY_EXISTS = "519";

    @RBEntry("The file \"{0}\" could not be written to the vault folder.")
    public static final String FILE_WRITE_FAILED = "520";

    @RBEntry("The file \"{0}\" was stored with {1} bytes; {2} bytes were expected.")
    public static final String FILE_SIZE_MISMATCH = "521";
}
