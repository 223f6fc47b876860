package wt.access.agreement;

public class AgreementAuthorizedProxyLink extends _AgreementAuthorizedProxyLink {

	static final long serialVersionUID = 1;
}
