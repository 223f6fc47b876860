package wt.method;

import java.io.Serializable;

public interface RemoteAccessProxy extends Serializable {

    String getRemoteInterfaceName();

    Object getInvocationTarget();
}
