package wt.team;

import wt.fc.ForeignKeyLink;
import wt.util.WTPropertyVetoException;

public class RolePrincipalLink extends ForeignKeyLink {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = RolePrincipalLink.class.getName();

    public static final String WTROLE_HOLDER2_ROLE = "theWTRoleHolder2";
    public static final String ROLE_PRINCIPAL_MAP_ROLE = "theRolePrincipalMap";

    public WTRoleHolder2 getWTRoleHolder2() {
        return (WTRoleHolder2) getRoleAObject();
    }

    protected void setWTRoleHolder2(WTRoleHolder2 roleHolder) throws WTPropertyVetoException {
        setRoleAObject(roleHolder);
    }

    public RolePrincipalMap getRolePrincipalMap() {
        return (RolePrincipalMap) getRoleBObject();
    }

    protected void setRolePrincipalMap(RolePrincipalMap map) throws WTPropertyVetoException {
        setRoleBObject(map);
    }

    @Override
    public String getConceptualClassname() {
        return CLASSNAME;
    }
}
