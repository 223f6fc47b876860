package wt.replication.unit;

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

public class WTUnitMaster extends Master {

	static final long serialVersionUID = 1;

	public static final String NUMBER = "number";
	public static final String NAME = "name";

	String number;
	String name;

	public static WTUnitMaster newWTUnitMaster() throws WTException {
		WTUnitMaster master = new WTUnitMaster();
		master.initialize();
		return master;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) throws WTPropertyVetoException {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getIdentity() {
		return number == null ? super.getIdentity() : number + " - " + name;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(number);
		output.writeObject(name);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		number = (String) input.readObject();
		name = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NUMBER, number);
		output.setString(NAME, name);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		number = input.getString(NUMBER);
		name = input.getString(NAME);
	}
}
