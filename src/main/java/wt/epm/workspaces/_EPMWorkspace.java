package wt.epm.workspaces;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMDocConfigSpec;
import wt.fc.ObjectReference;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipalReference;
import wt.part.WTPartConfigSpec;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

abstract public class _EPMWorkspace extends wt.fc.WTObject implements wt.inf.container.WTContained, java.io.Externalizable {
	
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
	static final String CLASSNAME = wt.epm.workspaces.EPMWorkspace.class.getName();

	public static final String NAME = "name";
	public static final String PRINCIPAL_REFERENCE = "principalReference";
	public static final String CHECKPOINT_REFERENCE = "checkpointReference";
	public static final String PART_CONFIG_SPEC = "partConfigSpec";
	public static final String DOC_CONFIG_SPEC = "docConfigSpec";
	public static final String FOLDER_REFERENCE = "folderReference";
	public static final String DOC_FOLDER_REFERENCE = "docFolderReference";
	public static final String PART_FOLDER_REFERENCE = "partFolderReference";
	public static final String PART_CENTRIC_PROCESSING = "partCentricProcessing";

	String name;
	WTPrincipalReference principalReference;
	WTContainerRef containerReference;
	ObjectReference checkpointReference;
	WTPartConfigSpec partConfigSpec;
	EPMDocConfigSpec docConfigSpec;
	ObjectReference folderReference;
	ObjectReference docFolderReference;
	ObjectReference partFolderReference;
	boolean partCentricProcessing;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public WTPrincipalReference getPrincipalReference() {
		return principalReference;
	}

	public void setPrincipalReference(WTPrincipalReference principalReference) throws WTPropertyVetoException {
		this.principalReference = principalReference;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public WTContainer getContainer() {
		return containerReference == null ? null : (WTContainer) containerReference.getObject();
	}

	public String getContainerName() {
		return containerReference == null ? null : containerReference.getName();
	}

	public EPMCheckpoint getCheckpoint() {
		return checkpointReference == null ? null : (EPMCheckpoint) checkpointReference.getObject();
	}

	public ObjectReference getCheckpointReference() {
		return checkpointReference;
	}

	public void setCheckpoint(EPMCheckpoint checkpoint) throws WTPropertyVetoException, WTException {
		setCheckpointReference(checkpoint == null ? null : ObjectReference.newObjectReference(checkpoint));
	}

	public void setCheckpointReference(ObjectReference checkpointReference) throws WTPropertyVetoException {
		this.checkpointReference = checkpointReference;
	}

	public WTPartConfigSpec getPartConfigSpec() {
		return partConfigSpec;
	}

	public void setPartConfigSpec(WTPartConfigSpec partConfigSpec) throws WTPropertyVetoException {
		this.partConfigSpec = partConfigSpec;
	}

	public EPMDocConfigSpec getDocConfigSpec() {
		return docConfigSpec;
	}

	public void setDocConfigSpec(EPMDocConfigSpec docConfigSpec) throws WTPropertyVetoException {
		this.docConfigSpec = docConfigSpec;
	}

	public wt.folder.Folder getFolder() {
		return (folderReference == null) ? null : (wt.folder.Folder) folderReference.getObject();
	}

	public ObjectReference getFolderReference() {
		return folderReference;
	}

	public void setFolderReference(ObjectReference folderReference) throws WTPropertyVetoException {
		this.folderReference = folderReference;
	}

	public void setFolder(wt.folder.Folder folder) throws WTPropertyVetoException, WTException {
		setFolderReference((folder == null) ? null : ObjectReference.newObjectReference(folder));
	}

	public wt.folder.Folder getDocFolder() {
		return (docFolderReference == null) ? null : (wt.folder.Folder) docFolderReference.getObject();
	}

	public ObjectReference getDocFolderReference() {
		return docFolderReference;
	}

	public wt.folder.Folder getPartFolder() {
		return (partFolderReference == null) ? null : (wt.folder.Folder) partFolderReference.getObject();
	}

	public ObjectReference getPartFolderReference() {
		return partFolderReference;
	}

	public boolean isPartCentricProcessing() {
		return partCentricProcessing;
	}

	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -4129931170283357291L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(checkpointReference);
		output.writeObject(containerReference);
		output.writeObject(docConfigSpec);
		output.writeObject(docFolderReference);
		output.writeObject(folderReference);
		output.writeObject(name);
		output.writeObject(partConfigSpec);
		output.writeObject(partFolderReference);
		output.writeBoolean(partCentricProcessing);
		output.writeObject(principalReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		checkpointReference = (ObjectReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
		docConfigSpec = (EPMDocConfigSpec) input.readObject();
		docFolderReference = (ObjectReference) input.readObject();
		folderReference = (ObjectReference) input.readObject();
		name = (String) input.readObject();
		partConfigSpec = (WTPartConfigSpec) input.readObject();
		partFolderReference = (ObjectReference) input.readObject();
		partCentricProcessing = input.readBoolean();
		principalReference = (WTPrincipalReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(CHECKPOINT_REFERENCE, checkpointReference, ObjectReference.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		output.setSmallObject(DOC_CONFIG_SPEC, docConfigSpec);
		output.writeObject(DOC_FOLDER_REFERENCE, docFolderReference, ObjectReference.class, true);
		output.writeObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		output.setString(NAME, name);
		output.setSmallObject(PART_CONFIG_SPEC, partConfigSpec);
		output.writeObject(PART_FOLDER_REFERENCE, partFolderReference, ObjectReference.class, true);
		output.setBoolean(PART_CENTRIC_PROCESSING, partCentricProcessing);
		output.writeObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		checkpointReference = (ObjectReference) input.readObject(CHECKPOINT_REFERENCE, checkpointReference, ObjectReference.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
		docConfigSpec = (EPMDocConfigSpec) input.getSmallObject(DOC_CONFIG_SPEC);
		docFolderReference = (ObjectReference) input.readObject(DOC_FOLDER_REFERENCE, docFolderReference, ObjectReference.class, true);
		folderReference = (ObjectReference) input.readObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		name = input.getString(NAME);
		partConfigSpec = (WTPartConfigSpec) input.getSmallObject(PART_CONFIG_SPEC);
		partFolderReference = (ObjectReference) input.readObject(PART_FOLDER_REFERENCE, partFolderReference, ObjectReference.class, true);
		partCentricProcessing = input.getBoolean(PART_CENTRIC_PROCESSING);
		principalReference = (WTPrincipalReference) input.readObject(PRINCIPAL_REFERENCE, principalReference, WTPrincipalReference.class, true);
	}
}
