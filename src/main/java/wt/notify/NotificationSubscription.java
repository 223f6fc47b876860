package wt.notify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.access.AccessPermission;
import wt.fc.WTObject;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NotificationSubscription extends WTObject implements Ownable, Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.notify.notifyResource";
	static final String CLASSNAME = NotificationSubscription.class.getName();

	public static final String NAME = "name";
	public static final String SUBJECT = "subject";
	public static final String MESSAGE = "message";
	public static final String SUBSCRIPTION_KEY = "subscriptionKey";
	public static final String FROM_USER = "fromUser";
	public static final String EXPIRATION_TIME = "expirationTime";
	public static final String SEND_IMMEDIATE = "sendImmediate";
	public static final String MUTABLE = "mutable";

	public enum AddTargetMetaData {
		YES, NO
	}

	public enum CheckAccess {
		YES, NO
	}

	public enum DeliveryMethod {
		IMMEDIATE, DIGEST
	}

	public enum IncludeOwnerRefSubscriber {
		YES, NO
	}

	public enum IncludeSubscribersParentGroups {
		YES, NO
	}

	public enum SubscriberRole {
		SUBSCRIBER, OWNER
	}

	public enum SubscriberType {
		USER, GROUP, ORGANIZATION
	}

	public enum SubscriptionPermission {
		CREATE, EDIT, DELETE, READ, UNSUBSCRIBE
	}

	String name;
	String subject;
	String message;
	String subscriptionKey;
	int fromUser;
	Timestamp expirationTime;
	boolean sendImmediate;
	boolean mutable = true;
	Ownership ownership;

	public static NotificationSubscription newNotificationSubscription() throws WTException {
		NotificationSubscription subscription = new NotificationSubscription();
		subscription.initialize();
		return subscription;
	}

	public static AccessPermission getAccessPermission(SubscriptionPermission permission) {
		switch (permission) {
		case CREATE:
			return AccessPermission.CREATE;
		case EDIT:
			return AccessPermission.MODIFY;
		case DELETE:
			return AccessPermission.DELETE;
		default:
			return AccessPermission.READ;
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) throws WTPropertyVetoException {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) throws WTPropertyVetoException {
		this.subject = subject;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) throws WTPropertyVetoException {
		this.message = message;
	}

	public String getSubscriptionKey() {
		return subscriptionKey;
	}

	public void setSubscriptionKey(String subscriptionKey) throws WTPropertyVetoException {
		this.subscriptionKey = subscriptionKey;
	}

	public int getFromUser() {
		return fromUser;
	}

	public void setFromUser(int fromUser) throws WTPropertyVetoException {
		this.fromUser = fromUser;
	}

	public Timestamp getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Timestamp expirationTime) throws WTPropertyVetoException {
		this.expirationTime = expirationTime;
	}

	public boolean isSendImmediate() {
		return sendImmediate;
	}

	public void setSendImmediate(boolean sendImmediate) throws WTPropertyVetoException {
		this.sendImmediate = sendImmediate;
	}

	public boolean isMutable() {
		return mutable;
	}

	public void setMutable(boolean mutable) throws WTPropertyVetoException {
		this.mutable = mutable;
	}

	public Ownership getOwnership() {
		return ownership;
	}

	public void setOwnership(Ownership ownership) {
		this.ownership = ownership;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = -1786905519043263358L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(name);
		output.writeObject(subject);
		output.writeObject(message);
		output.writeObject(subscriptionKey);
		output.writeInt(fromUser);
		output.writeObject(expirationTime);
		output.writeBoolean(sendImmediate);
		output.writeBoolean(mutable);
		output.writeObject(ownership);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		name = (String) input.readObject();
		subject = (String) input.readObject();
		message = (String) input.readObject();
		subscriptionKey = (String) input.readObject();
		fromUser = input.readInt();
		expirationTime = (Timestamp) input.readObject();
		sendImmediate = input.readBoolean();
		mutable = input.readBoolean();
		ownership = (Ownership) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(NAME, name);
		output.setString(SUBJECT, subject);
		output.setStringLargeObject(MESSAGE, message);
		output.setString(SUBSCRIPTION_KEY, subscriptionKey);
		output.setInt(FROM_USER, fromUser);
		output.setTimestamp(EXPIRATION_TIME, expirationTime);
		output.setBoolean(SEND_IMMEDIATE, sendImmediate);
		output.setBoolean(MUTABLE, mutable);
		output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		name = input.getString(NAME);
		subject = input.getString(SUBJECT);
		message = input.getStringLargeObject(MESSAGE);
		subscriptionKey = input.getString(SUBSCRIPTION_KEY);
		fromUser = input.getInt(FROM_USER);
		expirationTime = input.getTimestamp(EXPIRATION_TIME);
		sendImmediate = input.getBoolean(SEND_IMMEDIATE);
		mutable = input.getBoolean(MUTABLE);
		ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
	}
}
