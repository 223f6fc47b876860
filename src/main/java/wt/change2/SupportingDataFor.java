package wt.change2;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class SupportingDataFor extends ObjectToObjectLink implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = SupportingDataFor.class.getName();

	public static final String AFFECTED_DATA_REFERENCE = "affectedDataReference";

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	ObjectReference affectedDataReference;

	public static SupportingDataFor newSupportingDataFor(SupportingMaterial roleA, VersionableChangeItem roleB) throws WTException {
		SupportingDataFor instance = new SupportingDataFor();
		instance.initialize(roleA, roleB);
		return instance;
	}

	public ObjectReference getAffectedDataReference() {
		return affectedDataReference;
	}

	public void setAffectedDataReference(ObjectReference affectedDataReference) throws WTPropertyVetoException {
		this.affectedDataReference = affectedDataReference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(affectedDataReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		affectedDataReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(AFFECTED_DATA_REFERENCE, affectedDataReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		affectedDataReference = (ObjectReference) input.readObject(AFFECTED_DATA_REFERENCE, affectedDataReference, ObjectReference.class, true);
	}
}
