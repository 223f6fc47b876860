package wt.notify;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.WTStringMap;
import wt.fc.WTStringSet;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.org.OrganizationServicesHelper;
import wt.org.WTGroup;
import wt.org.WTOrganization;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownership;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;

public class NotificationDataModelManager {

	private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.Notification");

	private static final String OID = "thePersistInfo.theObjectIdentifier.id";
	private static final String SUBSCRIPTION_ID = "subscriptionReference.key.id";
	private static final String TARGET_ID = "targetRef.key.id";
	private static final String SUBSCRIBER_ID = "subscriberRef.key.id";

	private final boolean transferOnRevise;
	private final String userSubscriptionsReviseAction;
	private final String wfSynchRobotSubscriptionsReviseAction;

	public NotificationDataModelManager(boolean transferOnRevise, String userSubscriptionsReviseAction, String wfSynchRobotSubscriptionsReviseAction) {
		this.transferOnRevise = transferOnRevise;
		this.userSubscriptionsReviseAction = userSubscriptionsReviseAction;
		this.wfSynchRobotSubscriptionsReviseAction = wfSynchRobotSubscriptionsReviseAction;
	}

	public boolean isTransferOnRevise() {
		return transferOnRevise;
	}

	public String getUserSubscriptionsReviseAction() {
		return userSubscriptionsReviseAction;
	}

	public String getWfSynchRobotSubscriptionsReviseAction() {
		return wfSynchRobotSubscriptionsReviseAction;
	}

	// ---- creation

	public CompositeNotificationSubscription createObjectSubscriptions(NotificationSubscription subscription, WTCollection recipients, WTCollection targetObjects,
			boolean applyToTargetChildren, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean dynamicSubscription, boolean deduceWhereToPersist)
			throws WTException {
		WTArrayList targets = new WTArrayList();
		for (Iterator i = targetObjects.persistableIterator(); i.hasNext();) {
			Persistable target = (Persistable) i.next();
			targets.addAll(newInstanceTargets(target, applyToTargetChildren, eventKeysAndAttributeValueMaps));
		}
		return persist(subscription, recipients, targets);
	}

	public WTCollection createObjectSubscriptionsMulti(Collection<NotificationSubscriptionComponents> componentsCollection) throws WTException {
		WTArrayList subscriptions = new WTArrayList();
		if (componentsCollection == null) {
			return subscriptions;
		}
		for (NotificationSubscriptionComponents components : componentsCollection) {
			CompositeNotificationSubscription composite = createObjectSubscriptions(components.getNotificationSubscription(),
					components.getNotifySubscriptionRecipients(), components.getTargetObjects(), components.isApplyToTargetChildren(),
					components.getEventKeysAndAttributeValueMaps(), false, components.isDeduceWhereToPersist());
			subscriptions.add(composite.getNotificationSubscription());
		}
		return subscriptions;
	}

	public CompositeNotificationSubscription createTypeBasedContainerSubscriptions(NotificationSubscription subscription, WTCollection recipients,
			WTCollection targetContainers, ArrayList<String> targetTypes, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps) throws WTException {
		return persist(subscription, recipients, newTypeTargets(targetContainers, targetTypes, eventKeysAndAttributeValueMaps));
	}

	public CompositeNotificationSubscription createTypeBasedFolderSubscriptions(NotificationSubscription subscription, WTCollection recipients,
			WTCollection targetFolders, ArrayList<String> targetTypes, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist)
			throws WTException {
		return persist(subscription, recipients, newTypeTargets(targetFolders, targetTypes, eventKeysAndAttributeValueMaps));
	}

	// ---- updates

