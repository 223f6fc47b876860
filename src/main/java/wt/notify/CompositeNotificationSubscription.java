package wt.notify;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringMap;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class CompositeNotificationSubscription implements Serializable {

	static final long serialVersionUID = 1;

	private final NotificationSubscription notificationSubscription;
	private final WTCollection notifySubscriptionRecipients;
	private final WTCollection notifySubscriptionTargets;

	public CompositeNotificationSubscription(NotificationSubscription notificationSubscription, WTCollection notifySubscriptionRecipients,
			WTCollection notifySubscriptionTargets) {
		this.notificationSubscription = notificationSubscription;
		this.notifySubscriptionRecipients = notifySubscriptionRecipients == null ? new WTArrayList() : notifySubscriptionRecipients;
		this.notifySubscriptionTargets = notifySubscriptionTargets == null ? new WTArrayList() : notifySubscriptionTargets;
	}

	public NotificationSubscription getNotificationSubscription() {
		return notificationSubscription;
	}

	public ObjectIdentifier getNotificationSubscriptionOID() {
		return PersistenceHelper.getObjectIdentifier(notificationSubscription);
	}

	public ObjectReference getNotificationSubscriptionRef() throws WTException {
		return ObjectReference.newObjectReference(notificationSubscription);
	}

	public WTCollection getNotifySubscriptionRecipients() {
		return notifySubscriptionRecipients;
	}

	public WTCollection getNotifySubscriptionTargets() {
		return notifySubscriptionTargets;
	}

	public ConsolidatedTargets getConsolidatedTargets() throws WTException {
		ConsolidatedTargets consolidated = new ConsolidatedTargets();
		for (Iterator i = notifySubscriptionTargets.persistableIterator(); i.hasNext();) {
			NotifySubscriptionTarget target = (NotifySubscriptionTarget) i.next();
			consolidated.eventKeysAndAttributeValueMaps.put(target.getEvent(), target.getAttributeValueMap());
		}
		return consolidated;
	}

	public String toString() {
		return getClass().getName() + " - subscription: <" + notificationSubscription + ">; recipients: " + notifySubscriptionRecipients.size()
				+ "; targets: " + notifySubscriptionTargets.size();
	}

	public static class ConsolidatedTargets implements Serializable {

		static final long serialVersionUID = 1;

		private final HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps = new HashMap<String, WTStringMap>();

		public HashMap<String, WTStringMap> getEventKeysAndAttributeValueMaps() {
			return eventKeysAndAttributeValueMaps;
		}
	}
}
