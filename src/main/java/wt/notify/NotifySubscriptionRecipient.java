package wt.notify;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class NotifySubscriptionRecipient extends WTObject implements Externalizable {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = NotifySubscriptionRecipient.class.getName();

	public static final int SUBSCRIBER_TYPE_PRINCIPAL = 10;
	public static final int SUBSCRIBER_TYPE_LISTENER = 20;

	public static final int PRINCIPAL_TYPE_USER = 11;
	public static final int PRINCIPAL_TYPE_GROUP = 12;
	public static final int PRINCIPAL_TYPE_ORGANIZATION = 13;

	public static final int ADDRESS_TYPE_TO = 0;
	public static final int ADDRESS_TYPE_CC = 1;
	public static final int ADDRESS_TYPE_BCC = 2;

	public static final String SUBSCRIBER_REF = "subscriberRef";
	public static final String SUBSCRIBER_TYPE = "subscriberType";
	public static final String PRINCIPAL_SUBSCRIBER_TYPE = "principalSubscriberType";
	public static final String ADDRESS_TYPE = "addressType";
	public static final String SUBSCRIPTION_REFERENCE = "subscriptionReference";

	ObjectReference subscriberRef;
	int subscriberType;
	int principalSubscriberType;
	int addressType;
	ObjectReference subscriptionReference;

	public static NotifySubscriptionRecipient newNotifySubscriptionRecipient(WTPrincipal principal, int addressType) throws WTException {
		NotifySubscriptionRecipient recipient = new NotifySubscriptionRecipient();
		recipient.initialize();
		recipient.subscriberRef = WTPrincipalReference.newWTPrincipalReference(principal);
		recipient.subscriberType = SUBSCRIBER_TYPE_PRINCIPAL;
		recipient.principalSubscriberType = principal instanceof WTUser ? PRINCIPAL_TYPE_USER
				: principal instanceof WTOrganization ? PRINCIPAL_TYPE_ORGANIZATION : PRINCIPAL_TYPE_GROUP;
		recipient.addressType = addressType;
		return recipient;
	}

	public static NotifySubscriptionRecipient newNotifySubscriptionRecipient(NotifySubscriptionRecipient template) throws WTException {
		NotifySubscriptionRecipient recipient = new NotifySubscriptionRecipient();
		recipient.initialize();
		recipient.subscriberRef = template.subscriberRef;
		recipient.subscriberType = template.subscriberType;
		recipient.principalSubscriberType = template.principalSubscriberType;
		recipient.addressType = template.addressType;
		return recipient;
	}

	public ArrayList<WTPrincipalReference> resolveSubscriptionRecipient(StandardEventNotificationDelegate targetObject) throws WTException {
		ArrayList<WTPrincipalReference> recipients = new ArrayList<WTPrincipalReference>();
		if (subscriberType != SUBSCRIBER_TYPE_PRINCIPAL || subscriberRef == null)
			return recipients;
		WTPrincipal principal = (WTPrincipal) subscriberRef.getObject();
		if (principal instanceof WTGroup) {
			for (Enumeration members = OrganizationServicesHelper.manager.members((WTGroup) principal, true); members.hasMoreElements();) {
				WTPrincipal member = (WTPrincipal) members.nextElement();
				if (member instanceof WTUser)
					recipients.add(WTPrincipalReference.newWTPrincipalReference(member));
			}
		} else if (principal != null) {
			recipients.add(WTPrincipalReference.newWTPrincipalReference(principal));
		}
		return recipients;
	}

	public boolean addressTypeHasPrecedence(int otherAddressType) {
		return addressType < otherAddressType;
	}

	public ObjectReference getSubscriberRef() {
		return subscriberRef;
	}

	public void setSubscriberRef(ObjectReference subscriberRef) throws WTPropertyVetoException {
		this.subscriberRef = subscriberRef;
	}

	public int getSubscriberType() {
		return subscriberType;
	}

	public int getPrincipalSubscriberType() {
		return principalSubscriberType;
	}

	public int getAddressType() {
		return addressType;
	}

	public void setAddressType(int addressType) throws WTPropertyVetoException {
		this.addressType = addressType;
	}

	public ObjectReference getSubscriptionReference() {
		return subscriptionReference;
	}

	public void setSubscriptionReference(ObjectReference subscriptionReference) throws WTPropertyVetoException {
		this.subscriptionReference = subscriptionReference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public String toString() {
		return CLASSNAME + " - subscriberRef: <" + subscriberRef + ">; subscriberType: " + subscriberType + "; principalSubscriberType: "
				+ principalSubscriberType + "; addressType: " + addressType;
	}

	public static final long EXTERNALIZATION_VERSION_UID = 8350184092284651120L;

	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		super.writeExternal(output);
		output.writeObject(subscriberRef);
		output.writeInt(subscriberType);
		output.writeInt(principalSubscriberType);
		output.writeInt(addressType);
		output.writeObject(subscriptionReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version = input.readLong();
		if (version != EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		super.readExternal(input);
		subscriberRef = (ObjectReference) input.readObject();
		subscriberType = input.readInt();
		principalSubscriberType = input.readInt();
		addressType = input.readInt();
		subscriptionReference = (ObjectReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(SUBSCRIBER_REF, subscriberRef, ObjectReference.class, true);
		output.setInt(SUBSCRIBER_TYPE, subscriberType);
		output.setInt(PRINCIPAL_SUBSCRIBER_TYPE, principalSubscriberType);
		output.setInt(ADDRESS_TYPE, addressType);
		output.writeObject(SUBSCRIPTION_REFERENCE, subscriptionReference, ObjectReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		subscriberRef = (ObjectReference) input.readObject(SUBSCRIBER_REF, subscriberRef, ObjectReference.class, true);
		subscriberType = input.getInt(SUBSCRIBER_TYPE);
		principalSubscriberType = input.getInt(PRINCIPAL_SUBSCRIBER_TYPE);
		addressType = input.getInt(ADDRESS_TYPE);
		subscriptionReference = (ObjectReference) input.readObject(SUBSCRIPTION_REFERENCE, subscriptionReference, ObjectReference.class, true);
	}
}
