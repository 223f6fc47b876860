package wt.epm.attributes;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.iba.definition.AttributeDefinitionReference;
import wt.iba.value.IBAHolderReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

abstract public class _EPMParameterData extends wt.fc.WTObject implements java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = wt.epm.attributes.EPMParameterData.class.getName();

	public static final String THE_IBAHOLDER_REFERENCE = "theIBAHolderReference";
	public static final String DEFINITION_REFERENCE = "definitionReference";

	IBAHolderReference theIBAHolderReference;
	AttributeDefinitionReference definitionReference;

	public IBAHolderReference getIBAHolderReference() {
		return theIBAHolderReference;
	}

	public void setIBAHolderReference(IBAHolderReference theIBAHolderReference) throws WTPropertyVetoException {
		this.theIBAHolderReference = theIBAHolderReference;
	}

	public AttributeDefinitionReference getDefinitionReference() {
		return definitionReference;
	}

	public void setDefinitionReference(AttributeDefinitionReference definitionReference) throws WTPropertyVetoException {
		this.definitionReference = definitionReference;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3471858214935372718L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(definitionReference);
		output.writeObject(theIBAHolderReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		definitionReference = (AttributeDefinitionReference) input.readObject();
		theIBAHolderReference = (IBAHolderReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(DEFINITION_REFERENCE, definitionReference, AttributeDefinitionReference.class, true);
		output.writeObject(THE_IBAHOLDER_REFERENCE, theIBAHolderReference, IBAHolderReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		definitionReference = (AttributeDefinitionReference) input.readObject(DEFINITION_REFERENCE, definitionReference, AttributeDefinitionReference.class, true);
		theIBAHolderReference = (IBAHolderReference) input.readObject(THE_IBAHOLDER_REFERENCE, theIBAHolderReference, IBAHolderReference.class, true);
	}
}
