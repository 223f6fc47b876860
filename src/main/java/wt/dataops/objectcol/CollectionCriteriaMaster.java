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

	String name;
	boolean enabled = true;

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

	public String getIdentity() {
		return name == null ? super.getIdentity() : name;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeBoolean(enabled);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		enabled = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setBoolean(ENABLED, enabled);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		enabled = input.getBoolean(ENABLED);
	}
}
