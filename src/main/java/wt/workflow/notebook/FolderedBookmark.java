package wt.workflow.notebook;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.folder.Folder;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FolderedBookmark extends WTObject implements WTContained, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = FolderedBookmark.class.getName();

	public static final String NAME = "name";
	public static final String URL = "url";
	public static final String FOLDER_REFERENCE = "folderReference";

	String name;
	String url;
	ObjectReference folderReference;
	WTContainerRef containerReference;

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) throws WTPropertyVetoException {
		this.url = url;
	}

	public Folder getFolder() {
		return folderReference != null ? (Folder) folderReference.getObject() : null;
	}

	public void setFolder(Folder folder) throws WTException {
		folderReference = folder == null ? null : ObjectReference.newObjectReference(folder);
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
		output.writeObject(url);
		output.writeObject(folderReference);
		output.writeObject(containerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + version);
		super.readExternal(input);
		name = (String) input.readObject();
		url = (String) input.readObject();
		folderReference = (ObjectReference) input.readObject();
		containerReference = (WTContainerRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(URL, url);
		output.writeObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		url = input.getString(URL);
		folderReference = (ObjectReference) input.readObject(FOLDER_REFERENCE, folderReference, ObjectReference.class, true);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}
}
