package com.ptc.core.task;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class TaskEvent extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = TaskEvent.class.getName();

	public static final String NAME = "name";
	public static final String STATUS = "status";

	private String name;
	private TaskStatus status;

	public static TaskEvent newTaskEvent(String name, TaskStatus status) throws WTException {
		TaskEvent instance = new TaskEvent();
		instance.initialize();
		instance.name = name;
		instance.status = status;
		return instance;
	}

	public String getName() {
		return name;
	}

	public TaskStatus getStatus() {
		return status;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(status);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		status = (TaskStatus) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(STATUS, status == null ? null : status.name());
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		String value = input.getString(STATUS);
		status = value == null ? null : TaskStatus.valueOf(value);
	}
}
