package wt.csm.constraint;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.iba.constraint.AttributeConstraint;
import wt.iba.constraint.ValueConstraint;
import wt.iba.value.IBAHolderReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CSMContainerConstraint extends WTObject implements AttributeConstraint {

	static final long serialVersionUID = 1;

	public static final String VALUE_CONSTRAINT = "valueConstraint";
	public static final String IBAHOLDER_REFERENCE = "theIBAHolderReference";

	ValueConstraint valueConstraint;
	IBAHolderReference theIBAHolderReference;

	public static CSMContainerConstraint newCSMContainerConstraint() throws WTException {
		CSMContainerConstraint instance = new CSMContainerConstraint();
		instance.initialize();
		return instance;
	}

	public ValueConstraint getValueConstraint() {
		return valueConstraint;
	}

	public void setValueConstraint(ValueConstraint valueConstraint) throws WTPropertyVetoException {
		this.valueConstraint = valueConstraint;
	}

	public IBAHolderReference getIBAHolderReference() {
		return theIBAHolderReference;
	}

	public void setIBAHolderReference(IBAHolderReference holderReference) throws WTPropertyVetoException {
		theIBAHolderReference = holderReference;
	}

	public String getLocalizedDisplayString() {
		return valueConstraint == null ? null : valueConstraint.getLocalizedDisplayString();
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(valueConstraint);
		output.writeObject(theIBAHolderReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		valueConstraint = (ValueConstraint) input.readObject();
		theIBAHolderReference = (IBAHolderReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setSmallObject(VALUE_CONSTRAINT, (Serializable) valueConstraint);
		output.writeObject(IBAHOLDER_REFERENCE, theIBAHolderReference, IBAHolderReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		valueConstraint = (ValueConstraint) input.getSmallObject(VALUE_CONSTRAINT);
		theIBAHolderReference = (IBAHolderReference) input.readObject(IBAHOLDER_REFERENCE, theIBAHolderReference, IBAHolderReference.class, true);
	}
}
