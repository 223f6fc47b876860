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

public class RootMount extends ObjectToObjectLink {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = RootMount.class.getName();

	public static final String HOST_ROLE = "host";
	public static final String ROOT_FOLDER_ROLE = "rootFolder";
	public static final String PATH = "path";
	public static final String LOCAL = "local";
	public static final String LAST_STATUS_UPDATE_TIME = "lastStatusUpdateTime";

	String path;
	boolean local;
	Timestamp lastStatusUpdateTime;

	public String getPath() {
		return path;
	}

	public void setPath(String path) throws WTPropertyVetoException {
		this.path = path;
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

	public void setLastStatusUpdateTime(Timestamp lastStatusUpdateTime) throws WTPropertyVetoException {
		this.lastStatusUpdateTime = lastStatusUpdateTime;
	}

	public static RootMount newRootMount(FvHost host, RootFolder rootFolder) throws WTException {
		RootMount mount = new RootMount();
		mount.initialize(host, rootFolder);
		return mount;
	}

	public FvHost getHost() {
		return (FvHost) getRoleAObject();
	}

	public RootFolder getRootFolder() {
		return (RootFolder) getRoleBObject();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(path);
		output.writeBoolean(local);
		output.writeObject(lastStatusUpdateTime);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		path = (String) input.readObject();
		local = input.readBoolean();
		lastStatusUpdateTime = (Timestamp) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(PATH, path);
		output.setBoolean(LOCAL, local);
		output.setTimestamp(LAST_STATUS_UPDATE_TIME, lastStatusUpdateTime);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		path = input.getString(PATH);
		local = input.getBoolean(LOCAL);
		lastStatusUpdateTime = input.getTimestamp(LAST_STATUS_UPDATE_TIME);
	}
}
