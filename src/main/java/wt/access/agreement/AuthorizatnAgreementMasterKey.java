package wt.access.agreement;

public class AuthorizatnAgreementMasterKey extends _AuthorizatnAgreementMasterKey {

    static final long serialVersionUID = 1;
}
