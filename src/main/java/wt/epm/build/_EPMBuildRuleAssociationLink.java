package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.build.BuildSource;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.part.WTPart;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMBuildRuleAssociationLink extends ObjectToObjectLink implements Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = EPMBuildRuleAssociationLink.class.getName();

	public static final String BUILD_SOURCE_ROLE = "buildSource";
	public static final String BUILD_TARGET_ROLE = "buildTarget";
	public static final String BUILD_RULE_ID = "buildRuleID";
	public static final String BUILD_TYPE = "buildType";

	long buildRuleID;
	int buildType;

	public BuildSource getBuildSource() {
		return (BuildSource) getRoleAObject();
	}

	public WTPart getBuildTarget() {
		return (WTPart) getRoleBObject();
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

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 4417023858142390417L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeLong(buildRuleID);
		output.writeInt(buildType);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		buildRuleID = input.readLong();
		buildType = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLong(BUILD_RULE_ID, buildRuleID);
		output.setInt(BUILD_TYPE, buildType);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		buildRuleID = input.getLong(BUILD_RULE_ID);
		buildType = input.getInt(BUILD_TYPE);
	}
}
