package com.ptc.core.meta.type.mgmt.server.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.enterprise.Master;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class WTTypeDefinitionMaster extends Master
{
	static final long serialVersionUID = 1;

	public static final String NAME = "name";
	public static final String INT_HID = "intHid";
	public static final String DISPLAY_NAME_KEY = "displayNameKey";
	public static final String HIERARCHY_DISPLAY_NAME_KEY = "hierarchyDisplayNameKey";

	String name;
	String intHid;
	String displayNameKey;
	String hierarchyDisplayNameKey;

	public static WTTypeDefinitionMaster newWTTypeDefinitionMaster(String name, String intHid) throws WTException
	{
		WTTypeDefinitionMaster master = new WTTypeDefinitionMaster();
		master.name = name;
		master.intHid = intHid;
		return master;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException
	{
		this.name = name;
	}

	public String getIntHid()
	{
		return intHid;
	}

	public void setIntHid(String intHid) throws WTPropertyVetoException
	{
		this.intHid = intHid;
	}

	public String getDisplayNameKey()
	{
		return displayNameKey;
	}

	public void setDisplayNameKey(String displayNameKey) throws WTPropertyVetoException
	{
		this.displayNameKey = displayNameKey;
	}

	public String getHierarchyDisplayNameKey()
	{
		return hierarchyDisplayNameKey;
	}

	public void setHierarchyDisplayNameKey(String hierarchyDisplayNameKey) throws WTPropertyVetoException
	{
		this.hierarchyDisplayNameKey = hierarchyDisplayNameKey;
	}

	public String getIdentity()
	{
		return name == null ? super.getIdentity() : name;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(intHid);
		output.writeObject(displayNameKey);
		output.writeObject(hierarchyDisplayNameKey);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		name = (String) input.readObject();
		intHid = (String) input.readObject();
		displayNameKey = (String) input.readObject();
		hierarchyDisplayNameKey = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(INT_HID, intHid);
		output.setString(DISPLAY_NAME_KEY, displayNameKey);
		output.setString(HIERARCHY_DISPLAY_NAME_KEY, hierarchyDisplayNameKey);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		name = input.getString(NAME);
		intHid = input.getString(INT_HID);
		displayNameKey = input.getString(DISPLAY_NAME_KEY);
		hierarchyDisplayNameKey = input.getString(HIERARCHY_DISPLAY_NAME_KEY);
	}
}
