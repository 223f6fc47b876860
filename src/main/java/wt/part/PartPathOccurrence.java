package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.occurrence.PathOccurrence;
import wt.occurrence.UsesOccurrenceForeignKey;
import wt.occurrence.UsesOccurrenceReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class PartPathOccurrence extends WTObject implements PathOccurrence, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = PartPathOccurrence.class.getName();

	public static final String SUB_PATH_REFERENCE = "subPathReference";
	public static final String USES_REFERENCE_CLASSNAME = "usesReference.key.classname";
	public static final String USES_REFERENCE_USES_ID = "usesReference.key.usesId";
	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	ObjectReference subPathReference;
	UsesOccurrenceReference usesReference;

	public ObjectReference getSubPathReference() {
		return subPathReference;
	}

	public WTReference getUsesReference() {
		return usesReference;
	}

	public void setUsesReference(UsesOccurrenceReference usesReference) throws WTPropertyVetoException {
		this.usesReference = usesReference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(subPathReference);
		output.writeObject(usesReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		subPathReference = (ObjectReference) input.readObject();
		usesReference = (UsesOccurrenceReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(SUB_PATH_REFERENCE, subPathReference, ObjectReference.class, true);
		UsesOccurrenceForeignKey key = (usesReference == null) ? null : (UsesOccurrenceForeignKey) usesReference.getKey();
		output.setString(USES_REFERENCE_CLASSNAME, (key == null) ? null : key.getClassname());
		output.setLong(USES_REFERENCE_USES_ID, (key == null) ? 0 : key.getUsesId());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		subPathReference = (ObjectReference) input.readObject(SUB_PATH_REFERENCE, subPathReference, ObjectReference.class, true);
		String classname = input.getString(USES_REFERENCE_CLASSNAME);
		long usesId = input.getLong(USES_REFERENCE_USES_ID);
		try {
			usesReference = (classname == null) ? null
					: UsesOccurrenceReference.newUsesOccurrenceReference(UsesOccurrenceForeignKey.newUsesOccurrenceForeignKey(classname, usesId));
		} catch (WTException e) {
			throw new DatastoreException(e);
		}
	}
}
