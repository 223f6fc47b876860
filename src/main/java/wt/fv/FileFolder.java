package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FileFolder extends FvFolder {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = FileFolder.class.getName();

	public static final String CAPACITY = "capacity";
	public static final String THRESHOLD = "threshold";
	public static final String ROOT_FOLDER_REFERENCE = "rootFolderReference";

	long capacity;
	long threshold;
	ObjectReference rootFolderReference;

	public static FileFolder newFileFolder() throws WTException {
		FileFolder instance = new FileFolder();
		instance.initialize();
		return instance;
	}

	public long getCapacity() {
		return capacity;
	}

	public void setCapacity(long capacity) throws WTPropertyVetoException {
		this.capacity = capacity;
	}

	public long getThreshold() {
		return threshold;
	}

	public void setThreshold(long threshold) throws WTPropertyVetoException {
		this.threshold = threshold;
	}

	public ObjectReference getRootFolderReference() {
		return rootFolderReference;
	}

	public void setRootFolderReference(ObjectReference rootFolderReference) throws WTPropertyVetoException {
		this.rootFolderReference = rootFolderReference;
	}

	public RootFolder getRootFolder() {
		return rootFolderReference == null ? null : (RootFolder) rootFolderReference.getObject();
	}

	public void setRootFolder(RootFolder rootFolder) throws WTPropertyVetoException {
		ObjectReference ref = null;
		if (rootFolder != null) {
			ref = new ObjectReference();
			ref.setObject(rootFolder);
		}
		setRootFolderReference(ref);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeLong(capacity);
		output.writeLong(threshold);
		output.writeObject(rootFolderReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		capacity = input.readLong();
		threshold = input.readLong();
		rootFolderReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLong(CAPACITY, capacity);
		output.setLong(THRESHOLD, threshold);
		output.writeObject(ROOT_FOLDER_REFERENCE, rootFolderReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		capacity = input.getLong(CAPACITY);
		threshold = input.getLong(THRESHOLD);
		rootFolderReference = (ObjectReference) input.readObject(ROOT_FOLDER_REFERENCE, rootFolderReference, ObjectReference.class, true);
	}
}
