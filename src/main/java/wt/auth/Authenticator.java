package wt.auth;

import wt.method.MethodAuthenticator;

public interface Authenticator {

    String getUserName(Object authentication);

    Object setUserName(String name);

    MethodAuthenticator newMethodAuthenticator(String name);

    MethodAuthenticator newMethodAuthenticator(String name, String defaultName);

    void reauthenticateUser(Object authentication);
}
