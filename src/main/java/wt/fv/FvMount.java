package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectToObjectLink;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class FvMount extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = FvMount.class.getName();

	public static final String FOLDER_ROLE = "folder";
	public static final String HOST_ROLE = "host";
	public static final String PATH = "path";
	public static final String STATUS = "status";
	public static final String LOCAL = "local";
	public static final String LAST_STATUS_UPDATE_TIME = "lastStatusUpdateTime";

	String path;
	FvMountStatus status = FvMountStatus.getFvMountStatusDefault();
	boolean local;
	Timestamp lastStatusUpdateTime;

	public String getPath() {
		return path;
	}

	public void setPath(String path) throws WTPropertyVetoException {
		this.path = path;
	}

	public FvMountStatus getStatus() {
		return status;
	}

	public void setStatus(FvMountStatus status) {
		this.status = status;
	}

	public boolean isLocal() {
		return local;
	}

	public void setLocal(boolean local) throws WTPropertyVetoException {
		this.local = local;
	}

	public Timestamp getLastStatusUpdateTime() {
		return lastStatusUpdateTime;
	}

	public void setLastStatusUpdateTime(Timestamp lastStatusUpdateTime) {
		this.lastStatusUpdateTime = lastStatusUpdateTime;
	}

	public static FvMount newFvMount(FileFolder folder, FvHost host) throws WTException {
		FvMount mount = new FvMount();
		mount.initialize(folder, host);
		return mount;
	}

	public FileFolder getFolder() {
		return (FileFolder) getRoleAObject();
	}

	public void setFolder(FileFolder folder) throws WTPropertyVetoException {
		setRoleAObject(folder);
	}

	public FvHost getHost() {
		return (FvHost) getRoleBObject();
	}

	public void setHost(FvHost host) throws WTPropertyVetoException {
		setRoleBObject(host);
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(path);
		output.writeObject(status);
		output.writeBoolean(local);
		output.writeObject(lastStatusUpdateTime);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		path = (String) input.readObject();
		status = (FvMountStatus) input.readObject();
		local = input.readBoolean();
		lastStatusUpdateTime = (Timestamp) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(PATH, path);
		output.setString(STATUS, status == null ? null : status.toString());
		output.setBoolean(LOCAL, local);
		output.setTimestamp(LAST_STATUS_UPDATE_TIME, lastStatusUpdateTime);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		path = input.getString(PATH);
		String statusValue = input.getString(STATUS);
		status = statusValue == null ? null : FvMountStatus.toFvMountStatus(statusValue);
		local = input.getBoolean(LOCAL);
		lastStatusUpdateTime = input.getTimestamp(LAST_STATUS_UPDATE_TIME);
	}
}
