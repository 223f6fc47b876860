package wt.ufid;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _OwningRepositoryLocalObject extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = OwningRepositoryLocalObject.class.getName();

	public static final String LOCAL_OBJECT_REFERENCE = "localObjectReference";

	ObjectReference localObjectReference;

	public ObjectReference getLocalObjectReference() {
		return localObjectReference;
	}

	public void setLocalObjectReference(ObjectReference localObjectReference) {
		this.localObjectReference = localObjectReference;
	}

	public Persistable getLocalObject() {
		return localObjectReference != null ? localObjectReference.getObject() : null;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -2638157409964183270L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(localObjectReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		localObjectReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(LOCAL_OBJECT_REFERENCE, localObjectReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		localObjectReference = (ObjectReference) input.readObject(LOCAL_OBJECT_REFERENCE, localObjectReference, ObjectReference.class, true);
	}
}
