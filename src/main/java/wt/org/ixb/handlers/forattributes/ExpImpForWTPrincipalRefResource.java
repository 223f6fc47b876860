package wt.org.ixb.handlers.forattributes;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.org.ixb.handlers.forattributes")
public final class ExpImpForWTPrincipalRefResource extends WTListResourceBundle {

    @RBEntry("If the value of attribute \"{0}\" is true, the value of attribute \"{1}\" must be one of: \"{2}\".\nObjects referring to this principal will not be imported successfully.")
    public static final String MISSING_REQUIRED_ATTRIBUTE = "MISSING_REQUIRED_ATTRIBUTE";

    @RBEntry("Error: the preference value of the principal identity preference {0} is missing")
    public static final String UNABLE_TO_FETCH_PREFERENCE_FOR_IDENTITY_BASED_PRINCIPAL_SEARCH = "UNABLE_TO_FETCH_PREFERENCE_FOR_IDENTITY_BASED_PRINCIPAL_SEARCH";

    @RBEntry("Principal identity using other attributes")
    public static final String BAC_PRINCIPAL_SEARCH_DISPLAY = "BAC_PRINCIPAL_SEARCH_DISPLAY";
}
