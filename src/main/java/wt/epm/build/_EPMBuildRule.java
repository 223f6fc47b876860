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
import wt.epm.modelitems.ModelItemMaster;
import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionToVersionLink;

public abstract class _EPMBuildRule extends VersionToVersionLink implements BuildRule, Externalizable {
	static final long serialVersionUID = 1;
	static final String CLASSNAME = EPMBuildRule.class.getName();

	public static final String BUILD_SOURCE_ROLE = "buildSource";
	public static final String BUILD_TARGET_ROLE = "buildTarget";
	public static final String BUILD_TYPE = "buildType";
	public static final String UNIQUE_ID = "uniqueID";
	public static final String MODEL_ITEM_MASTER_REFERENCE = "modelItemMasterReference";
	static final String[] ATTRIBUTES = { "attributesOnTarget", "attributesOnLink", "attributesOnOccurrence", "attributesOnMaster" };

	int buildType;
	long uniqueID;
	ObjectReference modelItemMasterReference;
	int[] attributes = new int[ATTRIBUTES.length];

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

	public int getBuildType() {
		return buildType;
	}

	public void setBuildType(int buildType) throws WTPropertyVetoException {
		this.buildType = buildType;
	}

	public long getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(long uniqueID) throws WTPropertyVetoException {
		this.uniqueID = uniqueID;
	}

	public ObjectReference getModelItemMasterReference() {
		return modelItemMasterReference;
	}

	public void setModelItemMasterReference(ObjectReference modelItemMasterReference) throws WTPropertyVetoException {
		this.modelItemMasterReference = modelItemMasterReference;
	}

	public ModelItemMaster getModelItemMaster() {
		return (modelItemMasterReference == null) ? null : (ModelItemMaster) modelItemMasterReference.getObject();
	}

	public int getAttributes(int publishedOn) {
		return attributes[publishedOn - 1];
	}

	public void setAttributes(int publishedOn, int value) throws WTPropertyVetoException {
		attributes[publishedOn - 1] = value;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = -6151526911738416562L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeInt(buildType);
		output.writeLong(uniqueID);
		output.writeObject(modelItemMasterReference);
		for (int value : attributes)
			output.writeInt(value);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		buildType = input.readInt();
		uniqueID = input.readLong();
		modelItemMasterReference = (ObjectReference) input.readObject();
		for (int i = 0; i < attributes.length; i++)
			attributes[i] = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setInt(BUILD_TYPE, buildType);
		output.setLong(UNIQUE_ID, uniqueID);
		output.writeObject(MODEL_ITEM_MASTER_REFERENCE, modelItemMasterReference, ObjectReference.class, true);
		for (int i = 0; i < attributes.length; i++)
			output.setInt(ATTRIBUTES[i], attributes[i]);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		buildType = input.getInt(BUILD_TYPE);
		uniqueID = input.getLong(UNIQUE_ID);
		modelItemMasterReference = (ObjectReference) input.readObject(MODEL_ITEM_MASTER_REFERENCE, modelItemMasterReference, ObjectReference.class, true);
		for (int i = 0; i < attributes.length; i++)
			attributes[i] = input.getInt(ATTRIBUTES[i]);
	}
}
