package com.ptc.core.meta.server.impl;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;

public class LogicalIdentifierMap extends WTObject
{
	static final long serialVersionUID = 1;

	public static final String GROUP_NAME = "groupName";
	public static final String LOGICAL_IDENTIFIER = "logicalIdentifier";
	public static final String OBJECT_REFERENCE = "objectReference";

	private static volatile long updateTime = System.currentTimeMillis();

	String groupName;
	String logicalIdentifier;
	ObjectReference objectReference;

	public static void put(String group, String logicalIdentifier, ObjectReference reference) throws WTException
	{
		LogicalIdentifierMap entry = find(reference);
		if (entry == null)
			entry = new LogicalIdentifierMap();
		entry.groupName = group;
		entry.logicalIdentifier = logicalIdentifier;
		entry.objectReference = reference;
		PersistenceHelper.manager.save(entry);
	}

	public static String getLogicalIdentifier(ObjectReference reference) throws WTException
	{
		LogicalIdentifierMap entry = find(reference);
		return entry == null ? null : entry.logicalIdentifier;
	}

	public static void remove(ObjectReference reference) throws WTException
	{
		LogicalIdentifierMap entry = find(reference);
		if (entry != null)
			PersistenceHelper.manager.delete(entry);
	}

	public static void setUpdateTime()
	{
		updateTime = System.currentTimeMillis();
	}

	public static long getUpdateTime()
	{
		return updateTime;
	}

	private static LogicalIdentifierMap find(ObjectReference reference) throws WTException
	{
		ObjectIdentifier oid = reference.getObjectId();
		QuerySpec qs = new QuerySpec(LogicalIdentifierMap.class);
		qs.appendWhere(new SearchCondition(LogicalIdentifierMap.class, OBJECT_REFERENCE + ".key.classname", SearchCondition.EQUAL, oid.getClassname()),
				new int[] { 0 });
		qs.appendAnd();
		qs.appendWhere(new SearchCondition(LogicalIdentifierMap.class, OBJECT_REFERENCE + ".key.id", new long[] { oid.getId() }), new int[] { 0 });
		QueryResult qr = PersistenceHelper.manager.find(qs);
		return qr.hasMoreElements() ? (LogicalIdentifierMap) qr.nextElement() : null;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public String getLogicalIdentifier()
	{
		return logicalIdentifier;
	}

	public ObjectReference getObjectReference()
	{
		return objectReference;
	}

	public void writeExternal(ObjectOutput output) throws IOException
	{
		super.writeExternal(output);
		output.writeObject(groupName);
		output.writeObject(logicalIdentifier);
		output.writeObject(objectReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
	{
		super.readExternal(input);
		groupName = (String) input.readObject();
		logicalIdentifier = (String) input.readObject();
		objectReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException
	{
		super.writeExternal(output);
		output.setString(GROUP_NAME, groupName);
		output.setString(LOGICAL_IDENTIFIER, logicalIdentifier);
		output.writeObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException
	{
		super.readExternal(input);
		groupName = input.getString(GROUP_NAME);
		logicalIdentifier = input.getString(LOGICAL_IDENTIFIER);
		objectReference = (ObjectReference) input.readObject(OBJECT_REFERENCE, objectReference, ObjectReference.class, true);
	}
}
