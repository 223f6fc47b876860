package com.ptc.windchill.bac;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class BACPackage extends WTObject {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = BACPackage.class.getName();

	public static final String NAME = "name";
	public static final String NUMBER = "number";
	public static final String DESCRIPTION = "description";
	public static final String VERSION = "version";
	public static final String ITERATION = "iteration";
	public static final String CRITERIA = "criteria";
	public static final String LATEST = "latest";
	public static final String CONTAINER_REFERENCE = "containerReference";

	private String name;
	private String number;
	private String description;
	private String version;
	private int iteration;
	private String criteria;
	private boolean latest;
	private WTContainerRef containerReference;

	public static BACPackage newBACPackage() throws WTException {
		BACPackage instance = new BACPackage();
		instance.initialize();
		return instance;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public int getIteration() {
		return iteration;
	}

	public void setIteration(int iteration) {
		this.iteration = iteration;
	}

	public String getCriteria() {
		return criteria;
	}

	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

	public boolean isLatest() {
		return latest;
	}

	public void setLatest(boolean latest) {
		this.latest = latest;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public void setContainerReference(WTContainerRef containerReference) {
		this.containerReference = containerReference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(number);
		output.writeObject(description);
		output.writeObject(version);
		output.writeInt(iteration);
		output.writeObject(criteria);
		output.writeBoolean(latest);
		output.writeObject(containerReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		name = (String) input.readObject();
		number = (String) input.readObject();
		description = (String) input.readObject();
		version = (String) input.readObject();
		iteration = input.readInt();
		criteria = (String) input.readObject();
		latest = input.readBoolean();
		containerReference = (WTContainerRef) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(NUMBER, number);
		output.setString(DESCRIPTION, description);
		output.setString(VERSION, version);
		output.setInt(ITERATION, iteration);
		output.setString(CRITERIA, criteria);
		output.setBoolean(LATEST, latest);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		number = input.getString(NUMBER);
		description = input.getString(DESCRIPTION);
		version = input.getString(VERSION);
		iteration = input.getInt(ITERATION);
		criteria = input.getString(CRITERIA);
		latest = input.getBoolean(LATEST);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}
}
