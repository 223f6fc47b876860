package wt.team;

import wt.util.WTException;

public class RolePrincipalMap extends _RolePrincipalMap {

    static final long serialVersionUID = 1;

    public static RolePrincipalMap newRolePrincipalMap() throws WTException {
        RolePrincipalMap instance = new RolePrincipalMap();
        instance.initialize();
        return instance;
    }
}
