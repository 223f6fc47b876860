package wt.fedInfra.collaboration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.iba.value.AttributeContainer;
import wt.iba.value.IBAHolder;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.type.TypeDefinitionReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public abstract class _CollaborationInfo extends WTObject implements IBAHolder, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = CollaborationInfo.class.getName();

	public static final String LOCAL_OBJECT_REFERENCE = "localObjectReference";
	public static final String REPOSITORY_TYPE = "repositoryType";
	public static final String REPOSITORY_ID = "repositoryID";
	public static final String REMOTE_ID = "remoteID";
	public static final String LOCATION = "location";
	public static final String UPDATE_COUNT = "updateCount";
	public static final String REVISION_POSITION = "revisionPosition";
	public static final String REVISION_LABEL = "revisionLabel";
	public static final String ITERATION_POSITION = "iterationPosition";
	public static final String ITERATION_LABEL = "iterationLabel";
	public static final String LC_NAME = "lcName";
	public static final String LC_STATE = "lcState";
	public static final String EXPORTED_TIME = "exportedTime";
	public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";

	ObjectReference localObjectReference;
	RepositoryType repositoryType;
	String repositoryID;
	String remoteID;
	String location;
	int updateCount;
	int revisionPosition;
	String revisionLabel;
	int iterationPosition;
	String iterationLabel;
	String lcName;
	String lcState;
	Timestamp exportedTime;
	TypeDefinitionReference typeDefinitionReference;
	AttributeContainer theAttributeContainer;

	public ObjectReference getLocalObjectReference() {
		return localObjectReference;
	}

	public void setLocalObjectReference(ObjectReference localObjectReference) throws WTPropertyVetoException {
		this.localObjectReference = localObjectReference;
	}

	public Persistable getLocalObject() {
		return localObjectReference != null ? localObjectReference.getObject() : null;
	}

	public void setLocalObject(Persistable localObject) throws WTException, WTPropertyVetoException {
		setLocalObjectReference(localObject == null ? null : ObjectReference.newObjectReference(localObject));
	}

	public RepositoryType getRepositoryType() {
		return repositoryType;
	}

	public void setRepositoryType(RepositoryType repositoryType) throws WTPropertyVetoException {
		this.repositoryType = repositoryType;
	}

	public String getRepositoryID() {
		return repositoryID;
	}

	public void setRepositoryID(String repositoryID) throws WTPropertyVetoException {
		this.repositoryID = repositoryID;
	}

	public String getRemoteID() {
		return remoteID;
	}

	public void setRemoteID(String remoteID) throws WTPropertyVetoException {
		this.remoteID = remoteID;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) throws WTPropertyVetoException {
		this.location = location;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public void setUpdateCount(int updateCount) throws WTPropertyVetoException {
		this.updateCount = updateCount;
	}

	public int getRevisionPosition() {
		return revisionPosition;
	}

	public void setRevisionPosition(int revisionPosition) throws WTPropertyVetoException {
		this.revisionPosition = revisionPosition;
	}

	public String getRevisionLabel() {
		return revisionLabel;
	}

	public void setRevisionLabel(String revisionLabel) throws WTPropertyVetoException {
		this.revisionLabel = revisionLabel;
	}

	public int getIterationPosition() {
		return iterationPosition;
	}

	public void setIterationPosition(int iterationPosition) throws WTPropertyVetoException {
		this.iterationPosition = iterationPosition;
	}

	public String getIterationLabel() {
		return iterationLabel;
	}

	public void setIterationLabel(String iterationLabel) throws WTPropertyVetoException {
		this.iterationLabel = iterationLabel;
	}

	public String getLcName() {
		return lcName;
	}

	public void setLcName(String lcName) throws WTPropertyVetoException {
		this.lcName = lcName;
	}

	public String getLcState() {
		return lcState;
	}

	public void setLcState(String lcState) throws WTPropertyVetoException {
		this.lcState = lcState;
	}

	public Timestamp getExportedTime() {
		return exportedTime;
	}

	public void setExportedTime(Timestamp exportedTime) throws WTPropertyVetoException {
		this.exportedTime = exportedTime;
	}

	public TypeDefinitionReference getTypeDefinitionReference() {
		return typeDefinitionReference;
	}

	public void setTypeDefinitionReference(TypeDefinitionReference typeDefinitionReference) throws WTPropertyVetoException {
		this.typeDefinitionReference = typeDefinitionReference;
	}

	public AttributeContainer getAttributeContainer() {
		return theAttributeContainer;
	}

	public void setAttributeContainer(AttributeContainer theAttributeContainer) {
		this.theAttributeContainer = theAttributeContainer;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 7312960848502274118L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(localObjectReference);
		output.writeObject(repositoryType);
		output.writeObject(repositoryID);
		output.writeObject(remoteID);
		output.writeObject(location);
		output.writeInt(updateCount);
		output.writeInt(revisionPosition);
		output.writeObject(revisionLabel);
		output.writeInt(iterationPosition);
		output.writeObject(iterationLabel);
		output.writeObject(lcName);
		output.writeObject(lcState);
		output.writeObject(exportedTime);
		output.writeObject(typeDefinitionReference);
		output.writeObject(theAttributeContainer);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		localObjectReference = (ObjectReference) input.readObject();
		repositoryType = (RepositoryType) input.readObject();
		repositoryID = (String) input.readObject();
		remoteID = (String) input.readObject();
		location = (String) input.readObject();
		updateCount = input.readInt();
		revisionPosition = input.readInt();
		revisionLabel = (String) input.readObject();
		iterationPosition = input.readInt();
		iterationLabel = (String) input.readObject();
		lcName = (String) input.readObject();
		lcState = (String) input.readObject();
		exportedTime = (Timestamp) input.readObject();
		typeDefinitionReference = (TypeDefinitionReference) input.readObject();
		theAttributeContainer = (AttributeContainer) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(LOCAL_OBJECT_REFERENCE, localObjectReference, ObjectReference.class, true);
		output.setString(REPOSITORY_TYPE, repositoryType == null ? null : repositoryType.name());
		output.setString(REPOSITORY_ID, repositoryID);
		output.setString(REMOTE_ID, remoteID);
		output.setString(LOCATION, location);
		output.setInt(UPDATE_COUNT, updateCount);
		output.setInt(REVISION_POSITION, revisionPosition);
		output.setString(REVISION_LABEL, revisionLabel);
		output.setInt(ITERATION_POSITION, iterationPosition);
		output.setString(ITERATION_LABEL, iterationLabel);
		output.setString(LC_NAME, lcName);
		output.setString(LC_STATE, lcState);
		output.setTimestamp(EXPORTED_TIME, exportedTime);
		output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		localObjectReference = (ObjectReference) input.readObject(LOCAL_OBJECT_REFERENCE, localObjectReference, ObjectReference.class, true);
		String type = input.getString(REPOSITORY_TYPE);
		repositoryType = type == null ? null : RepositoryType.valueOf(type);
		repositoryID = input.getString(REPOSITORY_ID);
		remoteID = input.getString(REMOTE_ID);
		location = input.getString(LOCATION);
		updateCount = input.getInt(UPDATE_COUNT);
		revisionPosition = input.getInt(REVISION_POSITION);
		revisionLabel = input.getString(REVISION_LABEL);
		iterationPosition = input.getInt(ITERATION_POSITION);
		iterationLabel = input.getString(ITERATION_LABEL);
		lcName = input.getString(LC_NAME);
		lcState = input.getString(LC_STATE);
		exportedTime = input.getTimestamp(EXPORTED_TIME);
		typeDefinitionReference = (TypeDefinitionReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, TypeDefinitionReference.class, true);
	}
}
