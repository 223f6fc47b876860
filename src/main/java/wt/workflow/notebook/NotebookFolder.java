package wt.workflow.notebook;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class NotebookFolder extends WTObject implements WTContained, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = NotebookFolder.class.getName();

	public static final String NAME = "name";
	public static final String PARENT_FOLDER_REFERENCE = "parentFolderReference";

	String name;
	ObjectReference parentFolderReference;
	WTContainerRef containerReference;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public NotebookFolder getParentFolder() {
		return parentFolderReference != null ? (NotebookFolder) parentFolderReference.getObject() : null;
	}

	public String getFolderPath() {
		StringBuilder path = new StringBuilder("/" + name);
		for (NotebookFolder parent = getParentFolder(); parent != null; parent = parent.getParentFolder()) {
			path.insert(0, "/" + parent.getName());
		}
		return path.toString();
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
		this.containerReference = containerReference;
	}

	public WTContainer getContainer() {
		return containerReference != null ? (WTContainer) containerReference.getObject() : null;
	}

	public String getContainerName() {
		return containerReference != null ? containerReference.getName() : null;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 1L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(parentFolderReference);
		output.writeObject(containerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + version);
		super.readExternal(input);
		name = (String) input.readObject();
		parentFolderReference = (ObjectReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(PARENT_FOLDER_REFERENCE, parentFolderReference, ObjectReference.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		parentFolderReference = (ObjectReference) input.readObject(PARENT_FOLDER_REFERENCE, parentFolderReference, ObjectReference.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}
}
