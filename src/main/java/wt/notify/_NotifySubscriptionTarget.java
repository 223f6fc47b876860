package wt.notify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringMap;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public abstract class _NotifySubscriptionTarget extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String RESOURCE = "wt.notify.notifyResource";
	static final String CLASSNAME = NotifySubscriptionTarget.class.getName();

	public static final String EVENT = "event";
	public static final String TARGET_TYPE = "targetType";
	public static final String TARGET_REF = "targetRef";
	public static final String TARGET_REF_TYPE = "targetRefType";
	public static final String ATTRIBUTE_VALUE_MAP = "attributeValueMap";
	public static final String INCLUDE_SUBFOLDERS = "includeSubfolders";
	public static final String SUBSCRIBE_ALL_VERSIONS = "subscribeAllVersions";
	public static final String APPLY_TO_LATEST_ITERATION_ONLY = "applyToLatestIterationOnly";
	public static final String SUBSCRIPTION_REFERENCE = "subscriptionReference";

	String event;
	String targetType;
	ObjectReference targetRef;
	int targetRefType = NotifySubscriptionTarget.REFTYPE_UNSPECIFIED;
	WTStringMap attributeValueMap;
	boolean includeSubfolders = false;
	boolean subscribeAllVersions = false;
	boolean applyToLatestIterationOnly = false;
	ObjectReference subscriptionReference;

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) throws WTPropertyVetoException {
		this.event = event;
	}

	public String getTargetType() {
		return targetType;
	}

	public void setTargetType(String targetType) throws WTPropertyVetoException {
		this.targetType = targetType;
	}

	public WTStringMap getAttributeValueMap() {
		return attributeValueMap;
	}

	public void setAttributeValueMap(WTStringMap attributeValueMap) throws WTPropertyVetoException {
		this.attributeValueMap = attributeValueMap;
	}

	public boolean isIncludeSubfolders() {
		return includeSubfolders;
	}

	public void setIncludeSubfolders(boolean includeSubfolders) throws WTPropertyVetoException {
		this.includeSubfolders = includeSubfolders;
	}

	public boolean isSubscribeAllVersions() {
		return subscribeAllVersions;
	}

	public void setSubscribeAllVersions(boolean subscribeAllVersions) throws WTPropertyVetoException {
		this.subscribeAllVersions = subscribeAllVersions;
	}

	public boolean isApplyToLatestIterationOnly() {
		return applyToLatestIterationOnly;
	}

	public void setApplyToLatestIterationOnly(boolean applyToLatestIterationOnly) throws WTPropertyVetoException {
		this.applyToLatestIterationOnly = applyToLatestIterationOnly;
	}

	public ObjectReference getSubscriptionReference() {
		return subscriptionReference;
	}

	public void setSubscriptionReference(ObjectReference subscriptionReference) throws WTPropertyVetoException {
		this.subscriptionReference = subscriptionReference;
	}

	public NotificationSubscription getSubscription() {
		return subscriptionReference != null ? (NotificationSubscription) subscriptionReference.getObject() : null;
	}

	public void setSubscription(NotificationSubscription subscription) throws WTPropertyVetoException, wt.util.WTException {
		setSubscriptionReference(subscription == null ? null : ObjectReference.newObjectReference(subscription));
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 6502186381546392014L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(event);
		output.writeObject(targetType);
		output.writeObject(targetRef);
		output.writeInt(targetRefType);
		output.writeObject(attributeValueMap);
		output.writeBoolean(includeSubfolders);
		output.writeBoolean(subscribeAllVersions);
		output.writeBoolean(applyToLatestIterationOnly);
		output.writeObject(subscriptionReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		event = (String) input.readObject();
		targetType = (String) input.readObject();
		targetRef = (ObjectReference) input.readObject();
		targetRefType = input.readInt();
		attributeValueMap = (WTStringMap) input.readObject();
		includeSubfolders = input.readBoolean();
		subscribeAllVersions = input.readBoolean();
		applyToLatestIterationOnly = input.readBoolean();
		subscriptionReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(EVENT, event);
		output.setString(TARGET_TYPE, targetType);
		output.writeObject(TARGET_REF, targetRef, ObjectReference.class, true);
		output.setInt(TARGET_REF_TYPE, targetRefType);
		output.setSmallObject(ATTRIBUTE_VALUE_MAP, attributeValueMap);
		output.setBoolean(INCLUDE_SUBFOLDERS, includeSubfolders);
		output.setBoolean(SUBSCRIBE_ALL_VERSIONS, subscribeAllVersions);
		output.setBoolean(APPLY_TO_LATEST_ITERATION_ONLY, applyToLatestIterationOnly);
		output.writeObject(SUBSCRIPTION_REFERENCE, subscriptionReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		event = input.getString(EVENT);
		targetType = input.getString(TARGET_TYPE);
		targetRef = (ObjectReference) input.readObject(TARGET_REF, targetRef, ObjectReference.class, true);
		targetRefType = input.getInt(TARGET_REF_TYPE);
		attributeValueMap = (WTStringMap) input.getSmallObject(ATTRIBUTE_VALUE_MAP);
		includeSubfolders = input.getBoolean(INCLUDE_SUBFOLDERS);
		subscribeAllVersions = input.getBoolean(SUBSCRIBE_ALL_VERSIONS);
		applyToLatestIterationOnly = input.getBoolean(APPLY_TO_LATEST_ITERATION_ONLY);
		subscriptionReference = (ObjectReference) input.readObject(SUBSCRIPTION_REFERENCE, subscriptionReference, ObjectReference.class, true);
	}
}
