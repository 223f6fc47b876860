package wt.eff;

import wt.fc.ForeignKeyLink;
import wt.util.WTPropertyVetoException;

public class ChangeRecordPendingEff extends ForeignKeyLink {

    static final long serialVersionUID = 1;

    public static final String EFF_ROLE = "eff";

    public static final String TARGET_ROLE = "target";

    public PendingEff getEff() {
        return (PendingEff) getRoleAObject();
    }

    public void setEff(PendingEff obj) throws WTPropertyVetoException {
        setRoleAObject(obj);
    }

    public wt.change2.ChangeRecordIfc getTarget() {
        return (wt.change2.ChangeRecordIfc) getRoleBObject();
    }

    public void setTarget(wt.change2.ChangeRecordIfc obj) throws WTPropertyVetoException {
        setRoleBObject(obj);
    }

    public String getConceptualClassname() {
        return ChangeRecordPendingEff.class.getName();
    }
}
