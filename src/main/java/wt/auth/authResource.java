package wt.auth;

import wt.util.resource.RBEntry;
import wt.util.resource.RBUUID;
import wt.util.resource.WTListResourceBundle;

@RBUUID("wt.auth.authResource")
public final class authResource extends WTListResourceBundle {

    @RBEntry("No authentication handler provides a bootstrap authenticator")
    public static final String NO_BOOTSTRAP_AUTHENTICATOR = "0";

    @RBEntry("No authentication handler is able to initialize the authenticator")
    public static final String NO_AUTHENTICATION_HANDLER = "1";

    @RBEntry("Reauthentication is not allowed")
    public static final String REAUTHENTICATION_NOT_ALLOWED = "2";
}
