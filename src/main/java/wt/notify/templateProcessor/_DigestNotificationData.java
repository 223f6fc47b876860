package wt.notify.templateProcessor;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.ArrayList;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _DigestNotificationData extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.notify.templateProcessor.templateProcessorResource";
	static final String CLASSNAME = DigestNotificationData.class.getName();

	public static final String EVENT_DELEGATE_LIST = "eventDelegateList";
	public static final String SUBSCRIPTION_REFERENCE = "subscriptionReference";

	ArrayList eventDelegateList;
	ObjectReference subscriptionReference;

	public ArrayList getEventDelegateList() {
		return eventDelegateList;
	}

	public void setEventDelegateList(ArrayList eventDelegateList) {
		this.eventDelegateList = eventDelegateList;
	}

	public ObjectReference getSubscriptionReference() {
		return subscriptionReference;
	}

	public void setSubscriptionReference(ObjectReference subscriptionReference) throws WTPropertyVetoException {
		this.subscriptionReference = subscriptionReference;
	}

	@Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 3189627356011408153L;

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(eventDelegateList);
		output.writeObject(subscriptionReference);
	}

	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID) {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
		super.readExternal(input);
		eventDelegateList = (ArrayList) input.readObject();
		subscriptionReference = (ObjectReference) input.readObject();
	}

	@Override
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setSmallObject(EVENT_DELEGATE_LIST, eventDelegateList);
		output.writeObject(SUBSCRIPTION_REFERENCE, subscriptionReference, ObjectReference.class, true);
	}

	@Override
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		eventDelegateList = (ArrayList) input.getSmallObject(EVENT_DELEGATE_LIST);
		subscriptionReference = (ObjectReference) input.readObject(SUBSCRIPTION_REFERENCE, subscriptionReference, ObjectReference.class, true);
	}
}
