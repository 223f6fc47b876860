package wt.method;

import java.io.Serializable;

public interface MethodAuthenticator extends Serializable {

    MethodArgs newMethodArgs();

    MethodArgs endorse(MethodArgs args);

    boolean failure(MethodArgs args, AuthenticationException e);

    boolean init();

    void setServer(RemoteMethodServer server);

    RemoteMethodServer getServer();
}
