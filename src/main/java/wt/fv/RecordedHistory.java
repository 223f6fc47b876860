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

public class RecordedHistory extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = RecordedHistory.class.getName();

	public static final String RECORDED_OBJECT_REFERENCE = "recordedObjectReference";
	public static final String RECORD_HISTORY_REFERENCE = "recordHistoryReference";
	public static final String CHANGED_ATTRIBUTE = "changedAttribute";
	public static final String PREVIOUS_STATE = "previousState";

	private ObjectReference recordedObjectReference;
	private ObjectReference recordHistoryReference;
	private String changedAttribute;
	private String previousState;

	public static RecordedHistory newRecordedHistory() throws WTException {
		return new RecordedHistory();
	}

	public void setRecordedObject(Recordable recordedObject) throws WTException, WTPropertyVetoException {
		this.recordedObjectReference = recordedObject == null ? null : ObjectReference.newObjectReference(recordedObject);
	}

	public void setRecordHistoty(RecordedObjectHistory recordHistory) throws WTException, WTPropertyVetoException {
		this.recordHistoryReference = recordHistory == null ? null : ObjectReference.newObjectReference(recordHistory);
	}

	public void setChangedAttribute(String changedAttribute) throws WTPropertyVetoException {
		this.changedAttribute = changedAttribute;
	}

	public void setPreviousState(String previousState) throws WTPropertyVetoException {
		this.previousState = previousState;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(recordedObjectReference);
		output.writeObject(recordHistoryReference);
		output.writeObject(changedAttribute);
		output.writeObject(previousState);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		recordedObjectReference = (ObjectReference) input.readObject();
		recordHistoryReference = (ObjectReference) input.readObject();
		changedAttribute = (String) input.readObject();
		previousState = (String) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(RECORDED_OBJECT_REFERENCE, recordedObjectReference, ObjectReference.class, true);
		output.writeObject(RECORD_HISTORY_REFERENCE, recordHistoryReference, ObjectReference.class, true);
		output.setString(CHANGED_ATTRIBUTE, changedAttribute);
		output.setStringLargeObject(PREVIOUS_STATE, previousState);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		recordedObjectReference = (ObjectReference) input.readObject(RECORDED_OBJECT_REFERENCE, recordedObjectReference, ObjectReference.class, true);
		recordHistoryReference = (ObjectReference) input.readObject(RECORD_HISTORY_REFERENCE, recordHistoryReference, ObjectReference.class, true);
		changedAttribute = input.getString(CHANGED_ATTRIBUTE);
		previousState = input.getStringLargeObject(PREVIOUS_STATE);
	}
}
