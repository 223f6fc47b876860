package wt.epm.structure;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMFamilyTable;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _EPMContainedIn extends ObjectToObjectLink implements java.io.Externalizable {
	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.epm.structure.structureResource";
	static final String CLASSNAME = EPMContainedIn.class.getName();

	public static final String CONTAINS_ROLE = "contains";
	public static final String CONTAINED_IN_ROLE = "containedIn";
	public static final String IDENTIFIER = "identifier";
	public static final String OBJECT_TYPE = "objectType";
	public static final String VERIFY_STATUS = "verifyStatus";
	public static final String LOCKED = "locked";

	String identifier;
	EPMContainedObjectType objectType;
	int verifyStatus;
	boolean locked;

	public EPMDocument getContains() {
		return (EPMDocument) getRoleAObject();
	}

	public void setContains(EPMDocument contains) throws WTPropertyVetoException {
		setRoleAObject(contains);
	}

	public EPMFamilyTable getContainedIn() {
		return (EPMFamilyTable) getRoleBObject();
	}

	public void setContainedIn(EPMFamilyTable containedIn) throws WTPropertyVetoException {
		setRoleBObject(containedIn);
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) throws WTPropertyVetoException {
		this.identifier = identifier;
	}

	public EPMContainedObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType(EPMContainedObjectType objectType) throws WTPropertyVetoException {
		this.objectType = objectType;
	}

	public int getVerifyStatus() {
		return verifyStatus;
	}

	public void setVerifyStatus(int verifyStatus) throws WTPropertyVetoException {
		this.verifyStatus = verifyStatus;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) throws WTPropertyVetoException {
		this.locked = locked;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 6224709718425046273L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(identifier);
		output.writeBoolean(locked);
		output.writeObject(objectType == null ? null : objectType.getStringValue());
		output.writeInt(verifyStatus);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		identifier = (String) input.readObject();
		locked = input.readBoolean();
		String rawObjectType = (String) input.readObject();
		objectType = (EPMContainedObjectType) EnumeratedTypeUtil.toEnumeratedType(rawObjectType);
		verifyStatus = input.readInt();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(IDENTIFIER, identifier);
		output.setBoolean(LOCKED, locked);
		output.setString(OBJECT_TYPE, objectType == null ? null : objectType.toString());
		output.setInt(VERIFY_STATUS, verifyStatus);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		identifier = input.getString(IDENTIFIER);
		locked = input.getBoolean(LOCKED);
		String rawObjectType = input.getString(OBJECT_TYPE);
		if (rawObjectType != null) {
			objectType = EPMContainedObjectType.toEPMContainedObjectType(rawObjectType);
		}
		verifyStatus = input.getInt(VERIFY_STATUS);
	}
}
