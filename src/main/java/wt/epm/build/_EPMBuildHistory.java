package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.build.BuildHistory;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMBuildHistory extends ObjectToObjectLink implements BuildHistory, Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = EPMBuildHistory.class.getName();

	public static final String BUILT_BY_ROLE = "builtBy";
	public static final String BUILT_ROLE = "built";
	public static final String BUILD_RULE_ID = "buildRuleID";
	public static final String BUILD_TYPE = "buildType";
	public static final String STATUS = "status";

	long buildRuleID;
	int buildType;
	int status;

	public BuildSource getBuiltBy() {
		return (BuildSource) getRoleAObject();
	}

	public void setBuiltBy(BuildSource builtBy) throws WTPropertyVetoException {
		setRoleAObject(builtBy);
	}

	public BuildTarget getBuilt() {
		return (BuildTarget) getRoleBObject();
	}

	public long getBuildRuleID() {
		return buildRuleID;
	}

	public void setBuildRuleID(long buildRuleID) throws WTPropertyVetoException {
		this.buildRuleID = buildRuleID;
	}

	public int getBuildType() {
		return buildType;
	}

	public void setBuildType(int buildType) throws WTPropertyVetoException {
		this.buildType = buildType;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) throws WTPropertyVetoException {
		this.status = status;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2810644279371058806L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeLong(buildRuleID);
		output.writeInt(buildType);
		output.writeInt(status);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		buildRuleID = input.readLong();
		buildType = input.readInt();
		status = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLong(BUILD_RULE_ID, buildRuleID);
		output.setInt(BUILD_TYPE, buildType);
		output.setInt(STATUS, status);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		buildRuleID = input.getLong(BUILD_RULE_ID);
		buildType = input.getInt(BUILD_TYPE);
		status = input.getInt(STATUS);
	}
}
