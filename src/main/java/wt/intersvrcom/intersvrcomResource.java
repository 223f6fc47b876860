package wt.intersvrcom;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.intersvrcom.intersvrcomResource")
public final class intersvrcomResource extends WTListResourceBundle {

    @RBEntry("The local site \"{0}\" has no security information; generate its key pair first.")
    public static final String LOCAL_SITE_NO_SECURITY = "1";

    @RBEntry("The imported key is not a valid public key.")
    public static final String INVALID_PUBLIC_KEY = "2";

    @RBEntry("There is no local master site to sign the URL with.")
    public static final String NO_LOCAL_SITE = "3";

    @RBEntry("A site named \"{0}\" already exists.")
    public static final String SITE_EXISTS = "5";

    @RBEntry("The URL \"{0}\" is already used by site \"{1}\".")
    public static final String URL_EXISTS = "6";

    @RBEntry("The master site \"{0}\" cannot be deleted.")
    public static final String DELETE_MASTER_SITE = "7";

    @RBEntry("The address of this host could not be found to sign the URL \"{0}\".")
    public static final String NO_HOST_ADDRESS = "8";

    @RBEntry("The request signed by site \"{0}\" has no client address.")
    public static final String NO_CLIENT_ADDRESS = "9";

    @RBEntry("The signed URL from site \"{0}\", generated at {1}, has expired (now {2}).")
    public static final String URL_EXPIRED = "10";

    @RBEntry("The site \"{0}\" has no security information; import its public key first.")
    public static final String REMOTE_SITE_NO_SECURITY = "11";

    @RBEntry("Site monitor notifications")
    public static final String SITE_MONITOR_NOTIFICATIONS = "13";

    @RBEntry("Site \"{0}\" does not respond.")
    public static final String NO_RESPONSE_FROM_SITE = "14";

    @RBEntry("Status of all monitored sites")
    public static final String SITE_STATUS_TABLE = "15";

    @RBEntry("Status of a monitored site")
    public static final String SITE_STATUS = "16";

    @RBEntry("Site URL")
    public static final String SITE_URL = "17";

    @RBEntry("Site names")
    public static final String SITE_NAMES = "18";

    @RBEntry("Time of the last ping")
    public static final String LAST_PING = "19";

    @RBEntry("Status of the last ping")
    public static final String LAST_STATUS = "20";

    @RBEntry("Response time of the last ping in seconds")
    public static final String LAST_RESPONSE_SECONDS = "21";

    @RBEntry("Percentage of pings answered")
    public static final String PERCENTAGE_UPTIME = "22";

    @RBEntry("Average response time in seconds")
    public static final String AVERAGE_RESPONSE_SECONDS = "23";

    @RBEntry("Names of all monitored sites")
    public static final String ALL_SITE_NAMES = "24";

    @RBEntry("Names of the sites that do not respond")
    public static final String UNREACHABLE_SITE_NAMES = "25";

    @RBEntry("Status data of each monitored site")
    public static final String ALL_SITE_STATUS_DATA = "26";

    @RBEntry("Overall site status")
    public static final String OVERALL_SITE_STATUS = "27";

    @RBEntry("Number of pings")
    public static final String NUMBER_OF_PINGS = "28";

    @RBEntry("Site \"{0}\" responds again.")
    public static final String SITE_RESPONDING_AGAIN = "30";

    @RBEntry("The site could not be registered.")
    public static final String SITE_REGISTRATION_FAILED = "31";

    @RBEntry("The replica site configuration has changed; check the replica sites.")
    public static final String NOTIFICATION_BODY = "33";

    @RBEntry("Replica site notification")
    public static final String NOTIFICATION_SUBJECT = "34";

    @RBEntry("Creating site \"{0}\".")
    public static final String CREATING_SITE = "35";

    @RBEntry("Created site \"{0}\".")
    public static final String CREATED_SITE = "36";

    @RBEntry("Could not write the file \"{0}\".")
    public static final String FILE_WRITE_FAILED = "37";

    @RBEntry("Could not store the file \"{0}\".")
    public static final String FILE_STORE_FAILED = "38";

    @RBEntry("Could not close the file \"{0}\".")
    public static final String FILE_CLOSE_FAILED = "39";

    @RBEntry("The update stream to the replica site \"{0}\" did not complete.")
    public static final String STREAM_INCOMPLETE = "40";

    @RBEntry("The signed URL from site \"{0}\", generated at {1}, was already used (now {2}).")
    public static final String URL_ALREADY_USED = "46";

    @RBEntry("The site \"{0}\" cannot be linked: there is no exchange container.")
    public static final String NO_EXCHANGE_CONTAINER = "47";

    @RBEntry("Vaults affected")
    public static final String VAULTS_AFFECTED = "48";

    @RBEntry("{0} (site status: {1})")
    public static final String VAULTS_AFFECTED_BY_STATUS = "49";
}
