package wt.access.agreement;

import wt.fc.IdentificationObject;
import wt.util.WTException;

public class AuthorizationAgreementMaster extends _AuthorizationAgreementMaster {

    static final long serialVersionUID = 1;

    public IdentificationObject getIdentificationObject() throws WTException {
        return AuthorizationAgreementMasterIdentity.newAuthorizationAgreementMasterIdentity(this);
    }
}
