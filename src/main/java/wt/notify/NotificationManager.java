package wt.notify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import wt.admin.AdminDomainRef;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.WTStringMap;
import wt.fc.WTStringSet;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.method.RemoteInterface;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.util.WTException;

@RemoteInterface
public interface NotificationManager {

	void send(Notification notification) throws NotificationException, WTException;

	Set<EventCategoryInformation> getEventCategoriesInformation(String category) throws WTException;

	void createDigestSchedule(String digestSchedule, ObjectReference adminPartOrgContRef, String queueName, String queueHelperClass) throws WTException;

	void createNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key, Vector principal_refs) throws WTException;

	void createNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key, Hashtable attributes, Vector principal_refs) throws WTException;

	void deleteNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key) throws WTException;

	void deleteNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key, Hashtable attributes) throws WTException;

	void deleteNotificationRules(AdminDomainRef domain_ref) throws WTException;

	void updateNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key, Vector new_principal_refs) throws WTException;

	void deleteSubscription(NotificationSubscription subscription) throws WTException;

	void deleteSubscription(ObjectReference subscriptionObjRef) throws WTException;

	void deleteSubscriptions(WTSet subscriptions) throws WTException;

	void replaceSubscriber(Collection<CompositeNotificationSubscription> subscriptions, WTPrincipal oldSubscriber, WTPrincipal newSubscriber) throws WTException;

	CompositeNotificationSubscription updateObjectSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribersIn, WTCollection deletedSubscriberRefsIn, HashMap<String, WTStringMap> stringMaps, boolean notifyCreateOrDelete, CompositeNotificationSubscription existingCompNotifySub) throws WTException;

	CompositeNotificationSubscription updateTypeBasedFolderSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribersIn, WTCollection deletedSubscriberRefsIn, ArrayList<String> subscribedTypes, HashMap<String, WTStringMap> stringMaps, boolean foldersAreContainerBased, CompositeNotificationSubscription existingCompNotifySub) throws WTException;

	CompositeNotificationSubscription updateTypeBasedContainerSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribersIn, WTCollection deletedSubscriberRefsIn, ArrayList<String> subscribedTypes, HashMap<String, WTStringMap> stringMaps, CompositeNotificationSubscription existingCompNotifySub) throws WTException;

	void unsubscribe(NotificationSubscription subscription, Persistable persistable, boolean deleteAll) throws WTException;

	void unsubscribe(ObjectReference subRef, WTReference targetRef, boolean deleteAll) throws WTException;

	void unsubscribe(ArrayList<NotificationSubscription> subscriptions, Persistable persistable, boolean deleteAll) throws WTException;

	void unsubscribe(ArrayList<ObjectReference> subRefs, WTReference targetRef, boolean deleteAll) throws WTException;

	void unsubscribe(Collection<CompositeNotificationSubscription> subscriptions, Persistable persistable, boolean deleteAll) throws WTException;

	void unsubscribe(Collection<CompositeNotificationSubscription> subscriptions, WTReference targetRef, boolean deleteAll) throws WTException;

	void unsubscribe(Collection<CompositeNotificationSubscription> subscriptions, Vector<Object> targets, boolean deleteAll) throws WTException;

	Enumeration getSubscriptions(Object subscriber, Notifiable notifiable, String eventKey) throws WTException;

	WTStringSet getRelevantEvents(Object obj) throws WTException;

	ArrayList getUserSubscriptions(WTUser user, Notifiable obj) throws WTException;

	Set<EventCategoryInformation> getEventCategoriesInformation(ArrayList eventNames, Integer getType) throws WTException;

	String getCategoryResource(String key) throws WTException;

	String getLocalizedCategory(String category, Locale locale) throws WTException;

	Collection<CompositeNotificationSubscription> getHomeSubscriptions(Persistable containerObjectRefParam, NotificationSubscription.SubscriberRole subscriberRoleParam, NotificationSubscription.IncludeSubscribersParentGroups includeSubscribersParentGroupsParam, NotificationSubscription.AddTargetMetaData addTargetMetaDataParam) throws WTException;

	CompositeNotificationSubscription getNotificationSubscription(ObjectIdentifier objectIdentifier, NotificationSubscription.CheckAccess checkAccessParam) throws WTException;

	Collection<CompositeNotificationSubscription> getNotificationSubscriptions(String subscriptionName, NotificationSubscription.CheckAccess checkAccessParam) throws WTException;

	Collection<CompositeNotificationSubscription> getNotificationSubscriptions(WTCollection subscribers, Persistable target, String eventKey, String category) throws WTException;

	Collection<CompositeNotificationSubscription> getNotificationSubscriptions(Notifiable subscriber, Persistable target, String eventKey, String category) throws WTException;

	Collection<CompositeNotificationSubscription> getNotificationSubscriptions(Notifiable target, WTPrincipal subscriber, String eventKey) throws WTException;

	Collection<CompositeNotificationSubscription> getNotificationSubscriptions(ObjectReference subscriber, ObjectReference target, String eventKey, String category) throws WTException;

	Collection<CompositeNotificationSubscription> getNotificationSubscriptions(Notifiable subscriber, String eventKey, Persistable target, NotificationSubscription.SubscriberRole subscriberRole, NotificationSubscription.IncludeOwnerRefSubscriber includeOwnerSubscriber, NotificationSubscription.IncludeSubscribersParentGroups includeSubscribersParentGroups, NotificationSubscription.SubscriberType subscriberType, NotificationSubscription.DeliveryMethod deliveryMethod, String category, NotificationSubscription.AddTargetMetaData addTargetMetaData, NotificationSubscription.CheckAccess checkAccess) throws WTException;

	Collection<CompositeNotificationSubscription> getNotificationSubscriptions(ObjectReference subscriberRef, String eventKey, ObjectReference targetRef, NotificationSubscription.SubscriberRole subscriberRole, NotificationSubscription.IncludeOwnerRefSubscriber includeOwner, NotificationSubscription.IncludeSubscribersParentGroups subscribersParentGroups, NotificationSubscription.SubscriberType subscriberType, NotificationSubscription.DeliveryMethod deliveryMethod, String category, NotificationSubscription.AddTargetMetaData addTargetMetaData, NotificationSubscription.CheckAccess checkAccess) throws WTException;

	long[] getNotificationSubscriptionIds(ObjectReference targetRef, String eventKey, NotificationSubscription.SubscriberType subscriberType, NotificationSubscription.DeliveryMethod deliveryMethod, String category, long[] subscriptionIds) throws WTException;

	Collection<CompositeNotificationSubscription> getNotificationSubscriptionsById(long[] subscriptionIds) throws WTException;

	WTCollection getNotificationSubscriptionRecipients(Notifiable subscriber, Persistable target, String eventKey, String key) throws WTException;

	WTCollection getNotificationSubscriptionRecipients(ObjectReference subscriberRef, ObjectReference targetRef, String eventKey, String category) throws WTException;

	WTCollection getNotificationSubscriptionTargets(Notifiable subscriber, Persistable target, String eventKey, String key) throws WTException;

	WTCollection getNotificationSubscriptionTargets(ObjectReference subscriberRef, ObjectReference targetRef, String eventKey, String category) throws WTException;

	QueryResult getNotificationSubscriptionsAsObjectSubscriptions(Notifiable owner, Persistable wtObject, String eventKey, String category) throws WTException;

	void subscribeToObject(Vector unresolvedSubscribers, ObjectSubscription subscription) throws WTException;

	CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription, NotifySubscriptionRecipient notifySubscriptionRecipient, WTReference targetRef, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException;

	CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription, NotifySubscriptionRecipient notifySubscriptionRecipient, Notifiable targetObject, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException;

	CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription, NotifySubscriptionRecipient notifySubscriptionRecipient, Notifiable targetObject, boolean applyToTargetChildren, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean dynamicSubscription, boolean deduceWhereToPersist) throws WTException;

	CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription, WTCollection notifySubscriptionRecipients, Notifiable targetObject, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException;

	CompositeNotificationSubscription createObjectSubscriptions(NotificationSubscription notificationSubscription, WTCollection notifySubscriptionRecipients, WTCollection targetObjects, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException;

	CompositeNotificationSubscription createObjectSubscriptions(NotificationSubscription notificationSubscription, WTCollection notifySubscriptionRecipients, WTCollection targetObjects, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean applyToTargetChildren, boolean deduceWhereToPersist) throws WTException;

	CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription, Vector<WTPrincipal> subscribers, WTReference targetRef, String eventKey, int subscriptionType) throws WTException;
}
