package wt.epm.build;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.build.BuildRule;
import wt.build.BuildSource;
import wt.build.BuildTarget;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionToVersionLink;

public abstract class _EPMDerivedRepRule extends VersionToVersionLink implements BuildRule, Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = EPMDerivedRepRule.class.getName();

	public static final String BUILD_SOURCE_ROLE = "buildSource";
	public static final String BUILD_TARGET_ROLE = "buildTarget";
	public static final String UNIQUE_ID = "uniqueID";
	public static final String DIRECT = "direct";

	long uniqueID;
	boolean direct;

	public BuildSource getBuildSource() {
		return (BuildSource) getRoleAObject();
	}

	public BuildTarget getBuildTarget() {
		return (BuildTarget) getRoleBObject();
	}

	public void setBuildSource(BuildSource buildSource) throws WTPropertyVetoException {
		setRoleAObject(buildSource);
	}

	public void setBuildTarget(BuildTarget buildTarget) throws WTPropertyVetoException {
		setRoleBObject(buildTarget);
	}

	public long getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(long uniqueID) throws WTPropertyVetoException {
		this.uniqueID = uniqueID;
	}

	public boolean isDirect() {
		return direct;
	}

	public void setDirect(boolean direct) throws WTPropertyVetoException {
		this.direct = direct;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -4417203786412859330L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeLong(uniqueID);
		output.writeBoolean(direct);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		uniqueID = input.readLong();
		direct = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setLong(UNIQUE_ID, uniqueID);
		output.setBoolean(DIRECT, direct);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		uniqueID = input.getLong(UNIQUE_ID);
		direct = input.getBoolean(DIRECT);
	}
}
