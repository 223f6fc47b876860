package wt.team;

import wt.util.WTException;

public class RoleActorRoleMap extends _RoleActorRoleMap {

    static final long serialVersionUID = 1;

    public static RoleActorRoleMap newRoleActorRoleMap() throws WTException {
        RoleActorRoleMap instance = new RoleActorRoleMap();
        instance.initialize();
        return instance;
    }
}
