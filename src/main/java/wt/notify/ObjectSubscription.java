package wt.notify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Map;

import wt.access.AclEntrySet;
import wt.access.AdHocControlled;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.fc.WTStringMap;
import wt.ownership.Ownable;
import wt.ownership.Ownership;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public class ObjectSubscription extends WTObject implements Ownable, AdHocControlled, Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = ObjectSubscription.class.getName();

	public static final String EVENT_KEY = "eventKey";
	public static final String SUBJECT = "subject";
	public static final String MESSAGE_BODY = "messageBody";
	public static final String TEMPLATE_NAME = "templateName";
	public static final String SUBSCRIPTION_KEY = "subscriptionKey";
	public static final String SUBSCRIBER_REF = "subscriberRef";
	public static final String TARGET_REF = "targetRef";
	public static final String ATTR_VALUE_MAP = "attrValueMap";
	public static final String EXPIRATION_TIME = "expirationTime";
	public static final String ENTRY_SET = "entrySet";

	String eventKey;
	String subject;
	String messageBody;
	String templateName;
	String subscriptionKey;
	ObjectReference subscriberRef;
	ObjectReference targetRef;
	WTStringMap attrValueMap;
	Timestamp expirationTime;
	Ownership ownership;
	AclEntrySet entrySet;

	public static ObjectSubscription newObjectSubscription() throws WTException {
		ObjectSubscription subscription = new ObjectSubscription();
		subscription.initialize();
		return subscription;
	}

	public static ObjectSubscription newObjectSubscription(ObjectSubscription template) throws WTException {
		ObjectSubscription subscription = new ObjectSubscription();
		subscription.initialize();
		subscription.eventKey = template.eventKey;
		subscription.subject = template.subject;
		subscription.messageBody = template.messageBody;
		subscription.templateName = template.templateName;
		subscription.subscriptionKey = template.subscriptionKey;
		subscription.subscriberRef = template.subscriberRef;
		subscription.targetRef = template.targetRef;
		subscription.attrValueMap = template.attrValueMap == null ? null : (WTStringMap) template.attrValueMap.clone();
		subscription.expirationTime = template.expirationTime;
		return subscription;
	}

	public boolean hasAttributes() {
		return attrValueMap != null && !attrValueMap.isEmpty();
	}

	public boolean checkAttributeValues(Notifiable target) throws WTException {
		if (!hasAttributes())
			return true;
		for (Map.Entry<String, String> entry : attrValueMap.entrySet()) {
			Object value;
			try {
				Method getter = target.getClass().getMethod(WTStringUtilities.getterName(entry.getKey()), (Class[]) null);
				value = getter.invoke(target, (Object[]) null);
			} catch (NoSuchMethodException e) {
				return false;
			} catch (Exception e) {
				throw new WTException(e);
			}
			if (entry.getValue() == null ? value != null : value == null || !entry.getValue().equals(value.toString()))
				return false;
		}
		return true;
	}

	public Notifiable getTarget() {
		return targetRef == null ? null : (Notifiable) targetRef.getObject();
	}

	public void setTarget(Notifiable target) throws WTException {
		targetRef = target == null ? null : ObjectReference.newObjectReference(target);
	}

	public String getEventKey() {
		return eventKey;
	}

	public void setEventKey(String eventKey) throws WTPropertyVetoException {
		this.eventKey = eventKey;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) throws WTPropertyVetoException {
		this.subject = subject;
	}

	public String getMessageBody() {
		return messageBody;
	}

	public void setMessageBody(String messageBody) throws WTPropertyVetoException {
		this.messageBody = messageBody;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) throws WTPropertyVetoException {
		this.templateName = templateName;
	}

	public String getSubscriptionKey() {
		return subscriptionKey;
	}

	public void setSubscriptionKey(String subscriptionKey) throws WTPropertyVetoException {
		this.subscriptionKey = subscriptionKey;
	}

	public ObjectReference getSubscriberRef() {
		return subscriberRef;
	}

	public void setSubscriberRef(ObjectReference subscriberRef) {
		this.subscriberRef = subscriberRef;
	}

	public ObjectReference getTargetRef() {
		return targetRef;
	}

	public void setTargetRef(ObjectReference targetRef) throws WTPropertyVetoException {
		this.targetRef = targetRef;
	}

	public WTStringMap getAttrValueMap() {
		return attrValueMap;
	}

	public void setAttrValueMap(WTStringMap attrValueMap) throws WTPropertyVetoException {
		this.attrValueMap = attrValueMap;
	}

	public Timestamp getExpirationTime() {
		return expirationTime;
	}

	public void setExpirationTime(Timestamp expirationTime) throws WTPropertyVetoException {
		this.expirationTime = expirationTime;
	}

	public Ownership getOwnership() {
		return ownership;
	}

	public void setOwnership(Ownership ownership) {
		this.ownership = ownership;
	}

	public AclEntrySet getEntrySet() {
		return entrySet;
	}

	public void setEntrySet(AclEntrySet entrySet) {
		this.entrySet = entrySet;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String toString() {
		return CLASSNAME + " - eventKey: <" + eventKey + ">; targetRef: <" + targetRef + ">; subscriberRef: <" + subscriberRef + ">";
	}

	public static final long EXTERNALIZATION_VERSION_UID = 1561393920470532416L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(eventKey);
		output.writeObject(subject);
		output.writeObject(messageBody);
		output.writeObject(templateName);
		output.writeObject(subscriptionKey);
		output.writeObject(subscriberRef);
		output.writeObject(targetRef);
		output.writeObject(attrValueMap);
		output.writeObject(expirationTime);
		output.writeObject(ownership);
		output.writeObject(entrySet);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		eventKey = (String) input.readObject();
		subject = (String) input.readObject();
		messageBody = (String) input.readObject();
		templateName = (String) input.readObject();
		subscriptionKey = (String) input.readObject();
		subscriberRef = (ObjectReference) input.readObject();
		targetRef = (ObjectReference) input.readObject();
		attrValueMap = (WTStringMap) input.readObject();
		expirationTime = (Timestamp) input.readObject();
		ownership = (Ownership) input.readObject();
		entrySet = (AclEntrySet) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(EVENT_KEY, eventKey);
		output.setString(SUBJECT, subject);
		output.setStringLargeObject(MESSAGE_BODY, messageBody);
		output.setString(TEMPLATE_NAME, templateName);
		output.setString(SUBSCRIPTION_KEY, subscriptionKey);
		output.writeObject(SUBSCRIBER_REF, subscriberRef, ObjectReference.class, true);
		output.writeObject(TARGET_REF, targetRef, ObjectReference.class, true);
		output.setSmallObject(ATTR_VALUE_MAP, attrValueMap);
		output.setTimestamp(EXPIRATION_TIME, expirationTime);
		output.writeObject(OWNERSHIP, ownership, Ownership.class, true);
		output.setSmallObject(ENTRY_SET, entrySet);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		eventKey = input.getString(EVENT_KEY);
		subject = input.getString(SUBJECT);
		messageBody = input.getStringLargeObject(MESSAGE_BODY);
		templateName = input.getString(TEMPLATE_NAME);
		subscriptionKey = input.getString(SUBSCRIPTION_KEY);
		subscriberRef = (ObjectReference) input.readObject(SUBSCRIBER_REF, subscriberRef, ObjectReference.class, true);
		targetRef = (ObjectReference) input.readObject(TARGET_REF, targetRef, ObjectReference.class, true);
		attrValueMap = (WTStringMap) input.getSmallObject(ATTR_VALUE_MAP);
		expirationTime = input.getTimestamp(EXPIRATION_TIME);
		ownership = (Ownership) input.readObject(OWNERSHIP, ownership, Ownership.class, true);
		entrySet = (AclEntrySet) input.getSmallObject(ENTRY_SET);
	}
}
