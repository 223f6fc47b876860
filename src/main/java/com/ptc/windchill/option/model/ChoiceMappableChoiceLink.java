package com.ptc.windchill.option.model;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import com.ptc.windchill.annotations.metadata.Cardinality;
import com.ptc.windchill.annotations.metadata.GenAsBinaryLink;
import com.ptc.windchill.annotations.metadata.GeneratedRole;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.option.ChoiceMappable;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.ObjectToVersionLink;

@GenAsBinaryLink(superClass = ObjectToVersionLink.class
	,roleA = @GeneratedRole (name = "choiceMappable", type = ChoiceMappable.class, cardinality = Cardinality.ONE_TO_MANY )
	,roleB = @GeneratedRole (name = "choice", type = Choice.class, cardinality = Cardinality.ONE_TO_MANY, owner = false )
)
public class ChoiceMappableChoiceLink extends ObjectToVersionLink implements java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ChoiceMappableChoiceLink.class.getName();

	public static final String CHOICE_MAPPABLE_ROLE = "choiceMappable";
	public static final String CHOICE_ROLE = "choice";
	public static final String EXCLUDE = "exclude";
	public static final String INSTANCE_VALUE = "instanceValue";

	boolean exclude;
	String instanceValue;

	public static ChoiceMappableChoiceLink newChoiceMappableChoiceLink(ChoiceMappable choiceMappable, Choice choice) throws WTException {
		ChoiceMappableChoiceLink link = new ChoiceMappableChoiceLink();
		link.setRoleAObject(choiceMappable);
		link.setRoleBObject(choice);
		return link;
	}

	public ChoiceMappable getChoiceMappable() {
		return (ChoiceMappable) getRoleAObject();
	}

	public Choice getChoice() {
		return (Choice) getRoleBObject();
	}

	public boolean isExclude() {
		return exclude;
	}

	public void setExclude(boolean exclude) throws WTPropertyVetoException {
		this.exclude = exclude;
	}

	public String getInstanceValue() {
		return instanceValue;
	}

	public void setInstanceValue(String instanceValue) throws WTPropertyVetoException {
		this.instanceValue = instanceValue;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 2748263905547012231L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeBoolean(exclude);
		output.writeObject(instanceValue);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		exclude = input.readBoolean();
		instanceValue = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setBoolean(EXCLUDE, exclude);
		output.setString(INSTANCE_VALUE, instanceValue);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		exclude = input.getBoolean(EXCLUDE);
		instanceValue = input.getString(INSTANCE_VALUE);
	}
}
