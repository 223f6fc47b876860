package wt.lifecycle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class Criterion extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = Criterion.class.getName();

	public static final String ASSERTION = "assertion";
	public static final String SATISFIED = "satisfied";

	String assertion;
	boolean satisfied;

	public static Criterion newCriterion() throws WTException {
		Criterion instance = new Criterion();
		instance.initialize();
		return instance;
	}

	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) throws WTPropertyVetoException {
		this.assertion = assertion;
	}

	public boolean isSatisfied() {
		return satisfied;
	}

	public void setSatisfied(boolean satisfied) throws WTPropertyVetoException {
		this.satisfied = satisfied;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(assertion);
		output.writeBoolean(satisfied);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		assertion = (String) input.readObject();
		satisfied = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(ASSERTION, assertion);
		output.setBoolean(SATISFIED, satisfied);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		assertion = input.getString(ASSERTION);
		satisfied = input.getBoolean(SATISFIED);
	}
}
