package wt.epm.workspaces;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

abstract public class _EPMUpdateCounter extends wt.fc.WTObject implements java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = wt.epm.workspaces.EPMUpdateCounter.class.getName();

	public static final String TRACKABLE_REFERENCE = "trackableReference";
	public static final String COUNTER = "counter";

	ObjectReference trackableReference;
	int counter;

	public ObjectReference getTrackableReference() {
		return trackableReference;
	}

	public void setTrackableReference(ObjectReference trackableReference) throws WTPropertyVetoException {
		this.trackableReference = trackableReference;
	}

	public int getCounter() {
		return counter;
	}

	public void setCounter(int counter) throws WTPropertyVetoException {
		this.counter = counter;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 8127305520376481829L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeInt(counter);
		output.writeObject(trackableReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		counter = input.readInt();
		trackableReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setInt(COUNTER, counter);
		output.writeObject(TRACKABLE_REFERENCE, trackableReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		counter = input.getInt(COUNTER);
		trackableReference = (ObjectReference) input.readObject(TRACKABLE_REFERENCE, trackableReference, ObjectReference.class, true);
	}
}
