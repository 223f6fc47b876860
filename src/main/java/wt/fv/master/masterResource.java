package wt.fv.master;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.fv.master.masterResource")
public final class masterResource extends WTListResourceBundle {

    @RBEntry("No preferred site is available for the download.")
    public static final String NO_PREFERRED_SITE = "9";

    @RBEntry("The preferred site has no vault for caching the content.")
    public static final String NO_CACHE_VAULT = "10";

    @RBEntry("The local master site is used instead.")
    public static final String USING_LOCAL_MASTER = "15";

    @RBEntry("Check the preferred file server setting of the user.")
    public static final String CHECK_PREFERENCE = "16";

    @RBEntry("The preferred file server site of user \"{0}\" does not exist.")
    public static final String PREFERRED_SITE_MISSING = "17";

    @RBEntry("You are not authorized to download this content.")
    public static final String DOWNLOAD_NOT_AUTHORIZED = "65";

    @RBEntry("Automatic vault cleanup failed on site {0}")
    public static final String AVC_FAILED_SUBJECT = "516";

    @RBEntry("The cleanup failed: ")
    public static final String AVC_CLEANUP_FAILED = "517";

    @RBEntry("The replica site could not be reached. ")
    public static final String AVC_SITE_UNREACHABLE = "518";

    @RBEntry("Dereferencing old replicated content failed: ")
    public static final String AVC_DEREFERENCE_FAILED = "519";

    @RBEntry("Removing unreferenced files of folder \"{0}\" failed: ")
    public static final String AVC_REMOVE_UNREFERENCED_FAILED = "520";

    @RBEntry("Sending the request to the remote site failed.")
    public static final String AVC_SEND_FAILED = "521";

    @RBEntry("Check that site \"{0}\" is online.")
    public static final String AVC_CHECK_SITE = "522";

    @RBEntry("Removing unreferenced files failed.")
    public static final String AVC_REMOVE_UNREFERENCED_STATUS_FAILED = "523";

    @RBEntry("The preferred site has no access to the content.")
    public static final String ACCESS_DENIED_SITE_PRINCIPAL = "ACCESS_DENIED_SITE_PRINCIPAL";

    @RBEntry("The data of the previous content could not be fetched.")
    public static final String ERROR_IN_PREV_DATA_FETCH = "ERROR_IN_PREV_DATA_FETCH";

    @RBEntry("Vault cleanup cannot run: site \"{0}\" is offline.")
    public static final String VAULT_CLEANUP_ERROR_SITE_OFFLINE = "VAULT_CLEANUP_ERROR_SITE_OFFLINE";
}
