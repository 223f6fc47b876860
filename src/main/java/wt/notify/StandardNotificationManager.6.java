package wt.notify;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.WTStringMap;
import wt.fc.WTStringSet;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTUser;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.vc.Iterated;

/**
 * Keeps no per-instance state. All subscription persistence is delegated to the static
 * dataModelManager, which every instance shares. Subscription queries go through
 * PersistenceHelper.
 */
public class StandardNotificationManager extends StandardManager implements NotificationManager, NotificationManagerSvr, Serializable {
  /**
   * Guards every debug call, so the message strings are only built when it is set.
   */
  private static boolean						DEBUG_LOGGER_ENABLED;
  private static final Logger					NOTIFY_LOGGER		= LogR.getLogger("wt.notify.notification");
	/**
	 * Static, so all instances delegate to the same data model manager.
	 */
	private static NotificationDataModelManager	dataModelManager;
	
  //--------------------------------------------------------------------
  // ----------------------------- delete methods -----------------------------
  //--------------------------------------------------------------------
	
	/**
	* Delete $subscription from the system.
	*/
  @Override
  public void deleteSubscription(NotificationSubscription subscription) throws WTException {
    // A null subscription is ignored. Otherwise it is wrapped as a reference in a one-element set,
    // so every delete goes through the set-based path.
    if (subscription != null) {
      ObjectReference objRef = ObjectReference.newObjectReference(subscription);
      WTHashSet set = new WTHashSet(1);
      set.add(objRef);
      deleteSubscriptions(set);
    }
  }
  
	/**
	* Delete the referenced subscription from the system.
	*/
  @Override
  public void deleteSubscription(ObjectReference subscriptionObjRef) throws WTException {
    // A null reference is ignored rather than rejected.
    if (subscriptionObjRef != null) {
      WTHashSet set = new WTHashSet(1);
      set.add(subscriptionObjRef);
      deleteSubscriptions(set);
    }
  }
  
	/**
	* Deletes the subscriptions in the $subscriptions set of ObjectReferences to the persisted subscriptions from the system.
	*/
  @Override
  public void deleteSubscriptions(WTSet subscriptions) throws WTException {
  	// The single-argument form always passes true.
  	deleteSubscriptions(subscriptions, true);
  }
  
	/**
	* Replace the subscriber $oldSubscriber with $newSubscriber in the given subscriptions.
	*/
  @Override
  public void replaceSubscriber(
    Collection<CompositeNotificationSubscription> subscriptions,
    WTPrincipal oldSubscriber,
    WTPrincipal newSubscriber) throws WTException {
  	// Does nothing, and raises no error, when any argument is null or the collection is empty.
  	if (subscriptions != null && !subscriptions.isEmpty() && oldSubscriber != null && newSubscriber != null)
  		dataModelManager.replaceSubscriber(subscriptions, oldSubscriber, newSubscriber);
  }
  
  //--------------------------------------------------------------------
  // ----------------------- object subscription methods --------------------------
  //--------------------------------------------------------------------
	
