package wt.notify;

import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.QueryKey;
import wt.fc.WTStringSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.util.WTException;

public interface NotificationManagerSvr {

	public String getEventResource(String key);

	public String getLocalizedEventResourceKey(String key, Locale locale);

	void processObjectNotifications(StandardEventNotificationDelegate[] objectDelegates, String[] eventKeys) throws WTException;

	void processDeferredCheckinEventTargets(StandardEventNotificationDelegate[] objectDelegates, StandardEventNotificationDelegate[] containerDelegates, StandardEventNotificationDelegate[] folderDelegates, String eventKey) throws WTException;

	void processDeferredNotificationEventTargets(QueryKey[] queryKeys) throws WTException;

	void processSubscriptionListenerNotifications(ObjectIdentifier identity, ObjectReference objectListener, StandardEventNotificationDelegate[] objectDelegates) throws WTException;

	void queueObjectNotification(Notifiable target, String eventKey) throws WTException;

	void queueObjectNotification(WTList targets, String eventKey) throws WTException;

	void queueObjectSubscriptionNotification(ObjectSubscription target) throws WTException;

	void queuePolicyListenerNotification(ObjectIdentifier target, String eventKey, NotificationSet notificationSet) throws WTException;

	void queuePolicyNotification(Notifiable target, String eventKey, NotificationList notificationList) throws WTException;

	void queuePolicyNotification(WTList targets, String eventKey, WTList notificationLists) throws WTException;

	void queueSubscriptionExpiration(ObjectSubscription target) throws WTException;

	void deleteSubscriptions(WTSet subscriptions, boolean enforceAccess) throws WTException;

	void unsubscribeToObject(Vector subs, boolean enforceAccess) throws WTException;

	void processContextNotifications(StandardEventNotificationDelegate[] objectDelegates, String[] events, String contextType) throws WTException;

	Enumeration getNotificationSets(WTStringSet contextKeys, ObjectIdentifier notifiableOID) throws WTException;

	String getLocalizedEvent(String key, Locale locale);
}
