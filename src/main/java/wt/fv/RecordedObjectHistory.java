package wt.fv;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class RecordedObjectHistory extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = RecordedObjectHistory.class.getName();

	public static final String COMMENTS = "comments";
	public static final String OPERATION = "operation";
	public static final String RECORDED_OBJECT_REFERENCE = "recordedObjectReference";
	public static final String INSTANCE = "instance";

	private String comments;
	private ChangeOperation operation;
	private ObjectReference recordedObjectReference;
	private String instance;

	public static RecordedObjectHistory newRecordedObjectHistory() throws WTException {
		return new RecordedObjectHistory();
	}

	public void setComments(String comments) throws WTPropertyVetoException {
		this.comments = comments;
	}

	public void setOperation(ChangeOperation operation) throws WTPropertyVetoException {
		this.operation = operation;
	}

	public void setRecordedObject(Recordable recordedObject) throws WTException, WTPropertyVetoException {
		this.recordedObjectReference = recordedObject == null ? null : ObjectReference.newObjectReference(recordedObject);
	}

	public void setInstance(String instance) throws WTPropertyVetoException {
		this.instance = instance;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(comments);
		output.writeObject(operation);
		output.writeObject(recordedObjectReference);
		output.writeObject(instance);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		comments = (String) input.readObject();
		operation = (ChangeOperation) input.readObject();
		recordedObjectReference = (ObjectReference) input.readObject();
		instance = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setStringLargeObject(COMMENTS, comments);
		output.setString(OPERATION, operation == null ? null : operation.toString());
		output.writeObject(RECORDED_OBJECT_REFERENCE, recordedObjectReference, ObjectReference.class, true);
		output.setStringLargeObject(INSTANCE, instance);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		comments = input.getStringLargeObject(COMMENTS);
		String operationValue = input.getString(OPERATION);
		operation = operationValue == null ? null : ChangeOperation.toChangeOperation(operationValue);
		recordedObjectReference = (ObjectReference) input.readObject(RECORDED_OBJECT_REFERENCE, recordedObjectReference, ObjectReference.class, true);
		instance = input.getStringLargeObject(INSTANCE);
	}
}
