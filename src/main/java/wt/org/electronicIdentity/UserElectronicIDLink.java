package wt.org.electronicIdentity;

import wt.fc.ObjectToObjectLink;
import wt.org.WTUser;
import wt.util.WTPropertyVetoException;

public class UserElectronicIDLink extends ObjectToObjectLink {

    static final long serialVersionUID = 1;

    public static final String USER_ROLE = "user";
    public static final String SIGNATURE_ROLE = "signature";

    public WTUser getUser() {
        return (WTUser) getRoleAObject();
    }

    public void setUser(WTUser user) throws WTPropertyVetoException {
        setRoleAObject(user);
    }

    public ElectronicSignature getSignature() {
        return (ElectronicSignature) getRoleBObject();
    }

    public void setSignature(ElectronicSignature signature) throws WTPropertyVetoException {
        setRoleBObject(signature);
    }

    public String getConceptualClassname() {
        return UserElectronicIDLink.class.getName();
    }
}
