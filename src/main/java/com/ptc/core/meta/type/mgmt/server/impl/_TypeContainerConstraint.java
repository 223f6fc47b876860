package com.ptc.core.meta.type.mgmt.server.impl;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _TypeContainerConstraint extends WTObject implements Externalizable
{
	static final long serialVersionUID = 1;

	static final String CLASSNAME = TypeContainerConstraint.class.getName();

	public static final String TYPE_DEFINITION_REFERENCE = "typeDefinitionReference";
	public static final String BINDING_RULE_CLASS_NAME = "bindingRuleClassName";
	public static final String ENFORCEMENT_RULE_CLASS_NAME = "enforcementRuleClassName";

	ObjectReference typeDefinitionReference;
	String bindingRuleClassName;
	String enforcementRuleClassName;

	public ObjectReference getTypeDefinitionReference()
	{
		return typeDefinitionReference;
	}

	public void setTypeDefinitionReference(ObjectReference typeDefinitionReference) throws WTPropertyVetoException
	{
		this.typeDefinitionReference = typeDefinitionReference;
	}

	public String getBindingRuleClassName()
	{
		return bindingRuleClassName;
	}

	public void setBindingRuleClassName(String bindingRuleClassName) throws WTPropertyVetoException
	{
		this.bindingRuleClassName = bindingRuleClassName;
	}

	public String getEnforcementRuleClassName()
	{
		return enforcementRuleClassName;
	}

	public void setEnforcementRuleClassName(String enforcementRuleClassName) throws WTPropertyVetoException
	{
		this.enforcementRuleClassName = enforcementRuleClassName;
	}

	@Override
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 4310867112453460813L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException
	{
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(typeDefinitionReference);
		output.writeObject(bindingRuleClassName);
		output.writeObject(enforcementRuleClassName);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		typeDefinitionReference = (ObjectReference) input.readObject();
		bindingRuleClassName = (String) input.readObject();
		enforcementRuleClassName = (String) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, ObjectReference.class, true);
		output.setString(BINDING_RULE_CLASS_NAME, bindingRuleClassName);
		output.setString(ENFORCEMENT_RULE_CLASS_NAME, enforcementRuleClassName);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		typeDefinitionReference = (ObjectReference) input.readObject(TYPE_DEFINITION_REFERENCE, typeDefinitionReference, ObjectReference.class, true);
		bindingRuleClassName = input.getString(BINDING_RULE_CLASS_NAME);
		enforcementRuleClassName = input.getString(ENFORCEMENT_RULE_CLASS_NAME);
	}
}
