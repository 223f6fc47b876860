package com.ptc.windchill.rd;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Vector;

import wt.content.ContentHolder;
import wt.content.HttpContentOperation;
import wt.fc.WTObject;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class Inbox extends WTObject implements ContentHolder {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = Inbox.class.getName();

	public static final String CONTAINER_REFERENCE = "containerReference";

	private WTContainerRef containerReference;
	private Vector contentVector;
	private boolean hasContents;
	private Vector httpVector;
	private HttpContentOperation operation;

	public static Inbox newInbox(WTContainerRef containerReference) throws WTException {
		Inbox instance = new Inbox();
		instance.initialize();
		instance.containerReference = containerReference;
		return instance;
	}

	public WTContainerRef getContainerReference() {
		return containerReference;
	}

	public Vector getContentVector() {
		return contentVector;
	}

	public void setContentVector(Vector contentVector) throws WTPropertyVetoException {
		this.contentVector = contentVector;
	}

	public boolean isHasContents() {
		return hasContents;
	}

	public void setHasContents(boolean hasContents) throws WTPropertyVetoException {
		this.hasContents = hasContents;
	}

	public Vector getHttpVector() {
		return httpVector;
	}

	public void setHttpVector(Vector httpVector) throws WTPropertyVetoException {
		this.httpVector = httpVector;
	}

	public HttpContentOperation getOperation() {
		return operation;
	}

	public void setOperation(HttpContentOperation operation) throws WTPropertyVetoException {
		this.operation = operation;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(containerReference);
		output.writeObject(contentVector);
		output.writeBoolean(hasContents);
		output.writeObject(httpVector);
		output.writeObject(operation);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		containerReference = (WTContainerRef) input.readObject();
		contentVector = (Vector) input.readObject();
		hasContents = input.readBoolean();
		httpVector = (Vector) input.readObject();
		operation = (HttpContentOperation) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
	}
}
