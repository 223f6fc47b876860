package com.ptc.core.meta.type.mgmt.server.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import com.ptc.core.meta.type.mgmt.server.TypeDefinition;

import wt.enterprise.RevisionControlled;
import wt.fc.ObjectReference;
import wt.iba.value.AttributeContainer;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTTypeDefinition extends RevisionControlled implements TypeDefinition
{
	static final long serialVersionUID = 1;

	ObjectReference parentReference;
	String icon;
	String descriptionKey;
	boolean instantiable;
	boolean userAttributeable;
	String logicalIdentifier;
	boolean deleted;
	AttributeContainer theAttributeContainer;

	public static WTTypeDefinition newWTTypeDefinition(String name, String intHid) throws WTException
	{
		WTTypeDefinition typeDefinition = new WTTypeDefinition();
		typeDefinition.initialize(name, intHid);
		return typeDefinition;
	}

	protected void initialize(String name, String intHid) throws WTException
	{
		try {
			setMaster(WTTypeDefinitionMaster.newWTTypeDefinitionMaster(name, intHid));
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private WTTypeDefinitionMaster typeMaster()
	{
		return (WTTypeDefinitionMaster) getMaster();
	}

	public String getName()
	{
		WTTypeDefinitionMaster master = typeMaster();
		return master == null ? null : master.getName();
	}

	public TypeDefinition getParent()
	{
		return parentReference == null ? null : (TypeDefinition) parentReference.getObject();
	}

	public ObjectReference getParentReference()
	{
		return parentReference;
	}

	public void setParentReference(ObjectReference parentReference) throws WTPropertyVetoException
	{
		this.parentReference = parentReference;
	}

	public void setParent(TypeDefinition parent) throws WTPropertyVetoException
	{
		try {
			parentReference = parent == null ? null : ObjectReference.newObjectReference(parent);
		}
		catch (WTException e) {
			throw new WTPropertyVetoException(e, e.getLocalizedMessage(),
					new java.beans.PropertyChangeEvent(this, PARENT_REFERENCE, getParent(), parent));
		}
	}

	public String getIcon()
	{
		return icon;
	}

	public void setIcon(String icon) throws WTPropertyVetoException
	{
		this.icon = icon;
	}

	public String getDisplayNameKey()
	{
		WTTypeDefinitionMaster master = typeMaster();
		return master == null ? null : master.getDisplayNameKey();
	}

	public void setDisplayNameKey(String key) throws WTPropertyVetoException
	{
		typeMaster().setDisplayNameKey(key);
	}

	public String getHierarchyDisplayNameKey()
	{
		WTTypeDefinitionMaster master = typeMaster();
		return master == null ? null : master.getHierarchyDisplayNameKey();
	}

	public void setHierarchyDisplayNameKey(String key) throws WTPropertyVetoException
	{
		typeMaster().setHierarchyDisplayNameKey(key);
	}

	public String getDescriptionKey()
	{
		return descriptionKey;
	}

	public void setDescriptionKey(String key) throws WTPropertyVetoException
	{
		this.descriptionKey = key;
	}

	public boolean isInstantiable()
	{
		return instantiable;
	}

	public void setInstantiable(boolean instantiable) throws WTPropertyVetoException
	{
		this.instantiable = instantiable;
	}

	public boolean isUserAttributeable()
	{
		return userAttributeable;
	}

	public void setUserAttributeable(boolean userAttributeable) throws WTPropertyVetoException
	{
		this.userAttributeable = userAttributeable;
	}

	public String getLogicalIdentifier()
	{
		return logicalIdentifier;
	}

	public void setLogicalIdentifier(String logicalIdentifier) throws WTPropertyVetoException
	{
		this.logicalIdentifier = logicalIdentifier;
	}

	public boolean isDeleted()
	{
		return deleted;
	}

	public void setDeleted(boolean deleted) throws WTPropertyVetoException
	{
		this.deleted = deleted;
	}

	public AttributeContainer getAttributeContainer()
	{
		return theAttributeContainer;
	}

	public void setAttributeContainer(AttributeContainer attributeContainer)
	{
		this.theAttributeContainer = attributeContainer;
	}

	public String getIdentity()
	{
		String name = getName();
		return name == null ? super.getIdentity() : name;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(parentReference);
		output.writeObject(icon);
		output.writeObject(descriptionKey);
		output.writeBoolean(instantiable);
		output.writeBoolean(userAttributeable);
		output.writeObject(logicalIdentifier);
		output.writeBoolean(deleted);
		output.writeObject(theAttributeContainer);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		parentReference = (ObjectReference) input.readObject();
		icon = (String) input.readObject();
		descriptionKey = (String) input.readObject();
		instantiable = input.readBoolean();
		userAttributeable = input.readBoolean();
		logicalIdentifier = (String) input.readObject();
		deleted = input.readBoolean();
		theAttributeContainer = (AttributeContainer) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.writeObject(PARENT_REFERENCE, parentReference, ObjectReference.class, true);
		output.setString(ICON, icon);
		output.setString(DESCRIPTION_KEY, descriptionKey);
		output.setBoolean(INSTANTIABLE, instantiable);
		output.setBoolean(USER_ATTRIBUTEABLE, userAttributeable);
		output.setString(LOGICAL_IDENTIFIER, logicalIdentifier);
		output.setBoolean(DELETED, deleted);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		parentReference = (ObjectReference) input.readObject(PARENT_REFERENCE, parentReference, ObjectReference.class, true);
		icon = input.getString(ICON);
		descriptionKey = input.getString(DESCRIPTION_KEY);
		instantiable = input.getBoolean(INSTANTIABLE);
		userAttributeable = input.getBoolean(USER_ATTRIBUTEABLE);
		logicalIdentifier = input.getString(LOGICAL_IDENTIFIER);
		deleted = input.getBoolean(DELETED);
	}
}
