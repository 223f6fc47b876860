package wt.dataops.objectcol;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CollectionCriteriaMaster extends Master {

	static final long serialVersionUID = 1;

	public static final String NAME = "name";
	public static final String ENABLED = "enabled";
	public static final String USAGE_INFO = "usageInfo";

	String name;
	boolean enabled = true;
	UsageInfo usageInfo;

	public static CollectionCriteriaMaster newCollectionCriteriaMaster() throws WTException {
		return newCollectionCriteriaMaster(null);
	}

	public static CollectionCriteriaMaster newCollectionCriteriaMaster(String name) throws WTException {
		CollectionCriteriaMaster master = new CollectionCriteriaMaster();
		master.initialize();
		master.name = name;
		return master;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) throws WTPropertyVetoException {
		this.enabled = enabled;
	}

	public UsageInfo getUsageInfo() {
		return usageInfo;
	}

	public void setUsageInfo(UsageInfo usageInfo) throws WTPropertyVetoException {
		this.usageInfo = usageInfo;
	}

	public String getIdentity() {
		return name == null ? super.getIdentity() : name;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeBoolean(enabled);
		output.writeObject(usageInfo == null ? null : usageInfo.toString());
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		enabled = input.readBoolean();
		String usage = (String) input.readObject();
		usageInfo = usage == null ? null : UsageInfo.toUsageInfo(usage);
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setBoolean(ENABLED, enabled);
		output.setString(USAGE_INFO, usageInfo == null ? null : usageInfo.toString());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		enabled = input.getBoolean(ENABLED);
		String usage = input.getString(USAGE_INFO);
		usageInfo = usage == null ? null : UsageInfo.toUsageInfo(usage);
	}
}
