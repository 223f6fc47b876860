package com.ptc.core.meta.type.mgmt.server.impl.association;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

abstract public class _DefaultAssociationConstraintItem extends wt.fc.WTObject implements java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = DefaultAssociationConstraintItem.class.getName();

	public static final String LINK_PERSISTED_TYPE = "linkPersistedType";
	public static final String ROLE_APERSISTED_TYPE = "roleAPersistedType";
	public static final String ROLE_BPERSISTED_TYPE = "roleBPersistedType";

	String linkPersistedType;
	String roleAPersistedType;
	String roleBPersistedType;

	public String getLinkPersistedType() {
		return linkPersistedType;
	}

	public void setLinkPersistedType(String linkPersistedType) throws WTPropertyVetoException {
		this.linkPersistedType = linkPersistedType;
	}

	public String getRoleAPersistedType() {
		return roleAPersistedType;
	}

	public void setRoleAPersistedType(String roleAPersistedType) throws WTPropertyVetoException {
		this.roleAPersistedType = roleAPersistedType;
	}

	public String getRoleBPersistedType() {
		return roleBPersistedType;
	}

	public void setRoleBPersistedType(String roleBPersistedType) throws WTPropertyVetoException {
		this.roleBPersistedType = roleBPersistedType;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 4318605571207623904L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(linkPersistedType);
		output.writeObject(roleAPersistedType);
		output.writeObject(roleBPersistedType);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		linkPersistedType = (String) input.readObject();
		roleAPersistedType = (String) input.readObject();
		roleBPersistedType = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(LINK_PERSISTED_TYPE, linkPersistedType);
		output.setString(ROLE_APERSISTED_TYPE, roleAPersistedType);
		output.setString(ROLE_BPERSISTED_TYPE, roleBPersistedType);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		linkPersistedType = input.getString(LINK_PERSISTED_TYPE);
		roleAPersistedType = input.getString(ROLE_APERSISTED_TYPE);
		roleBPersistedType = input.getString(ROLE_BPERSISTED_TYPE);
	}
}
