package wt.access.agreement;

import wt.fc.ObjectToObjectLink;
import wt.org.WTPrincipal;
import wt.util.WTException;

public class AgreementPrincipalLink extends ObjectToObjectLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = AgreementPrincipalLink.class.getName();

	public static final String AGREEMENT_ROLE = "agreement";
	public static final String PRINCIPAL_ROLE = "principal";

	public static AgreementPrincipalLink newAgreementPrincipalLink(AuthorizationAgreement agreement, WTPrincipal principal) throws WTException {
		AgreementPrincipalLink link = new AgreementPrincipalLink();
		link.setRoleAObject(agreement);
		link.setRoleBObject(principal);
		return link;
	}

	public AuthorizationAgreement getAgreement() {
		return (AuthorizationAgreement) getRoleAObject();
	}

	public WTPrincipal getPrincipal() {
		return (WTPrincipal) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
