package wt.notify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.admin.Selector;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class NotificationRule extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = NotificationRule.class.getName();

	public static final String SELECTOR = "selector";
	public static final String NOTIFICATION_SET = "notificationSet";

	AttributeValueSelector selector;
	NotificationSet notificationSet;

	public static NotificationRule newNotificationRule(AttributeValueSelector selector) throws WTException {
		NotificationRule rule = new NotificationRule();
		rule.initialize();
		rule.selector = selector;
		return rule;
	}

	public static NotificationRule newNotificationRule(Selector selector) throws WTException {
		if (selector instanceof AttributeValueSelector)
			return newNotificationRule((AttributeValueSelector) selector);
		AttributeValueSelector attributeSelector = AttributeValueSelector.newAttributeValueSelector();
		attributeSelector.setOwnerRef(selector.getOwnerRef());
		attributeSelector.setTypeId(selector.getTypeId());
		attributeSelector.setStateName(selector.getStateName());
		attributeSelector.setEventKey(selector.getEventKey());
		return newNotificationRule(attributeSelector);
	}

	public AttributeValueSelector getSelector() {
		return selector;
	}

	public NotificationSet getNotificationSet() {
		return notificationSet;
	}

	public void setNotificationSet(NotificationSet notificationSet) {
		this.notificationSet = notificationSet;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String toString() {
		return CLASSNAME + " " + selector + " " + notificationSet;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 4275120877330910164L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(selector);
		output.writeObject(notificationSet);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		selector = (AttributeValueSelector) input.readObject();
		notificationSet = (NotificationSet) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(SELECTOR, selector, AttributeValueSelector.class, true);
		output.setSmallObject(NOTIFICATION_SET, notificationSet);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		selector = (AttributeValueSelector) input.readObject(SELECTOR, selector, AttributeValueSelector.class, true);
		notificationSet = (NotificationSet) input.getSmallObject(NOTIFICATION_SET);
	}
}
