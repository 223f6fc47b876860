package wt.notify;

import java.io.Serializable;
import java.util.HashMap;

import wt.fc.WTStringMap;
import wt.fc.collections.WTCollection;

public class NotificationSubscriptionComponents implements Serializable {

	static final long serialVersionUID = 1;

	private final NotificationSubscription notificationSubscription;
	private final WTCollection notifySubscriptionRecipients;
	private final WTCollection targetObjects;
	private final HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps;
	private final boolean applyToTargetChildren;
	private final boolean deduceWhereToPersist;

	public NotificationSubscriptionComponents(NotificationSubscription notificationSubscription, WTCollection notifySubscriptionRecipients,
			WTCollection targetObjects, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean applyToTargetChildren, boolean deduceWhereToPersist) {
		this.notificationSubscription = notificationSubscription;
		this.notifySubscriptionRecipients = notifySubscriptionRecipients;
		this.targetObjects = targetObjects;
		this.eventKeysAndAttributeValueMaps = eventKeysAndAttributeValueMaps;
		this.applyToTargetChildren = applyToTargetChildren;
		this.deduceWhereToPersist = deduceWhereToPersist;
	}

	public NotificationSubscription getNotificationSubscription() {
		return notificationSubscription;
	}

	public WTCollection getNotifySubscriptionRecipients() {
		return notifySubscriptionRecipients;
	}

	public WTCollection getTargetObjects() {
		return targetObjects;
	}

	public HashMap<String, WTStringMap> getEventKeysAndAttributeValueMaps() {
		return eventKeysAndAttributeValueMaps;
	}

	public boolean isApplyToTargetChildren() {
		return applyToTargetChildren;
	}

	public boolean isDeduceWhereToPersist() {
		return deduceWhereToPersist;
	}
}
