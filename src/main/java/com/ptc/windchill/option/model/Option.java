package com.ptc.windchill.option.model;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class Option extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = Option.class.getName();

	public static final String NAME = "name";

	public static final String GROUP_REFERENCE = "groupReference";

	String name;
	ObjectReference groupReference;

	public String getName() {
		return name;
	}

	public ObjectReference getGroupReference() {
		return groupReference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(groupReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		groupReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.writeObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		groupReference = (ObjectReference) input.readObject(GROUP_REFERENCE, groupReference, ObjectReference.class, true);
	}
}
