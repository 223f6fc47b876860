package wt.preference;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.preference.preferenceResource")
public final class preferenceResource extends WTListResourceBundle {

	@RBEntry("The preference definition {0} does not exist.")
	public static final String PREFERENCE_ERROR_NO_PREF_DEFINITION = "PREFERENCE_ERROR_NO_PREF_DEFINITION";

	@RBEntry("The preference client {0} does not exist.")
	public static final String PREFERENCE_ERROR_NO_CLIENT = "PREFERENCE_ERROR_NO_CLIENT";

	@RBEntry("The preference client {0} already exists.")
	public static final String PREFERENCE_ERROR_CLIENT_EXISTS = "PREFERENCE_ERROR_CLIENT_EXISTS";
}