	public CompositeNotificationSubscription updateObjectSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribers,
			WTCollection deletedSubscriberRefs, boolean notifyCreateOrDelete, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps,
			boolean applyToTargetChildren, CompositeNotificationSubscription existing) throws WTException {
		subscription = updateSubscription(subscription, insertedSubscribers, deletedSubscriberRefs);
		if (eventKeysAndAttributeValueMaps != null && !eventKeysAndAttributeValueMaps.isEmpty()) {
			Map<Long, Persistable> targetObjects = new LinkedHashMap<Long, Persistable>();
			WTArrayList obsolete = new WTArrayList();
			for (Iterator i = targetsOf(id(subscription)).persistableIterator(); i.hasNext();) {
				NotifySubscriptionTarget target = (NotifySubscriptionTarget) i.next();
				obsolete.add(target);
				ObjectReference targetRef = target.getTargetRef();
				if (targetRef != null && !targetObjects.containsKey(targetRef.getKey().getId())) {
					try {
						targetObjects.put(targetRef.getKey().getId(), PersistenceServerHelper.manager.restore((ObjectIdentifier) targetRef.getKey()));
					}
					catch (ObjectNoLongerExistsException e) {
						NOTIFY_LOGGER.debug("updateObjectSubscriptions: target no longer exists " + targetRef, e);
					}
				}
			}
			PersistenceServerHelper.manager.remove(obsolete);
			WTArrayList targets = new WTArrayList();
			for (Persistable target : targetObjects.values()) {
				targets.addAll(newInstanceTargets(target, applyToTargetChildren, eventKeysAndAttributeValueMaps));
			}
			storeTargets(subscription, targets);
		}
		return getComposite(subscription, true);
	}

	public CompositeNotificationSubscription updateTypeBasedFolderSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribers,
			WTCollection deletedSubscriberRefs, ArrayList<String> subscribedTypes, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps,
			boolean foldersAreContainerBased, CompositeNotificationSubscription existing) throws WTException {
		return updateTypeBased(subscription, insertedSubscribers, deletedSubscriberRefs, subscribedTypes, eventKeysAndAttributeValueMaps);
	}

	public CompositeNotificationSubscription updateTypeBasedContainerSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribers,
			WTCollection deletedSubscriberRefs, ArrayList<String> subscribedTypes, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps,
			CompositeNotificationSubscription existing) throws WTException {
		return updateTypeBased(subscription, insertedSubscribers, deletedSubscriberRefs, subscribedTypes, eventKeysAndAttributeValueMaps);
	}

	private CompositeNotificationSubscription updateTypeBased(NotificationSubscription subscription, WTCollection insertedSubscribers,
			WTCollection deletedSubscriberRefs, ArrayList<String> subscribedTypes, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps)
			throws WTException {
		subscription = updateSubscription(subscription, insertedSubscribers, deletedSubscriberRefs);
		boolean typesChanged = subscribedTypes != null && !subscribedTypes.isEmpty();
		boolean eventsChanged = eventKeysAndAttributeValueMaps != null && !eventKeysAndAttributeValueMaps.isEmpty();
		if (typesChanged || eventsChanged) {
			WTArrayList contexts = new WTArrayList();
			Set<String> types = new HashSet<String>();
			HashMap<String, WTStringMap> events = new HashMap<String, WTStringMap>();
			Set<Long> contextIds = new HashSet<Long>();
			WTArrayList obsolete = new WTArrayList();
			for (Iterator i = targetsOf(id(subscription)).persistableIterator(); i.hasNext();) {
				NotifySubscriptionTarget target = (NotifySubscriptionTarget) i.next();
				obsolete.add(target);
				types.add(target.getTargetType());
				events.put(target.getEvent(), target.getAttributeValueMap());
				if (target.getTargetRef() != null && contextIds.add(target.getTargetRef().getKey().getId())) {
					contexts.add(target.getTargetRef());
				}
			}
			PersistenceServerHelper.manager.remove(obsolete);
			storeTargets(subscription, newTypeTargets(contexts, typesChanged ? subscribedTypes : new ArrayList<String>(types),
					eventsChanged ? eventKeysAndAttributeValueMaps : events));
		}
		return getComposite(subscription, true);
	}

	private NotificationSubscription updateSubscription(NotificationSubscription subscription, WTCollection insertedSubscribers, WTCollection deletedSubscriberRefs)
			throws WTException {
		subscription = (NotificationSubscription) PersistenceHelper.manager.modify(subscription);
		long subscriptionId = id(subscription);
		if (deletedSubscriberRefs != null && !deletedSubscriberRefs.isEmpty()) {
			Set<Long> deleted = new HashSet<Long>();
			for (Iterator i = deletedSubscriberRefs.referenceIterator(); i.hasNext();) {
				deleted.add(((WTReference) i.next()).getKey().getId());
			}
			WTArrayList removed = new WTArrayList();
			for (Iterator i = recipientsOf(subscriptionId).persistableIterator(); i.hasNext();) {
				NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) i.next();
				if (deleted.contains(id(recipient)) || (recipient.getSubscriberRef() != null && deleted.contains(recipient.getSubscriberRef().getKey().getId()))) {
					removed.add(recipient);
				}
			}
			PersistenceServerHelper.manager.remove(removed);
		}
		if (insertedSubscribers != null && !insertedSubscribers.isEmpty()) {
			storeRecipients(subscription, insertedSubscribers);
		}
		return subscription;
	}

	public void replaceSubscriber(Collection<CompositeNotificationSubscription> subscriptions, WTPrincipal oldSubscriber, WTPrincipal newSubscriber)
			throws WTException {
		long oldId = id(oldSubscriber);
		WTPrincipalReference newRef = WTPrincipalReference.newWTPrincipalReference(newSubscriber);
		WTArrayList changed = new WTArrayList();
		for (CompositeNotificationSubscription composite : subscriptions) {
			for (Iterator i = recipientsOf(composite.getNotificationSubscriptionOID().getId()).persistableIterator(); i.hasNext();) {
				NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) i.next();
				if (recipient.getSubscriberRef() != null && recipient.getSubscriberRef().getKey().getId() == oldId) {
					try {
						recipient.setSubscriberRef(newRef);
					}
					catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
					recipient.principalSubscriberType = principalType(newSubscriber);
					changed.add(recipient);
				}
			}
			NotificationSubscription subscription = composite.getNotificationSubscription();
			if (ownerId(subscription) == oldId) {
				subscription.setOwnership(Ownership.newOwnership(newRef));
				changed.add(subscription);
			}
		}
		PersistenceServerHelper.manager.update(changed);
	}

	public void changeNotificationSubscriptionOwner(Collection<CompositeNotificationSubscription> subscriptions, WTPrincipal oldPrincipal) throws WTException {
		long oldId = id(oldPrincipal);
		WTPrincipalReference newOwner = WTPrincipalReference.newWTPrincipalReference(SessionHelper.getPrincipal());
		WTArrayList changed = new WTArrayList();
		for (CompositeNotificationSubscription composite : subscriptions) {
			NotificationSubscription subscription = composite.getNotificationSubscription();
			if (ownerId(subscription) == oldId) {
				subscription.setOwnership(Ownership.newOwnership(newOwner));
				changed.add(subscription);
			}
		}
		PersistenceServerHelper.manager.update(changed);
	}

	public void addEventToObject(ObjectIdentifier targetId, String eventKey) throws WTException {
		Persistable target;
		try {
			target = PersistenceServerHelper.manager.restore(targetId);
		}
		catch (ObjectNoLongerExistsException e) {
			return;
		}
		if (!(target instanceof Notifiable) || eventKey == null) {
			return;
		}
		Notifiable notifiable = (Notifiable) target;
		WTStringSet events = notifiable.getEventSet();
		if (events != null && events.contains(eventKey)) {
			return;
		}
		if (events == null) {
			events = new WTStringSet();
		}
		events.add(eventKey);
		notifiable.setEventSet(events);
		PersistenceServerHelper.manager.update(notifiable, false);
	}

	public void removeObjectEvents(ObjectIdentifier targetId, WTStringSet events, boolean update) throws WTException {
		Persistable target;
		try {
			target = PersistenceServerHelper.manager.restore(targetId);
		}
		catch (ObjectNoLongerExistsException e) {
			return;
		}
		if (!(target instanceof Notifiable) || events == null || ((Notifiable) target).getEventSet() == null) {
			return;
		}
		Notifiable notifiable = (Notifiable) target;
		if (notifiable.getEventSet().removeAll(events) && update) {
			PersistenceServerHelper.manager.update(notifiable, false);
		}
	}

	// ---- deletion

	public void unsubscribe(ArrayList<ObjectReference> subscriptionRefs, WTReference targetRef, boolean deleteAll) throws WTException {
		Vector<Object> targets = new Vector<Object>();
		targets.add(targetRef);
		for (ObjectReference subscriptionRef : subscriptionRefs) {
			unsubscribe(subscriptionRef.getKey().getId(), targets, deleteAll);
		}
	}

	public void unsubscribe(Collection<CompositeNotificationSubscription> subscriptions, Vector<Object> targets, boolean deleteAll) throws WTException {
		for (CompositeNotificationSubscription composite : subscriptions) {
			unsubscribe(composite.getNotificationSubscriptionOID().getId(), targets, deleteAll);
		}
	}

	private void unsubscribe(long subscriptionId, Vector<Object> targets, boolean deleteAll) throws WTException {
		if (deleteAll) {
			deleteSubscription(subscriptionId, null);
			return;
		}
		Set<Long> targetIds = new HashSet<Long>();
		for (Object target : targets) {
			targetIds.add(target instanceof WTReference ? ((WTReference) target).getKey().getId() : id((Persistable) target));
		}
		WTArrayList removed = new WTArrayList();
		int remaining = 0;
		for (Iterator i = targetsOf(subscriptionId).persistableIterator(); i.hasNext();) {
			NotifySubscriptionTarget target = (NotifySubscriptionTarget) i.next();
			if (target.getTargetRef() != null && targetIds.contains(target.getTargetRef().getKey().getId())) {
				removed.add(target);
			}
			else {
				remaining++;
			}
		}
		if (remaining == 0) {
			deleteSubscription(subscriptionId, null);
		}
		else {
			PersistenceServerHelper.manager.remove(removed);
		}
	}

	public void deleteSubscriptions(WTSet subscriptions, boolean enforceAccess) throws WTException {
		for (Iterator i = subscriptions.persistableIterator(); i.hasNext();) {
			Persistable subscription = (Persistable) i.next();
			deleteSubscription(id(subscription), enforceAccess ? subscription : null);
		}
	}

	public void deleteExpiredSubscriptions(Timestamp time) throws WTException {
		QuerySpec spec = new QuerySpec(NotificationSubscription.class);
		spec.appendWhere(new SearchCondition(NotificationSubscription.class, NotificationSubscription.EXPIRATION_TIME, SearchCondition.LESS_THAN, time),
				new int[] { 0 });
		QueryResult expired = PersistenceServerHelper.manager.query(spec);
		while (expired.hasMoreElements()) {
			deleteSubscription(id((Persistable) expired.nextElement()), null);
		}
	}

	public void removeSubscriptionsForDeletedTargetObjects(StandardEventNotificationDelegate[] delegates) throws WTException {
		if (delegates == null || delegates.length == 0) {
			return;
		}
		Set<Long> targetIds = new HashSet<Long>();
		for (StandardEventNotificationDelegate delegate : delegates) {
			if (delegate != null && delegate.getObjectID() != null) {
				targetIds.add(delegate.getObjectID().getId());
			}
		}
		if (targetIds.isEmpty()) {
			return;
		}
		QuerySpec spec = new QuerySpec(NotifySubscriptionTarget.class);
		spec.appendWhere(new SearchCondition(NotifySubscriptionTarget.class, TARGET_ID, toArray(targetIds)), new int[] { 0 });
		Set<Long> subscriptionIds = new HashSet<Long>();
		WTArrayList removed = new WTArrayList();
		for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
			NotifySubscriptionTarget target = (NotifySubscriptionTarget) result.nextElement();
			removed.add(target);
			subscriptionIds.add(target.getSubscriptionReference().getKey().getId());
		}
		PersistenceServerHelper.manager.remove(removed);
		for (Long subscriptionId : subscriptionIds) {
			if (targetsOf(subscriptionId).isEmpty()) {
				deleteSubscription(subscriptionId, null);
			}
		}
	}

	private void deleteSubscription(long subscriptionId, Persistable accessChecked) throws WTException {
		if (accessChecked != null) {
			PersistenceHelper.manager.delete(accessChecked);
		}
		PersistenceServerHelper.manager.remove(targetsOf(subscriptionId));
		PersistenceServerHelper.manager.remove(recipientsOf(subscriptionId));
		if (accessChecked != null) {
			return;
		}
		try {
			PersistenceServerHelper.manager.remove(PersistenceServerHelper.manager.restore(
					ObjectIdentifier.newObjectIdentifier(NotificationSubscription.class, subscriptionId)));
		}
		catch (ObjectNoLongerExistsException e) {
			NOTIFY_LOGGER.debug("deleteSubscription: already deleted " + subscriptionId);
		}
	}

	// ---- queries

	public CompositeNotificationSubscription getNotificationSubscription(ObjectIdentifier oid, NotificationSubscription.CheckAccess checkAccess) throws WTException {
		QuerySpec spec = new QuerySpec(NotificationSubscription.class);
		spec.appendWhere(new SearchCondition(NotificationSubscription.class, OID, SearchCondition.EQUAL, oid.getId()), new int[] { 0 });
		QueryResult result = find(spec, checkAccess);
		return result.hasMoreElements() ? getComposite((NotificationSubscription) result.nextElement(), true) : null;
	}

	public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(String name, NotificationSubscription.CheckAccess checkAccess)
			throws WTException {
		QuerySpec spec = new QuerySpec(NotificationSubscription.class);
		spec.appendWhere(new SearchCondition(NotificationSubscription.class, NotificationSubscription.NAME, SearchCondition.EQUAL, name), new int[] { 0 });
		ArrayList<CompositeNotificationSubscription> composites = new ArrayList<CompositeNotificationSubscription>();
		for (QueryResult result = find(spec, checkAccess); result.hasMoreElements();) {
			composites.add(getComposite((NotificationSubscription) result.nextElement(), true));
		}
		return composites;
	}

	public Collection<CompositeNotificationSubscription> getNotificationSubscriptionsById(long[] subscriptionIds) throws WTException {
		ArrayList<CompositeNotificationSubscription> composites = new ArrayList<CompositeNotificationSubscription>();
		if (subscriptionIds == null || subscriptionIds.length == 0) {
			return composites;
		}
		QuerySpec spec = new QuerySpec(NotificationSubscription.class);
		spec.appendWhere(new SearchCondition(NotificationSubscription.class, OID, subscriptionIds), new int[] { 0 });
		for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
			composites.add(getComposite((NotificationSubscription) result.nextElement(), true));
		}
		return composites;
	}

	public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(ObjectReference subscriberRef, String eventKey, ObjectReference targetRef,
			NotificationSubscription.SubscriberRole subscriberRole, NotificationSubscription.IncludeOwnerRefSubscriber includeOwner,
			NotificationSubscription.IncludeSubscribersParentGroups parentGroups, NotificationSubscription.SubscriberType subscriberType,
			NotificationSubscription.DeliveryMethod deliveryMethod, String category, NotificationSubscription.AddTargetMetaData addTargetMetaData,
			NotificationSubscription.CheckAccess checkAccess) throws WTException {
		Collection<NotificationSubscription> subscriptions = candidates(targetRef, eventKey, category);
		ArrayList<CompositeNotificationSubscription> composites = new ArrayList<CompositeNotificationSubscription>();
		Set<Long> subscriberIds = subscriberIds(subscriberRef, parentGroups);
		for (NotificationSubscription subscription : subscriptions) {
			if (!matchesDelivery(subscription, deliveryMethod)) {
				continue;
			}
			if (subscriberRef != null && !matchesSubscriber(subscription, subscriberIds, subscriberRole, includeOwner, subscriberType)) {
				continue;
			}
			if (subscriberRef == null && subscriberType != null && !hasRecipientOfType(subscription, subscriberType)) {
				continue;
			}
			if (checkAccess == NotificationSubscription.CheckAccess.YES && !accessible(subscription)) {
				continue;
			}
			composites.add(getComposite(subscription, addTargetMetaData != NotificationSubscription.AddTargetMetaData.NO));
		}
		return composites;
	}

	public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(WTCollection subscribers, ObjectReference targetRef,
			NotificationSubscription.IncludeOwnerRefSubscriber includeOwner, boolean includeParentGroups, String eventKey, String category) throws WTException {
		Set<Long> subscriberIds = new HashSet<Long>();
		if (subscribers != null) {
			for (Iterator i = subscribers.referenceIterator(); i.hasNext();) {
				subscriberIds.addAll(subscriberIds(ObjectReference.newObjectReference((ObjectIdentifier) ((WTReference) i.next()).getKey()),
						includeParentGroups ? NotificationSubscription.IncludeSubscribersParentGroups.YES : NotificationSubscription.IncludeSubscribersParentGroups.NO));
			}
		}
		ArrayList<CompositeNotificationSubscription> composites = new ArrayList<CompositeNotificationSubscription>();
		for (NotificationSubscription subscription : candidates(targetRef, eventKey, category)) {
			if (subscribers == null || matchesSubscriber(subscription, subscriberIds, NotificationSubscription.SubscriberRole.SUBSCRIBER, includeOwner, null)) {
				composites.add(getComposite(subscription, true));
			}
		}
		return composites;
	}

	public long[] getNotificationSubscriptionIds(ObjectReference targetRef, String eventKey, NotificationSubscription.SubscriberType subscriberType,
			NotificationSubscription.DeliveryMethod deliveryMethod, String category, long[] subscriptionIds) throws WTException {
		Set<Long> within = null;
		if (subscriptionIds != null) {
			within = new HashSet<Long>();
			for (long subscriptionId : subscriptionIds) {
				within.add(subscriptionId);
			}
		}
		ArrayList<Long> ids = new ArrayList<Long>();
		for (NotificationSubscription subscription : candidates(targetRef, eventKey, category)) {
			long subscriptionId = id(subscription);
			if ((within == null || within.contains(subscriptionId)) && matchesDelivery(subscription, deliveryMethod)
					&& (subscriberType == null || hasRecipientOfType(subscription, subscriberType))) {
				ids.add(subscriptionId);
			}
		}
		long[] result = new long[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	public WTCollection getNotificationSubscriptionRecipients(ObjectReference subscriberRef, ObjectReference targetRef, boolean includeParentGroups,
			String eventKey, String category) throws WTException {
		WTArrayList recipients = new WTArrayList();
		Set<Long> subscriberIds = subscriberIds(subscriberRef, includeParentGroups ? NotificationSubscription.IncludeSubscribersParentGroups.YES
				: NotificationSubscription.IncludeSubscribersParentGroups.NO);
		for (NotificationSubscription subscription : candidates(targetRef, eventKey, category)) {
			for (Iterator i = recipientsOf(id(subscription)).persistableIterator(); i.hasNext();) {
				NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) i.next();
				if (subscriberRef == null || (recipient.getSubscriberRef() != null && subscriberIds.contains(recipient.getSubscriberRef().getKey().getId()))) {
					recipients.add(recipient);
				}
			}
		}
		return recipients;
	}

	public WTCollection getNotificationSubscriptionTargets(ObjectReference subscriberRef, ObjectReference targetRef, boolean includeParentGroups,
			String eventKey, String category) throws WTException {
		WTArrayList targets = new WTArrayList();
		Set<Long> subscriberIds = subscriberIds(subscriberRef, includeParentGroups ? NotificationSubscription.IncludeSubscribersParentGroups.YES
				: NotificationSubscription.IncludeSubscribersParentGroups.NO);
		for (NotificationSubscription subscription : candidates(targetRef, eventKey, category)) {
			if (subscriberRef != null && !matchesSubscriber(subscription, subscriberIds, NotificationSubscription.SubscriberRole.SUBSCRIBER,
					NotificationSubscription.IncludeOwnerRefSubscriber.NO, null)) {
				continue;
			}
			for (Iterator i = targetsOf(id(subscription)).persistableIterator(); i.hasNext();) {
				NotifySubscriptionTarget target = (NotifySubscriptionTarget) i.next();
				if ((targetRef == null || refersTo(target.getTargetRef(), targetRef)) && matchesEvent(target.getEvent(), eventKey, category)) {
					targets.add(target);
				}
			}
		}
		return targets;
	}

	public QueryResult getNotificationSubscriptionsAsObjectSubscriptions(WTCollection notifiables, ObjectReference context,
			NotificationSubscription.IncludeOwnerRefSubscriber includeOwner, boolean includeParentGroups, String eventKey, String category) throws WTException {
		Vector<ObjectSubscription> objectSubscriptions = new Vector<ObjectSubscription>();
		for (CompositeNotificationSubscription composite : getNotificationSubscriptions(notifiables, context, includeOwner, includeParentGroups, eventKey,
				category)) {
			NotificationSubscription subscription = composite.getNotificationSubscription();
			for (Iterator r = composite.getNotifySubscriptionRecipients().persistableIterator(); r.hasNext();) {
				NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) r.next();
				for (Iterator t = composite.getNotifySubscriptionTargets().persistableIterator(); t.hasNext();) {
					NotifySubscriptionTarget target = (NotifySubscriptionTarget) t.next();
					if (!matchesEvent(target.getEvent(), eventKey, category)) {
						continue;
					}
					ObjectSubscription objectSubscription = ObjectSubscription.newObjectSubscription();
					try {
						objectSubscription.setEventKey(target.getEvent());
						objectSubscription.setSubject(subscription.getSubject());
						objectSubscription.setMessageBody(subscription.getMessage());
						objectSubscription.setSubscriptionKey(subscription.getSubscriptionKey());
						objectSubscription.setSubscriberRef(recipient.getSubscriberRef());
						objectSubscription.setTargetRef(target.getTargetObjectReference());
						objectSubscription.setExpirationTime(subscription.getExpirationTime());
					}
					catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
					objectSubscription.setOwnership(subscription.getOwnership());
					objectSubscriptions.add(objectSubscription);
				}
			}
		}
		return new QueryResult(new ObjectVector(objectSubscriptions));
	}

	public Collection<CompositeNotificationSubscription> getHomeSubscriptions(ObjectReference containerRef, NotificationSubscription.SubscriberRole subscriberRole,
			NotificationSubscription.IncludeSubscribersParentGroups parentGroups, NotificationSubscription.AddTargetMetaData addTargetMetaData) throws WTException {
		Map<Long, NotificationSubscription> subscriptions = new LinkedHashMap<Long, NotificationSubscription>();
		QuerySpec spec = new QuerySpec(NotifySubscriptionTarget.class);
		for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
			NotifySubscriptionTarget target = (NotifySubscriptionTarget) result.nextElement();
			if (containerRef == null || isInContainer(target, containerRef)) {
				NotificationSubscription subscription = target.getSubscription();
				if (subscription != null) {
					subscriptions.put(id(subscription), subscription);
				}
			}
		}
		Set<Long> subscriberIds = null;
		if (subscriberRole != null) {
			subscriberIds = subscriberIds(ObjectReference.newObjectReference(SessionHelper.getPrincipal()), parentGroups);
		}
		ArrayList<CompositeNotificationSubscription> composites = new ArrayList<CompositeNotificationSubscription>();
		for (NotificationSubscription subscription : subscriptions.values()) {
			if (subscriberIds == null
					|| matchesSubscriber(subscription, subscriberIds, subscriberRole, NotificationSubscription.IncludeOwnerRefSubscriber.NO, null)) {
				composites.add(getComposite(subscription, addTargetMetaData != NotificationSubscription.AddTargetMetaData.NO));
			}
		}
		return composites;
	}

	public Collection<CompositeNotificationSubscription> getSubscriptionsForTarget(ObjectReference targetRef, boolean addTargetObjectAttributes,
			boolean includeAllEvents) throws WTException {
		ArrayList<CompositeNotificationSubscription> composites = new ArrayList<CompositeNotificationSubscription>();
		for (NotificationSubscription subscription : candidates(targetRef, null, null)) {
			composites.add(getComposite(subscription, addTargetObjectAttributes));
		}
		return composites;
	}

	public Collection<CompositeNotificationSubscription> getSubscriptionsForTarget(SubscriptionTargetQueryKey queryKey, boolean addTargetObjectAttributes,
			WTStringSet notSubscribedEvents, String category, boolean checkExpiration) throws WTException {
		Map<Long, WTArrayList> targetsBySubscription = new LinkedHashMap<Long, WTArrayList>();
		WTStringSet foundEvents = new WTStringSet();
		for (Iterator i = matchingTargets(queryKey).iterator(); i.hasNext();) {
			NotifySubscriptionTarget target = (NotifySubscriptionTarget) i.next();
			if (category != null && !matchesEvent(target.getEvent(), null, category)) {
				continue;
			}
			foundEvents.add(target.getEvent());
			long subscriptionId = target.getSubscriptionReference().getKey().getId();
			WTArrayList targets = targetsBySubscription.get(subscriptionId);
			if (targets == null) {
				targets = new WTArrayList();
				targetsBySubscription.put(subscriptionId, targets);
			}
			targets.add(target);
		}
		addNotSubscribed(queryKey, foundEvents, notSubscribedEvents);
		ArrayList<CompositeNotificationSubscription> composites = new ArrayList<CompositeNotificationSubscription>();
		if (targetsBySubscription.isEmpty()) {
			return composites;
		}
		Timestamp now = new Timestamp(System.currentTimeMillis());
		QuerySpec spec = new QuerySpec(NotificationSubscription.class);
		spec.appendWhere(new SearchCondition(NotificationSubscription.class, OID, toArray(targetsBySubscription.keySet())), new int[] { 0 });
		for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
			NotificationSubscription subscription = (NotificationSubscription) result.nextElement();
			if (checkExpiration && subscription.getExpirationTime() != null && subscription.getExpirationTime().before(now)) {
				continue;
			}
			composites.add(new CompositeNotificationSubscription(subscription, recipientsOf(id(subscription)), targetsBySubscription.get(id(subscription))));
		}
		return composites;
	}

	public void findSubscriptionTargets(TypeBasedQueryKey queryKey, WTStringSet notSubscribedEvents) throws WTException {
		WTStringSet foundEvents = new WTStringSet();
		for (Object target : matchingTargets(queryKey)) {
			foundEvents.add(((NotifySubscriptionTarget) target).getEvent());
		}
		addNotSubscribed(queryKey, foundEvents, notSubscribedEvents);
	}

	public boolean hasNotificationSubscriptions(ObjectReference notifiable, String eventKey, ObjectReference context,
			NotificationSubscription.IncludeOwnerRefSubscriber includeOwner, NotificationSubscription.IncludeSubscribersParentGroups parentGroups)
			throws WTException {
		Set<Long> subscriberIds = subscriberIds(notifiable, parentGroups);
		for (NotificationSubscription subscription : candidates(context, eventKey, null)) {
			if (notifiable == null
					|| matchesSubscriber(subscription, subscriberIds, NotificationSubscription.SubscriberRole.SUBSCRIBER, includeOwner, null)) {
				return true;
			}
		}
		return false;
	}

	public boolean isSubscriber(WTPrincipalReference principal, ObjectReference subscriptionRef) throws WTException {
		WTPrincipal member = principal.getPrincipal();
		for (Iterator i = recipientsOf(subscriptionRef.getKey().getId()).persistableIterator(); i.hasNext();) {
			NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) i.next();
			ObjectReference subscriberRef = recipient.getSubscriberRef();
			if (subscriberRef == null) {
				continue;
			}
			if (subscriberRef.getKey().getId() == principal.getKey().getId()) {
				return true;
			}
			Persistable subscriber = subscriberRef.getObject();
			if (subscriber instanceof WTGroup && member != null && OrganizationServicesHelper.manager.isMember((WTGroup) subscriber, member)) {
				return true;
			}
		}
		return false;
	}

	// ---- query keys

	public TypeBasedQueryKey genTypeBasedQueryKey(WTStringSet events, ObjectIdentifier contextOID, WTStringSet targetTypes, WTStringMap attributeValueMap,
			boolean independentOfProductId) {
		return new TypeBasedQueryKey(events, contextOID, targetTypes, attributeValueMap, independentOfProductId);
	}

	public SubscriptionTargetQueryKey genInstanceBasedQueryKey(ObjectIdentifier targetOID, long branchID, ObjectIdentifier masterOID, WTStringSet events) {
		return new SubscriptionTargetQueryKey(events, targetOID, branchID, masterOID);
	}

	// ---- helpers

	private Collection matchingTargets(SubscriptionTargetQueryKey queryKey) throws WTException {
		ArrayList targets = new ArrayList();
		if (queryKey.getEvents() == null || queryKey.getEvents().isEmpty()) {
			return targets;
		}
		Set<Long> ids = new HashSet<Long>();
		if (queryKey.getTargetOID() != null) {
			ids.add(queryKey.getTargetOID().getId());
		}
		if (!(queryKey instanceof TypeBasedQueryKey)) {
			if (queryKey.getBranchID() != 0) {
				ids.add(queryKey.getBranchID());
			}
			if (queryKey.getMasterOID() != null) {
				ids.add(queryKey.getMasterOID().getId());
			}
		}
		if (ids.isEmpty()) {
			return targets;
		}
		QuerySpec spec = new QuerySpec(NotifySubscriptionTarget.class);
		spec.appendWhere(new SearchCondition(NotifySubscriptionTarget.class, TARGET_ID, toArray(ids)), new int[] { 0 });
		spec.appendAnd();
		spec.appendWhere(new SearchCondition(NotifySubscriptionTarget.class, NotifySubscriptionTarget.EVENT, (String[]) queryKey.getEvents().toArray(new String[0]), true),
				new int[] { 0 });
		for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
			NotifySubscriptionTarget target = (NotifySubscriptionTarget) result.nextElement();
			long refId = target.getTargetRef().getKey().getId();
			boolean typeBased = target.getTargetType() != null && target.getTargetType().length() != 0;
			if (queryKey instanceof TypeBasedQueryKey) {
				WTStringSet types = ((TypeBasedQueryKey) queryKey).getTargetTypeSet();
				if (!typeBased || (types != null && !types.contains(target.getTargetType()))) {
					continue;
				}
			}
			else {
				if (typeBased) {
					continue;
				}
				int refType = target.getTargetRefType();
				boolean matches = (refType == NotifySubscriptionTarget.REFTYPE_CONTROL_BRANCH_REFERENCE) ? refId == queryKey.getBranchID()
						: (refType == NotifySubscriptionTarget.REFTYPE_MASTER_REFERENCE) ? queryKey.getMasterOID() != null && refId == queryKey.getMasterOID().getId()
								: queryKey.getTargetOID() != null && refId == queryKey.getTargetOID().getId();
				if (!matches) {
					continue;
				}
			}
			targets.add(target);
		}
		return targets;
	}

	private static void addNotSubscribed(SubscriptionTargetQueryKey queryKey, WTStringSet foundEvents, WTStringSet notSubscribedEvents) {
		if (notSubscribedEvents == null || queryKey.getEvents() == null) {
			return;
		}
		for (String event : queryKey.getEvents()) {
			if (!foundEvents.contains(event)) {
				notSubscribedEvents.add(event);
			}
		}
	}

	private Collection<NotificationSubscription> candidates(ObjectReference targetRef, String eventKey, String category) throws WTException {
		Map<Long, NotificationSubscription> subscriptions = new LinkedHashMap<Long, NotificationSubscription>();
		if (targetRef == null && eventKey == null && category == null) {
			for (QueryResult result = PersistenceServerHelper.manager.query(new QuerySpec(NotificationSubscription.class)); result.hasMoreElements();) {
				NotificationSubscription subscription = (NotificationSubscription) result.nextElement();
				subscriptions.put(id(subscription), subscription);
			}
			return subscriptions.values();
		}
		QuerySpec spec = new QuerySpec(NotifySubscriptionTarget.class);
		boolean where = false;
		if (targetRef != null) {
			spec.appendWhere(new SearchCondition(NotifySubscriptionTarget.class, TARGET_ID, SearchCondition.EQUAL, targetRef.getKey().getId()), new int[] { 0 });
			where = true;
		}
		if (eventKey != null) {
			if (where) {
				spec.appendAnd();
			}
			spec.appendWhere(new SearchCondition(NotifySubscriptionTarget.class, NotifySubscriptionTarget.EVENT, SearchCondition.EQUAL, eventKey), new int[] { 0 });
		}
		Set<Long> subscriptionIds = new HashSet<Long>();
		for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
			NotifySubscriptionTarget target = (NotifySubscriptionTarget) result.nextElement();
			if (matchesEvent(target.getEvent(), null, category) && target.getSubscriptionReference() != null) {
				subscriptionIds.add(target.getSubscriptionReference().getKey().getId());
			}
		}
		if (subscriptionIds.isEmpty()) {
			return subscriptions.values();
		}
		QuerySpec subscriptionSpec = new QuerySpec(NotificationSubscription.class);
		subscriptionSpec.appendWhere(new SearchCondition(NotificationSubscription.class, OID, toArray(subscriptionIds)), new int[] { 0 });
		for (QueryResult result = PersistenceServerHelper.manager.query(subscriptionSpec); result.hasMoreElements();) {
			NotificationSubscription subscription = (NotificationSubscription) result.nextElement();
			subscriptions.put(id(subscription), subscription);
		}
		return subscriptions.values();
	}

	private static boolean matchesEvent(String event, String eventKey, String category) throws WTException {
		if (eventKey != null && !eventKey.equals(event)) {
			return false;
		}
		if (category != null) {
			WTStringSet categories = EventAndCategoryConfiguration.getInstance().getEventCategories(event);
			return categories != null && categories.contains(category);
		}
		return true;
	}

	private static boolean matchesDelivery(NotificationSubscription subscription, NotificationSubscription.DeliveryMethod deliveryMethod) {
		if (deliveryMethod == null) {
			return true;
		}
		return subscription.isSendImmediate() == (deliveryMethod == NotificationSubscription.DeliveryMethod.IMMEDIATE);
	}

	private boolean matchesSubscriber(NotificationSubscription subscription, Set<Long> subscriberIds, NotificationSubscription.SubscriberRole role,
			NotificationSubscription.IncludeOwnerRefSubscriber includeOwner, NotificationSubscription.SubscriberType subscriberType) throws WTException {
		boolean owner = subscriberIds.contains(ownerId(subscription));
		if (role == NotificationSubscription.SubscriberRole.OWNER) {
			return owner;
		}
		if (owner && includeOwner == NotificationSubscription.IncludeOwnerRefSubscriber.YES) {
			return true;
		}
		for (Iterator i = recipientsOf(id(subscription)).persistableIterator(); i.hasNext();) {
			NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) i.next();
			if (recipient.getSubscriberRef() != null && subscriberIds.contains(recipient.getSubscriberRef().getKey().getId())
					&& (subscriberType == null || recipient.getPrincipalSubscriberType() == principalType(subscriberType))) {
				return true;
			}
		}
		return false;
	}

	private boolean hasRecipientOfType(NotificationSubscription subscription, NotificationSubscription.SubscriberType subscriberType) throws WTException {
		for (Iterator i = recipientsOf(id(subscription)).persistableIterator(); i.hasNext();) {
			if (((NotifySubscriptionRecipient) i.next()).getPrincipalSubscriberType() == principalType(subscriberType)) {
				return true;
			}
		}
		return false;
	}

	private static Set<Long> subscriberIds(ObjectReference subscriberRef, NotificationSubscription.IncludeSubscribersParentGroups parentGroups)
			throws WTException {
		Set<Long> ids = new HashSet<Long>();
		if (subscriberRef == null) {
			return ids;
		}
		ids.add(subscriberRef.getKey().getId());
		if (parentGroups == NotificationSubscription.IncludeSubscribersParentGroups.YES) {
			Persistable subscriber = subscriberRef.getObject();
			if (subscriber instanceof WTPrincipal) {
				for (Enumeration groups = OrganizationServicesHelper.manager.parentGroups((WTPrincipal) subscriber, true); groups.hasMoreElements();) {
					Object group = groups.nextElement();
					ids.add(group instanceof WTReference ? ((WTReference) group).getKey().getId() : id((Persistable) group));
				}
			}
		}
		return ids;
	}

	private static boolean accessible(NotificationSubscription subscription) throws WTException {
		try {
			PersistenceHelper.manager.refresh(PersistenceHelper.getObjectIdentifier(subscription));
			return true;
		}
		catch (WTException e) {
			return false;
		}
	}

	private static boolean isInContainer(NotifySubscriptionTarget target, ObjectReference containerRef) {
		ObjectReference targetRef = target.getTargetRef();
		if (targetRef == null) {
			return false;
		}
		if (refersTo(targetRef, containerRef)) {
			return true;
		}
		boolean enforced = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			Persistable object = targetRef.getObject();
			return object instanceof WTContained && ((WTContained) object).getContainerReference() != null
					&& ((WTContained) object).getContainerReference().getKey().getId() == containerRef.getKey().getId();
		}
		catch (RuntimeException e) {
			return false;
		}
		finally {
			SessionServerHelper.manager.setAccessEnforced(enforced);
		}
	}

	private static boolean refersTo(WTReference reference, WTReference other) {
		return reference != null && other != null && reference.getKey() != null && other.getKey() != null
				&& reference.getKey().getId() == other.getKey().getId();
	}

	private static int principalType(WTPrincipal principal) {
		return principal instanceof WTUser ? NotifySubscriptionRecipient.PRINCIPAL_TYPE_USER
				: principal instanceof WTOrganization ? NotifySubscriptionRecipient.PRINCIPAL_TYPE_ORGANIZATION : NotifySubscriptionRecipient.PRINCIPAL_TYPE_GROUP;
	}

	private static int principalType(NotificationSubscription.SubscriberType subscriberType) {
		switch (subscriberType) {
		case USER:
			return NotifySubscriptionRecipient.PRINCIPAL_TYPE_USER;
		case ORGANIZATION:
			return NotifySubscriptionRecipient.PRINCIPAL_TYPE_ORGANIZATION;
		default:
			return NotifySubscriptionRecipient.PRINCIPAL_TYPE_GROUP;
		}
	}

	private static long ownerId(NotificationSubscription subscription) {
		Ownership ownership = subscription.getOwnership();
		return (ownership == null || ownership.getOwner() == null || ownership.getOwner().getKey() == null) ? 0 : ownership.getOwner().getKey().getId();
	}

	private static long id(Persistable object) {
		return PersistenceHelper.getObjectIdentifier(object).getId();
	}

	private static long[] toArray(Collection<Long> ids) {
		long[] array = new long[ids.size()];
		int i = 0;
		for (Long id : ids) {
			array[i++] = id;
		}
		return array;
	}

	private static QueryResult find(QuerySpec spec, NotificationSubscription.CheckAccess checkAccess) throws WTException {
		return (checkAccess == NotificationSubscription.CheckAccess.YES) ? PersistenceHelper.manager.find(spec) : PersistenceServerHelper.manager.query(spec);
	}

	private static WTCollection recipientsOf(long subscriptionId) throws WTException {
		return bySubscription(NotifySubscriptionRecipient.class, subscriptionId);
	}

	private static WTCollection targetsOf(long subscriptionId) throws WTException {
		return bySubscription(NotifySubscriptionTarget.class, subscriptionId);
	}

	private static WTCollection bySubscription(Class type, long subscriptionId) throws WTException {
		QuerySpec spec = new QuerySpec(type);
		spec.appendWhere(new SearchCondition(type, SUBSCRIPTION_ID, SearchCondition.EQUAL, subscriptionId), new int[] { 0 });
		WTArrayList objects = new WTArrayList();
		for (QueryResult result = PersistenceServerHelper.manager.query(spec); result.hasMoreElements();) {
			objects.add((Persistable) result.nextElement());
		}
		return objects;
	}

	private static CompositeNotificationSubscription getComposite(NotificationSubscription subscription, boolean withTargets) throws WTException {
		long subscriptionId = id(subscription);
		return new CompositeNotificationSubscription(subscription, recipientsOf(subscriptionId), withTargets ? targetsOf(subscriptionId) : null);
	}

	private WTArrayList newInstanceTargets(Persistable target, boolean allVersions, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps)
			throws WTException {
		WTArrayList targets = new WTArrayList();
		ObjectReference targetRef = ObjectReference.newObjectReference(target);
		int refType = NotifySubscriptionTarget.REFTYPE_OBJECT_REFERENCE;
		if (allVersions && target instanceof Iterated && ((Iterated) target).getMaster() != null) {
			targetRef = ObjectReference.newObjectReference((Persistable) ((Iterated) target).getMaster());
			refType = NotifySubscriptionTarget.REFTYPE_MASTER_REFERENCE;
		}
		else if (target instanceof Mastered) {
			refType = NotifySubscriptionTarget.REFTYPE_MASTER_REFERENCE;
		}
		for (Map.Entry<String, WTStringMap> entry : eventKeysAndAttributeValueMaps.entrySet()) {
			targets.add(NotifySubscriptionTarget.newNotifySubscriptionTarget_InstanceBased(entry.getKey(), target instanceof Notifiable ? (Notifiable) target : null,
					targetRef, refType, allVersions, entry.getValue(), false));
		}
		return targets;
	}

	private static WTArrayList newTypeTargets(WTCollection contexts, Collection<String> types, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps)
			throws WTException {
		WTArrayList targets = new WTArrayList();
		for (Iterator i = contexts.referenceIterator(); i.hasNext();) {
			ObjectReference contextRef = ObjectReference.newObjectReference((ObjectIdentifier) ((WTReference) i.next()).getKey());
			for (String type : types) {
				for (Map.Entry<String, WTStringMap> entry : eventKeysAndAttributeValueMaps.entrySet()) {
					targets.add(NotifySubscriptionTarget.newNotifySubscriptionTarget_TypeBased(entry.getKey(), type, contextRef, entry.getValue()));
				}
			}
		}
		return targets;
	}

	private CompositeNotificationSubscription persist(NotificationSubscription subscription, WTCollection recipients, WTArrayList targets) throws WTException {
		subscription = (NotificationSubscription) PersistenceHelper.manager.save(subscription);
		WTCollection storedRecipients = storeRecipients(subscription, recipients);
		WTCollection storedTargets = storeTargets(subscription, targets);
		return new CompositeNotificationSubscription(subscription, storedRecipients, storedTargets);
	}

	private static WTCollection storeRecipients(NotificationSubscription subscription, WTCollection recipients) throws WTException {
		ObjectReference subscriptionRef = ObjectReference.newObjectReference(subscription);
		WTArrayList stored = new WTArrayList();
		try {
			for (Iterator i = recipients.persistableIterator(); i.hasNext();) {
				NotifySubscriptionRecipient recipient = (NotifySubscriptionRecipient) i.next();
				if (PersistenceHelper.isPersistent(recipient)) {
					recipient = NotifySubscriptionRecipient.newNotifySubscriptionRecipient(recipient);
				}
				recipient.setSubscriptionReference(subscriptionRef);
				stored.add(recipient);
			}
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		PersistenceServerHelper.manager.insert(stored);
		return stored;
	}

	private WTCollection storeTargets(NotificationSubscription subscription, WTArrayList targets) throws WTException {
		try {
			for (Iterator i = targets.persistableIterator(); i.hasNext();) {
				((NotifySubscriptionTarget) i.next()).setSubscription(subscription);
			}
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		PersistenceServerHelper.manager.insert(targets);
		Set<String> added = new HashSet<String>();
		for (Iterator i = targets.persistableIterator(); i.hasNext();) {
			NotifySubscriptionTarget target = (NotifySubscriptionTarget) i.next();
			ObjectReference targetRef = target.getTargetRef();
			if (targetRef != null && added.add(targetRef.getKey().getId() + "/" + target.getEvent())) {
				addEventToObject((ObjectIdentifier) targetRef.getKey(), target.getEvent());
			}
		}
		return targets;
	}
}
