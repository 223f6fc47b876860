package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.build.BuildHistory;
import wt.build.BuildSource;
import wt.epm.EPMDocument;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMDerivedRepHistory extends ObjectToObjectLink implements BuildHistory, Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = EPMDerivedRepHistory.class.getName();

	public static final String BUILT_BY_ROLE = "builtBy";
	public static final String BUILT_ROLE = "built";
	public static final String BUILD_RULE_ID = "buildRuleID";
	public static final String DIRECT = "direct";
	public static final String AS_STORED_NAME = "asStoredName";

	long buildRuleID;
	boolean direct;
	String asStoredName;

	public BuildSource getBuiltBy() {
		return (BuildSource) getRoleAObject();
	}

	public void setBuiltBy(BuildSource builtBy) throws WTPropertyVetoException {
		setRoleAObject(builtBy);
	}

	public EPMDocument getBuilt() {
		return (EPMDocument) getRoleBObject();
	}

	public long getBuildRuleID() {
		return buildRuleID;
	}

	public void setBuildRuleID(long buildRuleID) throws WTPropertyVetoException {
		this.buildRuleID = buildRuleID;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) throws WTPropertyVetoException {
		this.direct = direct;
	}

	public String getAsStoredName() {
		return asStoredName;
	}

	public void setAsStoredName(String asStoredName) throws WTPropertyVetoException {
		this.asStoredName = asStoredName;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 7725153030147617019L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeLong(buildRuleID);
		output.writeBoolean(direct);
		output.writeObject(asStoredName);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		buildRuleID = input.readLong();
		direct = input.readBoolean();
		asStoredName = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLong(BUILD_RULE_ID, buildRuleID);
		output.setBoolean(DIRECT, direct);
		output.setString(AS_STORED_NAME, asStoredName);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		buildRuleID = input.getLong(BUILD_RULE_ID);
		direct = input.getBoolean(DIRECT);
		asStoredName = input.getString(AS_STORED_NAME);
	}
}
