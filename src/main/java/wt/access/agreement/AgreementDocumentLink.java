package wt.access.agreement;

import wt.doc.WTDocument;
import wt.fc.ForeignKeyLink;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AgreementDocumentLink extends ForeignKeyLink {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = AgreementDocumentLink.class.getName();

	public static final String DOCUMENT_ROLE = "document";
	public static final String AGREEMENT_ROLE = "agreement";

	public static AgreementDocumentLink newAgreementDocumentLink(AuthorizationAgreement agreement, WTDocument document) throws WTException {
		AgreementDocumentLink link = new AgreementDocumentLink();
		link.setRoleAObject(document);
		link.setRoleBObject(agreement);
		return link;
	}

	public WTDocument getDocument() {
		return (WTDocument) getRoleAObject();
	}

	public void setDocument(WTDocument document) throws WTPropertyVetoException {
		setRoleAObject(document);
	}

	public AuthorizationAgreement getAgreement() {
		return (AuthorizationAgreement) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}
}
