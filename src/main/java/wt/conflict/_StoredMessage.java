package wt.conflict;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

abstract public class _StoredMessage extends wt.fc.WTObject implements java.io.Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = wt.conflict.StoredMessage.class.getName();

	public static final String AFFECTED_OBJECT_REFERENCE = "affectedObjectReference";
	public static final String CODE = "code";
	public static final String MESSAGE_ELEMENT = "messageElement";

	ObjectReference affectedObjectReference;
	String code;
	MessageElement messageElement;

	public ObjectReference getAffectedObjectReference() {
		return affectedObjectReference;
	}

	public String getCode() {
		return code;
	}

	public MessageElement getMessageElement() {
		return messageElement;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo() throws WTIntrospectionException {
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

	public static final long EXTERNALIZATION_VERSION_UID = 5127790451223186013L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(affectedObjectReference);
		output.writeObject(code);
		output.writeObject(messageElement);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readSerialVersionUID = input.readLong();
		if (readSerialVersionUID != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		affectedObjectReference = (ObjectReference) input.readObject();
		code = (String) input.readObject();
		messageElement = (MessageElement) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(AFFECTED_OBJECT_REFERENCE, affectedObjectReference, ObjectReference.class, true);
		output.setString(CODE, code);
		output.setSmallObject(MESSAGE_ELEMENT, messageElement);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		affectedObjectReference = (ObjectReference) input.readObject(AFFECTED_OBJECT_REFERENCE, affectedObjectReference, ObjectReference.class, true);
		code = input.getString(CODE);
		messageElement = (MessageElement) input.getSmallObject(MESSAGE_ELEMENT);
	}
}
