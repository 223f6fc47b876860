package wt.access.agreement;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class AgreementItem extends WTObject {

	static final long serialVersionUID = 1;

	public static final String AGREEMENT_REFERENCE = "agreementReference";

	ObjectReference agreementReference;

	public ObjectReference getAgreementReference() {
		return agreementReference;
	}

	public void setAgreementReference(ObjectReference agreementReference) throws WTPropertyVetoException {
		this.agreementReference = agreementReference;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(agreementReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		agreementReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(AGREEMENT_REFERENCE, agreementReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		agreementReference = (ObjectReference) input.readObject(AGREEMENT_REFERENCE, agreementReference, ObjectReference.class, true);
	}
}
