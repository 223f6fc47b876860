package wt.eff;

import wt.fc.ForeignKeyLink;
import wt.util.WTPropertyVetoException;

public class TargetEff extends ForeignKeyLink {

    static final long serialVersionUID = 1;

    public static final String EFF_ROLE = "eff";

    public static final String TARGET_ROLE = "target";

    public Eff getEff() {
        return (Eff) getRoleAObject();
    }

    public void setEff(Eff obj) throws WTPropertyVetoException {
        setRoleAObject(obj);
    }

    public EffManagedVersion getTarget() {
        return (EffManagedVersion) getRoleBObject();
    }

    public void setTarget(EffManagedVersion obj) throws WTPropertyVetoException {
        setRoleBObject(obj);
    }

    public String getConceptualClassname() {
        return TargetEff.class.getName();
    }
}
