package wt.access.agreement;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ForeignKeyLink;

public abstract class AgreementItemLink extends ForeignKeyLink {

	static final long serialVersionUID = 1;

	public static final String AGREEMENT_ROLE = "agreement";
	public static final String AGREEMENT_ITEM_ROLE = "agreementItem";

	public AuthorizationAgreement getAgreement() {
		return (AuthorizationAgreement) getRoleAObject();
	}

	public AgreementItem getAgreementItem() {
		return (AgreementItem) getRoleBObject();
	}

	protected boolean readVersion(AgreementItemLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
		return super.readVersion(thisObject, input, version, passThrough, superDone);
	}
}
