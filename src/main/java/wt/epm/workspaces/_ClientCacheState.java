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

abstract public class _ClientCacheState extends wt.fc.WTObject implements java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = wt.epm.workspaces.ClientCacheState.class.getName();

	public static final String WORKSPACE_REFERENCE = "workspaceReference";
	public static final String CACHE_NAME = "cacheName";
	public static final String DOCUMENT_REFERENCE = "documentReference";
	public static final String STATE = "state";

	ObjectReference workspaceReference;
	String cacheName;
	ObjectReference documentReference;
	String state;

	public ObjectReference getDocumentReference() {
		return documentReference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -2650114785013960121L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(workspaceReference);
		output.writeObject(cacheName);
		output.writeObject(documentReference);
		output.writeObject(state);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		workspaceReference = (ObjectReference) input.readObject();
		cacheName = (String) input.readObject();
		documentReference = (ObjectReference) input.readObject();
		state = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(WORKSPACE_REFERENCE, workspaceReference, ObjectReference.class, true);
		output.setString(CACHE_NAME, cacheName);
		output.writeObject(DOCUMENT_REFERENCE, documentReference, ObjectReference.class, true);
		output.setString(STATE, state);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		workspaceReference = (ObjectReference) input.readObject(WORKSPACE_REFERENCE, workspaceReference, ObjectReference.class, true);
		cacheName = input.getString(CACHE_NAME);
		documentReference = (ObjectReference) input.readObject(DOCUMENT_REFERENCE, documentReference, ObjectReference.class, true);
		state = input.getString(STATE);
	}
}
