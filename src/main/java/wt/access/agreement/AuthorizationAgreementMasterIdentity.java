package wt.access.agreement;

import wt.fc.Identified;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AuthorizationAgreementMasterIdentity extends _AuthorizationAgreementMasterIdentity {

    static final long serialVersionUID = 1;

    public static AuthorizationAgreementMasterIdentity newAuthorizationAgreementMasterIdentity(AuthorizationAgreementMaster master)
            throws WTException {
        AuthorizationAgreementMasterIdentity identity = new AuthorizationAgreementMasterIdentity();
        identity.initialize(master);
        return identity;
    }

    protected void initialize(Identified obj) throws WTException {
        AuthorizationAgreementMaster master = (AuthorizationAgreementMaster) obj;
        try {
            setName(master.getName());
            setNumber(master.getNumber());
            setContainedIdentified(master);
            setContainerReference(master.getContainerReference());
            setNamespaceReference(master.getContainerReference());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public String getIdentity() {
        return getNumber() + " - " + getName();
    }

    protected void setToObject(Identified obj) throws WTException {
        AuthorizationAgreementMaster master = (AuthorizationAgreementMaster) obj;
        try {
            master.setName(getName());
            master.setNumber(getNumber());
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }
}
