package wt.federation.PrincipalManager;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.federation.PrincipalManager.PrincipalManagerResource")
public final class PrincipalManagerResource extends WTListResourceBundle {

    @RBEntry("The naming service has no directory provider or search base (namingService.provider, namingService.searchBase)")
    public static final String CONFIG_ERROR_INCORRECT_NAMING_PROVIDER = "CONFIG_ERROR_INCORRECT_NAMING_PROVIDER";

    @RBEntry("The search base \"{0}\" is used by two directory adapters: {1} and {2}")
    public static final String CONFIG_ERROR_SEARCH_BASE_NOT_UNIQUE = "CONFIG_ERROR_SEARCH_BASE_NOT_UNIQUE";

    @RBEntry("No directory adapter with a search base is defined for wt.federation.org.directoryServices")
    public static final String CONFIG_ERROR_NO_ADAPTER_DEFS = "CONFIG_ERROR_NO_ADAPTER_DEFS";
}
