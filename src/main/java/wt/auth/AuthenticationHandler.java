package wt.auth;

import wt.method.MethodAuthenticator;

public interface AuthenticationHandler {

    MethodAuthenticator getBootstrapAuthenticator();

    MethodAuthenticator getBootstrapAuthenticator(String name);

    MethodAuthenticator bootstrap(MethodAuthenticator authenticator);
}