	/**
	* Update an object based subscription.
	* The expiration is queued again when the expiration time of $subscription differs from the existing one.
	*/
  @Override
  public CompositeNotificationSubscription updateObjectSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribersIn, WTCollection deletedSubscriberRefsIn,
	HashMap<String, WTStringMap> stringMaps, boolean notifyCreateOrDelete, CompositeNotificationSubscription existingCompNotifySub) throws WTException {
	
	if (DEBUG_LOGGER_ENABLED)
		NOTIFY_LOGGER.debug("=> updateObjectSubscriptions() - IN: " + insertedSubscribersIn.size() + ", " + subscription);
	
	// Validation runs first, before the expiration test and before any transaction is started.
	_validateUpdateSubscriptionParameters(subscription, insertedSubscribersIn, deletedSubscriberRefsIn, stringMaps, existingCompNotifySub, "updateObjectSubscriptions()");
	// The expiration is only queued again when the new expiration is non-null and differs from the
	// stored one. A null new expiration never queues it again. The comparison is made against the
	// existing subscription before the update below runs, so it sees the old value.
	boolean expirationChanged = subscription.getExpirationTime() != null && !sameTime(subscription.getExpirationTime(), existingCompNotifySub.getNotificationSubscription().getExpirationTime());
	Transaction t = new Transaction();
	CompositeNotificationSubscription compNotify = null;
	try {
		t.start();
		compNotify = dataModelManager.updateObjectSubscriptions(subscription, insertedSubscribersIn, deletedSubscriberRefsIn
		, notifyCreateOrDelete, stringMaps, false, existingCompNotifySub);
		// Queued inside the transaction, so if queuing throws, the data model update above is
		// rolled back with it.
		if (compNotify != null && expirationChanged)
			queueSubscriptionExpiration(compNotify.getNotificationSubscription());
		t.commit();
		// Clearing t after commit tells the finally block that nothing is left to roll back. Any
		// exception thrown before this line leaves t set, so the whole update is rolled back.
		t = null;
	} catch (Exception e) {
		System.out.println("***** updateObjectSubscriptions() - caught exception: " + e);
		e.printStackTrace();
		throw new WTException(e);
	}
	finally {
		// Reached with t still set only when commit was not reached.
		if (t != null)
			t.rollback();
	}
	if (DEBUG_LOGGER_ENABLED)
		NOTIFY_LOGGER.debug("<= updateObjectSubscriptions() - OUT");
	return compNotify;
  }
  
	/**
	* Update a type based folder subscription (TargetBased NotificationSubscription).
	* The expiration is queued again when the expiration time of $subscription differs from the existing one.
	*
	* @param subscription - the subscription holding the new settings
	* @param insertedSubscribersIn - the subscribers to be added
	* @param deletedSubscriberRefsIn - the subscribers to be removed
	* @param subscribedTypes - the types (e.g. wt.doc.WTDocument) that are subscribed
	* @param stringMaps - the string maps for the subscription
	* @param foldersAreContainerBased - passed on to the data model manager
	* @param existingCompNotifySub - the existing subscription
	*/
  @Override
  public CompositeNotificationSubscription updateTypeBasedFolderSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribersIn, WTCollection deletedSubscriberRefsIn,
	ArrayList<String> subscribedTypes, HashMap<String, WTStringMap> stringMaps, boolean foldersAreContainerBased, CompositeNotificationSubscription existingCompNotifySub) throws WTException {
	
	// Validation runs first, before the expiration test and before any transaction is started.
	_validateUpdateTypeBasedFolderSubscriptionParameters(subscription, insertedSubscribersIn, deletedSubscriberRefsIn, subscribedTypes, stringMaps, existingCompNotifySub, "updateTypeBasedFolderSubscriptions");
	Transaction t = new Transaction();
	CompositeNotificationSubscription compNotify = null;
	// Same rule as in updateObjectSubscriptions: a non-null new expiration is compared with the
	// stored one before the update runs.
	boolean expirationChanged = subscription.getExpirationTime() != null && !sameTime(subscription.getExpirationTime(), existingCompNotifySub.getNotificationSubscription().getExpirationTime());
	try {
		t.start();
		compNotify = dataModelManager.updateTypeBasedFolderSubscriptions(subscription, insertedSubscribersIn, deletedSubscriberRefsIn
		, subscribedTypes, stringMaps, foldersAreContainerBased, existingCompNotifySub);
		NotificationSubscription m = compNotify.getNotificationSubscription();
		// Queued before commit, so a failure here rolls the update back.
		if (compNotify != null && expirationChanged)
			queueSubscriptionExpiration(m);
		t.commit();
		// After commit, t is cleared so the finally block does not roll back.
		t = null;
	} catch (Exception e) {
		System.out.println("***** updateTypeBasedFolderSubscriptions() - caught exception: " + e);
		e.printStackTrace();
		throw new WTException(e);
	}
	finally {
		if (t != null)
			t.rollback();
	}
	if (DEBUG_LOGGER_ENABLED)
		NOTIFY_LOGGER.debug("<= updateTypeBasedFolderSubscriptions() - OUT");
	
	return compNotify;
  }

	/**
	* Update a type based container subscription (TargetBased NotificationSubscription).
	* The expiration is queued again when the expiration time of $subscription differs from the existing one.
	*
	* @param subscription - the subscription holding the new settings
	* @param insertedSubscribersIn - the subscribers to be added
	* @param deletedSubscriberRefsIn - the subscribers to be removed
	* @param subscribedTypes - the types (e.g. wt.doc.WTDocument) for which the containers are subscribed
	* @param stringMaps - the string maps for the subscription
	* @param existingCompNotifySub - the existing subscription
	*/
  @Override
  public CompositeNotificationSubscription updateTypeBasedContainerSubscriptions(NotificationSubscription subscription, WTCollection insertedSubscribersIn, WTCollection deletedSubscriberRefsIn,
	ArrayList<String> subscribedTypes, HashMap<String, WTStringMap> stringMaps, CompositeNotificationSubscription existingCompNotifySub) throws WTException {
	
	_validateUpdateTypeBasedContainerSubscriptionParameters(subscription, insertedSubscribersIn, deletedSubscriberRefsIn, subscribedTypes, stringMaps, existingCompNotifySub, "updateTypeBasedFolderSubscriptions");
	Transaction t = new Transaction();
	CompositeNotificationSubscription compNotify = null;
	// Same rule as in updateObjectSubscriptions: a non-null new expiration is compared with the
	// stored one before the update runs.
	boolean expirationChanged = subscription.getExpirationTime() != null && !sameTime(subscription.getExpirationTime(), existingCompNotifySub.getNotificationSubscription().getExpirationTime());
	try {
		t.start();
		compNotify = dataModelManager.updateTypeBasedContainerSubscriptions(subscription, insertedSubscribersIn, deletedSubscriberRefsIn
		, subscribedTypes, stringMaps, existingCompNotifySub);
		NotificationSubscription m = compNotify.getNotificationSubscription();
		// Queued before commit, so a failure here rolls the update back.
		if (compNotify != null && expirationChanged)
			queueSubscriptionExpiration(m);
		t.commit();
		// After commit, t is cleared so the finally block does not roll back.
		t = null;
	} catch (Exception e) {
		System.out.println("***** updateTypeBasedContainerSubscriptions() - caught exception: " + e);
		e.printStackTrace();
		throw new WTException(e);
	}
	finally {
		if (t != null)
			t.rollback();
	}
	if (DEBUG_LOGGER_ENABLED)
		NOTIFY_LOGGER.debug("<= updateTypeBasedContainerSubscriptions() - OUT");
	return compNotify;
  }
    
	/**
	* Unsubscribes the subscription from the target.
	*/
  @Override
  public void unsubscribe(NotificationSubscription subscription, Persistable persistable, boolean deleteAll)
	throws WTException {
	ObjectReference subRef = null;
	ObjectReference targetRef = null;
  	if (subscription != null)
		subRef = ObjectReference.newObjectReference(subscription);

	if (persistable != null)
		targetRef = ObjectReference.newObjectReference(persistable);

	// A null subscription or persistable leaves its reference null, which the overload called here
	// rejects with a WTException.
	unsubscribe(subRef, targetRef, deleteAll);
  }
  
	/**
	* Unsubscribes the referenced subscription from the target.
	* Throws a WTException if either reference is null.
	*/
  @Override
  public void unsubscribe(ObjectReference subRef, WTReference targetRef, boolean deleteAll)
	throws WTException {
  	if (subRef == null || targetRef == null)
  		throw new WTException("Invalid input parameter.");
	// Wrapped in a one-element list so single and multiple unsubscribes share one path.
	ArrayList<ObjectReference> subList = new ArrayList<ObjectReference>(1);
	subList.add(subRef);
	unsubscribe(subList, targetRef, deleteAll);
  }
  
	/**
	* Unsubscribes the subscriptions from the target. Null subscriptions are skipped.
	*/
  @Override
  public void unsubscribe(ArrayList<NotificationSubscription> subscriptions, Persistable persistable, boolean deleteAll)
	throws WTException {
	ObjectReference targetRef = null;
	// A null persistable leaves targetRef null, and the reference overload then throws.
	if (persistable != null)
		targetRef = ObjectReference.newObjectReference(persistable);
	ArrayList<ObjectReference> subscriptionRefs = null;
	if (subscriptions != null) {
		subscriptionRefs = new ArrayList<ObjectReference>(subscriptions.size());
		// Null entries are dropped. If every entry is dropped, the empty list makes the reference
		// overload throw.
		for (NotificationSubscription subscription : subscriptions)
			if (subscription != null)
				subscriptionRefs.add(ObjectReference.newObjectReference(subscription));
	}
	unsubscribe(subscriptionRefs, targetRef, deleteAll);
  }
  
	/**
	* Unsubscribes the referenced subscriptions from the target.
	* Throws a WTException if the target is null or no subscriptions are given.
	*/
  @Override
  public void unsubscribe(ArrayList<ObjectReference> subRefs, WTReference targetRef, boolean deleteAll)
	throws WTException {
	// Here missing input is an error, not a no-op as in the Vector overload. This also rejects the
	// case where every subscription handed to the NotificationSubscription overload was null and
	// the list came out empty.
	if (targetRef == null || subRefs == null || subRefs.isEmpty())
		throw new WTException("Invalid input parameter.");
	dataModelManager.unsubscribe(subRefs, targetRef, deleteAll);
  }
  
	/**
	* Unsubscribes the subscriptions from the target.
	*/
  @Override
  public void unsubscribe(Collection<CompositeNotificationSubscription> subscriptions, Persistable persistable, boolean deleteAll)
	throws WTException {
	ObjectReference targetRef = null;
	if (persistable != null)
		targetRef = ObjectReference.newObjectReference(persistable);
	// A null persistable leaves targetRef null. The overload called here then throws on the first
	// subscription, or does nothing if there are none.
	unsubscribe(subscriptions, targetRef, deleteAll);
  }

	/**
	* Unsubscribes each of the subscriptions from the target.
	*/
  @Override
  public void unsubscribe(Collection<CompositeNotificationSubscription> subscriptions, WTReference targetRef, boolean deleteAll)
	throws WTException {
	// Each subscription is unsubscribed in its own call. A null targetRef therefore throws on the
	// first element, while an empty collection does nothing and does not throw. subscriptions
	// itself must not be null.
	for (CompositeNotificationSubscription subscription : subscriptions)
		unsubscribe(subscription.getNotificationSubscriptionRef(), targetRef, deleteAll);
  }
  
  /**
   * Removes a set of subscription targets from the subscriptions.
   * Nothing is done if either the subscriptions or the targets are null or empty.
   * 
   * @param subscriptions a collection of <CODE>CompositeNotificationSubscription</CODE> to unsubscribe.
   * @param targets the targets to unsubscribe from.
   * @param deleteAll passed on to the data model manager.
   */
  @Override
  public void unsubscribe(Collection<CompositeNotificationSubscription> subscriptions, Vector<Object> targets, boolean deleteAll) throws WTException {
  	// Null or empty input is ignored silently rather than rejected.
  	if (subscriptions != null && !subscriptions.isEmpty() && targets != null && !targets.isEmpty())
  		dataModelManager.unsubscribe(subscriptions, targets, deleteAll);
  }
  
	/**
	* Returns the ObjectSubscriptions with a matching subscriber, target and/or event key.
	* Criteria that are null are not used.
	*
	* @param subscriber - The subscriber. Can be an ObjectReference or Persistable; otherwise null is returned.
	* @param notifiable - The target.
	* @param eventKey - if null all eventKeys will match
  */
  @Override
  public Enumeration getSubscriptions(Object subscriber, Notifiable notifiable, String eventKey) 
  	throws WTException {
  	if (DEBUG_LOGGER_ENABLED)
		NOTIFY_LOGGER.debug("=> StandardNotificationManager.getSubscriptions - IN");
    // Build Query for ObjectSubscription objects
    QuerySpec qs = new QuerySpec(ObjectSubscription.class);
    if (subscriber != null) {
		ObjectIdentifier subscriberKey = null;
		// A subscriber that is neither an ObjectReference nor a Persistable ends the call with
		// null, not an empty enumeration, so callers must check for null.
		if (subscriber instanceof ObjectReference)
			subscriberKey = (ObjectIdentifier) ((ObjectReference) subscriber).getKey();
		else if (subscriber instanceof Persistable)
			subscriberKey = PersistenceHelper.getObjectIdentifier((Persistable) subscriber);
		else
			return null;
    	// Add the Subscriber ID as a Query criteria
    	qs.appendWhere(new SearchCondition(ObjectSubscription.class, "subscriberRef.key", "=", subscriberKey), new int[]{0});
		// AND is appended only when another criterion follows, so the where clause never ends in a
		// dangling AND.
		if (notifiable != null || eventKey != null)
			qs.appendAnd();
    }
    
	// notifiable must be a Persistable; the cast below throws ClassCastException otherwise.
	if (notifiable != null) {
		// Add the Notifiable ID as a Query criteria
		qs.appendWhere(new SearchCondition(ObjectSubscription.class, "targetRef.key", "=", PersistenceHelper.getObjectIdentifier((Persistable) notifiable)), new int[]{0});
		if (eventKey != null)
			qs.appendAnd();
	}
    if (eventKey != null)
    // Add the eventKey as a Query criteria
    	qs.appendWhere(new SearchCondition(ObjectSubscription.class, "eventKey", "=", eventKey), new int[]{0});
    // With subscriber, notifiable and eventKey all null, no condition is added and every
    // ObjectSubscription is returned.
    QueryResult qr = PersistenceHelper.manager.find(qs);
		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   getSubscriptions - OUT: " + qr.size());
    return qr;
  }
  
	/**
	* Discover all of the Notification Events that are relevant for the input object or referenced object.
	*/
  @Override
  public WTStringSet getRelevantEvents(Object obj) throws WTException {
  	if (DEBUG_LOGGER_ENABLED)
		NOTIFY_LOGGER.debug("=> StandardNotificationManager.getRelevantEvents - IN");
	WTStringSet evts = null;
	// A reference is resolved first, so the configuration lookup and the Iterated test below see
	// the object itself.
	if (obj instanceof WTReference)
	  obj = ((WTReference) obj).getObject();
	evts = EventAndCategoryConfiguration.getInstance().getRelevantEvents(obj);
	if (obj != null) {
		TypedUtility.getPersistedType(obj);
		
		// modify events are not offered for iterated objects, store events for no object
		if (obj instanceof Iterated)
			evts.remove("*/wt.fc.PersistenceManagerEvent/POST_MODIFY");
		
		// Removed after the configuration lookup for every non-null object, so whatever the
		// configuration returns, POST_STORE is never offered for an existing object.
		evts.remove("*/wt.fc.PersistenceManagerEvent/POST_STORE");
		
	}
	
	if (DEBUG_LOGGER_ENABLED)
		NOTIFY_LOGGER.debug("   getRelevantEvents - OUT: " + SubscriptionTargetKey.displayWTStringSet(evts));
	return evts;
  }

	/**
	* Returns an ArrayList that contains the Vectors of
	* ObjectSubscriptions on the input target whose subscriber is a principal.
	*
	* @return - An ArrayList of Vectors: [0] - modifiable subscriptions, [1] read only subscriptions.
	* A subscription is modifiable if its subscriber is the user or the user owns it.
	* If the target is null, both Vectors are empty.
	*/

  @Override
  public ArrayList getUserSubscriptions(WTUser user, Notifiable obj) throws WTException
  {
    // Get the User
    if (user == null) {
		// With no user given, the session principal is used. It must be a WTUser, or the cast
		// throws ClassCastException.
		user = (WTUser) SessionHelper.manager.getPrincipal();
    }
    ObjectIdentifier userId = PersistenceHelper.getObjectIdentifier(user);
   	if (DEBUG_LOGGER_ENABLED)
      NOTIFY_LOGGER.debug("=> getUserSubscriptions - IN: user = " + userId + ", target = " + (obj == null ? "null" : PersistenceHelper.getObjectIdentifier((Persistable) obj).toString()));
	// Index 0 holds modifiable subscriptions, index 1 read only ones.
	ArrayList list = new ArrayList(2);
    Vector subList = new Vector();
    Vector readOnlyList = new Vector();
	// Both vectors are added before the null target check, so the result always holds exactly two
	// entries, even when no query is run.
	list.add(subList);
	list.add(readOnlyList);
    // A null target returns the two empty vectors without querying.
    if (obj == null)
	 	return list;
    // build a search spec for retrieving ObjectSubscriptions
    QuerySpec spec = new QuerySpec(ObjectSubscription.class);
    // new int[]{0} points each condition at the first and only class in the query.
    spec.appendWhere(new SearchCondition(ObjectSubscription.class, "targetRef.key", "=", PersistenceHelper.getObjectIdentifier((Persistable) obj)), new int[]{0});
 
    // retrieve the subs
    QueryResult qr = PersistenceHelper.manager.find (spec);
	Class subscriberType = WTPrincipal.class;
    while (qr.hasMoreElements()) {
      ObjectSubscription s = (ObjectSubscription) qr.nextElement();
      ObjectReference ref = s.getSubscriberRef();
      // Only subscribers whose class is WTPrincipal or a subtype are sorted. All others are left
      // out of both lists.
      if (!subscriberType.isAssignableFrom(ref.getReferencedClass())) {
      	if (DEBUG_LOGGER_ENABLED)
      		NOTIFY_LOGGER.debug("   skipping subscription for subscriber " + ref);
		continue;
      }
      
      // A subscription is modifiable when the user is the subscriber, matched by object
      // identifier, or owns the subscription. Every other principal subscription goes to the read
      // only list.
      if (ref.getKey().equals(userId) || OwnershipHelper.isOwnedBy(s, user)) {
      	subList.addElement(s);
      	if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   adding modifiable subscription, subscriber = " + ref);
      }
      else {
      	readOnlyList.addElement(s);
      	if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   adding read only subscription, subscriber = " + ref);
	  }
    }
    if (DEBUG_LOGGER_ENABLED)
      NOTIFY_LOGGER.debug("<= getUserSubscriptions - OUT");
    return list;
  }

	/**
	* Convenience method for <br>
	* EventAndCategoryConfiguration.getInstance().getEventCategoriesInformation(eventNames, getType); <br>
	*/
  @Override
  public Set<EventCategoryInformation> getEventCategoriesInformation(ArrayList eventNames, Integer getType) throws WTException {
    // getType is unboxed here; a null Integer throws NullPointerException.
    return EventAndCategoryConfiguration.getInstance().getEventCategoriesInformation(eventNames, getType.intValue());
  }

	/**
	* Finds the EventCategoryInformation for the input category.
	*/
  @Override
  public Set<EventCategoryInformation> getEventCategoriesInformation(String category) throws WTException {
    return EventAndCategoryConfiguration.getInstance().getEventCategoriesInformation(category);
  }

	/**
	* Returns the resource for the category key.
	*/
  @Override
  public String getCategoryResource(String key) throws WTException {
  	return EventAndCategoryConfiguration.getInstance().getCategoryResource(key);
  }

	/**
	* Returns the category localized for the locale.
	*/
  @Override
  public String getLocalizedCategory(String category, Locale locale) throws WTException {
  	return EventAndCategoryConfiguration.getInstance().getLocalizedCategory(category, locale);
  }
  
	/**
	* Get all of the subscriptions local to the containerObjectRefParam.
	*/
  @Override
  public Collection<CompositeNotificationSubscription> getHomeSubscriptions(Persistable containerObjectRefParam, NotificationSubscription.SubscriberRole subscriberRoleParam, NotificationSubscription.IncludeSubscribersParentGroups includeSubscribersParentGroupsParam, NotificationSubscription.AddTargetMetaData addTargetMetaDataParam) throws WTException {
  	ObjectReference containerObjRef = null;
  	// A null container is passed on as a null reference.
  	if (containerObjectRefParam != null)
  		containerObjRef = ObjectReference.newObjectReference(containerObjectRefParam);
  	return dataModelManager.getHomeSubscriptions(containerObjRef, subscriberRoleParam, includeSubscribersParentGroupsParam, addTargetMetaDataParam);
  }
  
	/**
	* Return the specific NotificationSubscription with the input objectIdentifier.
	*/
  @Override
  public CompositeNotificationSubscription getNotificationSubscription(ObjectIdentifier objectIdentifier, NotificationSubscription.CheckAccess checkAccessParam) throws WTException {
  	// A null identifier gives null without calling the data model manager.
  	if (objectIdentifier == null)
  		return null;
	return dataModelManager.getNotificationSubscription(objectIdentifier, checkAccessParam);
  }

  /**
   * Return any subscriptions with the matching subscriptionName.
   * @param subscriptionName - if null, null is returned
   * @param checkAccessParam
   */
  @Override
  public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(String subscriptionName, NotificationSubscription.CheckAccess checkAccessParam) throws WTException {
  	if (DEBUG_LOGGER_ENABLED)
      NOTIFY_LOGGER.debug("=> getNotificationSubscriptionsByName - subscriptionName: " + subscriptionName);
  	// A null name gives null rather than an empty collection; callers must check for it.
  	if (subscriptionName == null)
  		return null;
  	return dataModelManager.getNotificationSubscriptions(subscriptionName, checkAccessParam);
  }

	/**
	* Return the subscriptions of the subscribers on the specific target.
	* @param subscribers - The collection of subscribers to consider.
	* @param target - The target to consider.
	* @param eventKey - Only return subscriptions associated with this eventKey.
	* @param category - Only return subscriptions associated with this category.
	*/
  @Override
  public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(WTCollection subscribers, Persistable target, String eventKey, String category) throws WTException {
  	ObjectReference targetObjRef = null;
  	if (target != null)
  		targetObjRef = ObjectReference.newObjectReference(target);
  	// Subscriptions whose subscriber is an owner reference are left out of the result.
  	return dataModelManager.getNotificationSubscriptions(subscribers, targetObjRef, NotificationSubscription.IncludeOwnerRefSubscriber.NO, false, eventKey, category);
  }
  
	@Override
	public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(Notifiable subscriber, Persistable target, String eventKey, String category) throws WTException {
		ObjectReference subscriberObjRef = null;
		ObjectReference targetObjRef = null;
		if (subscriber != null)
			subscriberObjRef = ObjectReference.newObjectReference((Persistable) subscriber);
		if (target != null)
			targetObjRef = ObjectReference.newObjectReference(target);
		return getNotificationSubscriptions(subscriberObjRef, targetObjRef, eventKey, category);
	}
    
	@Override
	public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(ObjectReference subscriber, ObjectReference target, String eventKey, String category) throws WTException {
		// Fixes the subscriber role to SUBSCRIBER and leaves out owner reference and parent group
		// subscribers.
		return getNotificationSubscriptions(subscriber, eventKey, target
		, NotificationSubscription.SubscriberRole.SUBSCRIBER, NotificationSubscription.IncludeOwnerRefSubscriber.NO
		, NotificationSubscription.IncludeSubscribersParentGroups.NO, (NotificationSubscription.SubscriberType) null
		, (NotificationSubscription.DeliveryMethod) null, (String) null, (NotificationSubscription.AddTargetMetaData) null);
	}
    
	@Override
	public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(Notifiable subscriber, String eventKey, Persistable target
	  , NotificationSubscription.SubscriberRole subscriberRole, NotificationSubscription.IncludeOwnerRefSubscriber includeOwnerSubscriber
	  , NotificationSubscription.IncludeSubscribersParentGroups includeSubscribersParentGroups
	  , NotificationSubscription.SubscriberType subscriberType
	  , NotificationSubscription.DeliveryMethod deliveryMethod
      , String category
	  , NotificationSubscription.AddTargetMetaData addTargetMetaData
	  , NotificationSubscription.CheckAccess checkAccess) throws WTException {
		ObjectReference subscriberObjRef = null;
		ObjectReference targetObjRef = null;
		// A subscriber must be a Persistable; the cast throws ClassCastException otherwise.
		if (subscriber != null)
			subscriberObjRef = ObjectReference.newObjectReference((Persistable) subscriber);
		if (target != null)
			targetObjRef = ObjectReference.newObjectReference(target);
	  return getNotificationSubscriptions(subscriberObjRef, eventKey, targetObjRef, subscriberRole, includeOwnerSubscriber, includeSubscribersParentGroups
	  , subscriberType, deliveryMethod, category, addTargetMetaData, checkAccess);
	}

	/**
	* Return the subscriptions matching the subscriber, event key and target.
	*
	 * @param subscriberRef - ObjectReference to a subscriber
	 * @param eventKey - The event key that identifies the event
	 * @param targetRef - The persisted target object. May be null
	 * @param subscriberRole - The role of the subscriber
	 * @param category - the category
	 * @return - A collection of CompositeNotificationSubscription objects.
	*/
  @Override
  public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(ObjectReference subscriberRef, String eventKey, ObjectReference targetRef
  	, NotificationSubscription.SubscriberRole subscriberRole, NotificationSubscription.IncludeOwnerRefSubscriber includeOwner
	, NotificationSubscription.IncludeSubscribersParentGroups subscribersParentGroups
	, NotificationSubscription.SubscriberType subscriberType
	, NotificationSubscription.DeliveryMethod deliveryMethod
	, String category, NotificationSubscription.AddTargetMetaData addTargetMetaData,
	NotificationSubscription.CheckAccess checkAccess)
	throws WTException {
		return dataModelManager.getNotificationSubscriptions(subscriberRef, eventKey, targetRef, subscriberRole, includeOwner
			, subscribersParentGroups, subscriberType, deliveryMethod, category, addTargetMetaData, checkAccess);
	}
   
	@Override
	public long[] getNotificationSubscriptionIds(ObjectReference targetRef, String eventKey
	  , NotificationSubscription.SubscriberType subscriberType
	  , NotificationSubscription.DeliveryMethod deliveryMethod
      , String category
      , long[] subscriptionIds) throws WTException {
  	return dataModelManager.getNotificationSubscriptionIds(targetRef, eventKey, subscriberType, deliveryMethod, category, subscriptionIds);
  }

	@Override
	public Collection<CompositeNotificationSubscription> getNotificationSubscriptionsById(long[] subscriptionIds) throws WTException {
		return dataModelManager.getNotificationSubscriptionsById(subscriptionIds);
	}

	/**
	* Return the recipients for the subscriptions of $subscriber on the specific target.
	*
	* @param eventKey - The event key that identifies this event
	*/
	@Override
	public WTCollection getNotificationSubscriptionRecipients(Notifiable subscriber, Persistable target, String eventKey, String key) throws WTException {
		ObjectReference subscriberObjRef = null;
		ObjectReference targetObjRef = null;
		// A subscriber must be a Persistable; the cast throws ClassCastException otherwise.
		if (subscriber != null)
			subscriberObjRef = ObjectReference.newObjectReference((Persistable) subscriber);
		if (target != null)
			targetObjRef = ObjectReference.newObjectReference(target);
		// The key argument is passed on as the category.
		return getNotificationSubscriptionRecipients(subscriberObjRef, targetObjRef, eventKey, key);
	}

	/**
	* Return the recipients for the subscriptions of $subscriberRef on the specific target.
	*
	* @param eventKey - The event key that identifies this event
	*/
	@Override
	public WTCollection getNotificationSubscriptionRecipients(ObjectReference subscriberRef, ObjectReference targetRef, String eventKey, String category) throws WTException {
		return dataModelManager.getNotificationSubscriptionRecipients(subscriberRef, targetRef, false, eventKey, category);
	}
	
	/**
	* Return the event targets where the $subscriber is subscribed.
	* @param subscriber - The subscriber
	* @param target - The target
	* @param eventKey - The event key
	*/
	@Override
	public WTCollection getNotificationSubscriptionTargets(Notifiable subscriber, Persistable target, String eventKey, String key) throws WTException {
		ObjectReference subscriberObjRef = null;
		ObjectReference targetObjRef = null;
		// A subscriber must be a Persistable; the cast throws ClassCastException otherwise.
		if (subscriber != null)
			subscriberObjRef = ObjectReference.newObjectReference((Persistable) subscriber);
		if (target != null)
			targetObjRef = ObjectReference.newObjectReference(target);
		// The key argument is passed on as the category.
		return getNotificationSubscriptionTargets(subscriberObjRef, targetObjRef, eventKey, key);
	}

	/**
	* Return the event targets where the $subscriberRef is subscribed.
	*
	* @param subscriberRef - The subscriber reference
	* @param targetRef - The target reference
	* @param eventKey - The event key
	*/
	@Override
	public WTCollection getNotificationSubscriptionTargets(ObjectReference subscriberRef, ObjectReference targetRef, String eventKey, String category) throws WTException {
		return dataModelManager.getNotificationSubscriptionTargets(subscriberRef, targetRef, false, eventKey, category);
	}
	
	/**
	* Return the subscriptions matching the $owner and $wtObject as ObjectSubscriptions.
	*/
	@Override
	public QueryResult getNotificationSubscriptionsAsObjectSubscriptions(Notifiable owner, Persistable wtObject, String eventKey, String category) throws WTException {
		WTArrayList ownerList = null;
		ObjectReference objRef = null;
		// The owner is wrapped in a one-element list. With no owner, a null list is passed on.
		if (owner != null) {
			ownerList = new WTArrayList(1);
			ownerList.add(owner);
		}
		// A null object is passed on as a null reference.
		if (wtObject != null)
			objRef = ObjectReference.newObjectReference(wtObject);
		return dataModelManager.getNotificationSubscriptionsAsObjectSubscriptions(ownerList, objRef, NotificationSubscription.IncludeOwnerRefSubscriber.NO, false, eventKey, category);
	}

}
