package wt.notify;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTStringMap;
import wt.fc.WTStringSet;
import wt.fc.collections.WTCollection;
import wt.federation.ProxyUser;
import wt.inf.container.WTContainerRef;
import wt.log4j.LogR;
import wt.org.WTGroup;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.scheduler.ScheduleItem;
import wt.scheduler.SchedulingHelper;
import wt.services.StandardManager;
import wt.util.WTException;

public class StandardNotificationManager extends StandardManager
implements NotificationManager, NotificationManagerSvr, java.io.Serializable {
	private static boolean DEBUG_LOGGER_ENABLED;
	private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");


/*	
	Validate input parameters contained in NotificationSubscription.

	Validate input parameters contained in Collection and HashMap.
*/
	private void _validateTypeBasedContainerSubscriptionParameters (
		NotificationSubscription theSubscription,
		WTCollection theSubscriptionTargetsIDs,
		WTCollection theContainerSubscriberRefs,
		ArrayList theRoleSubscriberRefs,
		HashMap<String, WTStringMap> theSubscriptionEventKeys,
		String  theMethodName)
		throws WTException
	{
		// A null or empty role subscriber list is rejected before the container references are
		// checked. Both failures carry the same message.
		if ( (theRoleSubscriberRefs == null) || (theRoleSubscriberRefs.isEmpty())) {
			throw new WTException (" **** " + theMethodName +
								 " - NO TARGET CONTAINERS!");
		}
		if ( (theContainerSubscriberRefs == null) ||
			 (theContainerSubscriberRefs.isEmpty())) {
			throw new WTException (" **** " + theMethodName +
								" - NO TARGET CONTAINERS!");
		}

		// The target IDs go into the subscriber slot of the four-argument check, so an empty
		// target collection is reported there as NO SUBSCRIBERS.
		_validateSubscriptionParameters (theSubscription, theSubscriptionTargetsIDs,
											theSubscriptionEventKeys, theMethodName);
	}

/*	
	Validate input parameters contained in NotificationSubscription.

	Validate input parameters contained in Collection and HashMap.
*/
	private void _validateTypeBasedFolderSubscriptionParameters (
		NotificationSubscription theSubscription,
		WTCollection theSubscriptionTargetsIDs,
		WTCollection theFolderRefs,	
		ArrayList theRoleSubscriberRefs,
		HashMap<String, WTStringMap> theSubscriptionEventKeys,
		String  theMethodName)
		throws WTException
	{

		if ( (theFolderRefs == null) || (theFolderRefs.isEmpty())) {
			throw new WTException (" **** " + theMethodName +
								" - NO TARGET FOLDER");
		}

		_validateSubscriptionParameters (theSubscription, theSubscriptionTargetsIDs,
											theSubscriptionEventKeys, theMethodName);
	}


	private void _validateOriginalSubscription(CompositeNotificationSubscription theOriginalSubscription,
												String theMethodName)
		throws WTException {
		if (theOriginalSubscription == null) {
			throw new WTException ("*** " + theMethodName +
								" -NO ORIGINAL SUBSCRIPTION");
		}
	}


/*	
	Validate input parameters contained in NotificationSubscription.

	Validate input parameters contained in Collection and HashMap.
*/
	private void _validateUpdateTypeBasedContainerSubscriptionParameters (
		NotificationSubscription theSubscription,
		WTCollection theSubscriptionTargetsIDs,
		WTCollection theContainerSubscriberRefs,
		ArrayList theRoleSubscriberRefs,
		HashMap<String, WTStringMap> theSubscriptionEventKeys,
		CompositeNotificationSubscription theOriginalSubscription,
		String  theMethodName)
		throws  WTException
	{
		// The original subscription is checked first, so a null original is reported before any
		// other parameter problem.
		_validateOriginalSubscription (theOriginalSubscription,
											theMethodName);
		_validateTypeBasedContainerSubscriptionParameters (theSubscription,
															theSubscriptionTargetsIDs,
															theContainerSubscriberRefs,
															theRoleSubscriberRefs,
															theSubscriptionEventKeys,
															theMethodName);
	}


/*	
	Validate input parameters contained in NotificationSubscription.

	Validate input parameters contained in Collection and HashMap.
*/
	private void _validateUpdateSubscriptionParameters (
		NotificationSubscription theSubscription,
		WTCollection theSubscriptionTargetsIDs,
		WTCollection theUserSubscribersRefs,
		HashMap<String, WTStringMap> theSubscriptionEventKeys,
		CompositeNotificationSubscription theOriginalSubscription,
		String  theMethodName)
		throws WTException
	{
		_validateOriginalSubscription (theOriginalSubscription,
										theMethodName);
		// This overload first rejects null or empty user subscribers with NO TARGETS, then passes
		// the target IDs on to the four-argument check.
		_validateSubscriptionParameters (theSubscription,
											theSubscriptionTargetsIDs,
											theUserSubscribersRefs,
											theSubscriptionEventKeys,
											theMethodName);
	}


/*	
	Validate input parameters contained in NotificationSubscription.

	Validate input parameters contained in Collection and HashMap.
*/
	private void _validateUpdateTypeBasedFolderSubscriptionParameters (
		NotificationSubscription theSubscription,
		WTCollection theSubscriptionTargetsIDs,
		WTCollection theFolderRefs,	
		ArrayList theRoleSubscriberRefs,
		HashMap<String, WTStringMap> theSubscriptionEventKeys,
		CompositeNotificationSubscription theOriginalSubscription,
		String  theMethodName)
		throws WTException
	{
		_validateOriginalSubscription (theOriginalSubscription,
										theMethodName);
		_validateTypeBasedFolderSubscriptionParameters (theSubscription,
														theSubscriptionTargetsIDs,
														theFolderRefs,
														theRoleSubscriberRefs,
														theSubscriptionEventKeys,
														theMethodName);
	}


/*	
	Validate input parameters contained in NotificationSubscription.

	Validate input parameters contained in Collection and HashMap.
*/
	private void _validateSubscriptionParameters (
		NotificationSubscription theSubscription,
		WTCollection theSubscriptionTargetsIDs,
		WTCollection theSubscriberRefs,
		HashMap<String, WTStringMap> theSubscriptionEventKeys,
		String  theMethodName)
		throws WTException 
	{
		if ( (theSubscriberRefs == null) ||
			 (theSubscriberRefs.isEmpty())) {

			throw new WTException (" *** " + theMethodName +
								" - NO TARGETS");
		}

		_validateSubscriptionParameters (theSubscription,
											theSubscriptionTargetsIDs,
											theSubscriptionEventKeys,
											theMethodName);
	}


/*	
	Validate input parameters contained in NotificationSubscription.

	Validate input parameters contained in HashMap.
*/
	private void _validateSubscriptionParameters (
		NotificationSubscription theSubscription,
		WTCollection theSubscriberRefs,
		HashMap<String, WTStringMap>	theSubscriptionEventKeys,
		String	theMethodName)
		throws WTException
	{
		if (theSubscription == null) {
			throw new WTException (" *** " + theMethodName +
								" - NO SUBSCRIPTION");
		}
		if ( (theSubscriberRefs == null) ||
			 (theSubscriberRefs.isEmpty())) {
			throw new WTException (" *** " + theMethodName +
								" - NO SUBSCRIBERS");
		}
		if ( (theSubscriptionEventKeys == null) || 
					(theSubscriptionEventKeys.isEmpty())) {
			throw new WTException (" **** " + theMethodName +
							"- NO EVENT KEYS");
		}
	}


/*

Look up the digest queue entry (queueName = DigestNotificationQueue) that shares
the item name prefix of theDigestItemName.

Exit this method with:

itemNeedsCreation = false; an item with exactly this name already exists.

itemNeedsCreation = true; an existing item with a different name has been deleted.

itemNeedsCreation = true; nothing exists yet for this entry - item needs creation.

*/
	private boolean _validateCreateDigestScheduleItem (String theDigestItemName)
							throws WTException {


		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug ("StandardNotificationManager"
								+ "._validateCreateDigestScheduleItem - IN.");
		}

		// true tells the caller to create a new item. It stays true when nothing was found and
		// when a differently named item was removed; only an exact name match sets it false.
		boolean itemEdited = true;
		ScheduleItem theOldQueueItem = 
				getDigestScheduleItem (theDigestItemName);
		if (theOldQueueItem != null) {
			String oldDigestItemName = theOldQueueItem.getItemName();
			// compareTo returns 0 only for identical strings. An item whose name differs just
			// after the last underscore is removed rather than kept.
			if (oldDigestItemName.compareTo(theDigestItemName) == 0) {
				if (DEBUG_LOGGER_ENABLED) {
					NOTIFY_LOGGER.debug ("    _validateCreateDigestScheduleItem"
											+ " - OUT - item already exists");
				}
				itemEdited = false;
			}
			else {
				// The removal runs in its own transaction. theTX is cleared after commit, so the
				// finally block rolls back only when removeItem or commit throws, and that
				// exception still propagates.
				Transaction theTX = new Transaction();
				try {
					theTX.start();
					
					SchedulingHelper.service.removeItem(theOldQueueItem);
					theTX.commit();
					theTX = null;
				} 
				finally {
					if (theTX != null) {
						theTX.rollback();
					}
				}
				if (DEBUG_LOGGER_ENABLED) {
					NOTIFY_LOGGER.debug ("    _validateCreateDigestScheduleItem"
											+ " - OUT - previous item deleted");
				}
			}
		}
		else {
			if (DEBUG_LOGGER_ENABLED) {
				NOTIFY_LOGGER.debug ("    _validateCreateDigestScheduleItem"
										+ " - OUT - item does NOT exist");
			}
		}	// if theOldQueueItem null
		return itemEdited;
	}	// _validateCreateDigestScheduleItem


/*
	Find the first digest queue entry whose item name starts with the
	given item name up to and including its last underscore.
*/
	private static ScheduleItem getDigestScheduleItem (String theDigestItemName)
							throws WTException {

		ScheduleItem theQueueItem = null;
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug ("StandardNotificationManager"
								+ ".getDigestScheduleItem - IN - itemName: "
								+ theDigestItemName);
		}

		// The prefix keeps everything up to and including the last underscore, so "a_b_c" gives
		// "a_b_". With no underscore, lastIndexOf returns -1 and the prefix is empty. The LIKE
		// pattern is then just "%", which matches every item in the digest queue. In SQL LIKE an
		// underscore also matches any single character.
		String itemNamePrefix =
				theDigestItemName.substring(0, theDigestItemName.lastIndexOf("_") + 1);
		QuerySpec theQuery = new QuerySpec(ScheduleItem.class);
		theQuery.appendWhere(new SearchCondition(ScheduleItem.class, "queueName", "=",
											"DigestNotificationQueue"),
								new int[]{0});
		theQuery.appendAnd();
		theQuery.appendWhere(new SearchCondition(ScheduleItem.class, "itemName", "LIKE",
											itemNamePrefix + "%"),
								new int[]{0});
		Enumeration queueItems = PersistenceServerHelper.manager.query(theQuery);
		// Only the first row is used. The query sets no order, so if several items share the
		// prefix, which one comes back is not fixed.
		if (queueItems.hasMoreElements()) {
			theQueueItem = (ScheduleItem) queueItems.nextElement();
		}

		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug ("    getDigestScheduleItem - Out - item: "
									+ theQueueItem);
		}
		return theQueueItem;
	}	// getDigestScheduleItem


/**
* Flatten a distribution list that may contain groups.  It builds up a
* vector of WTUsers that are in the distribution list, resolving groups
* one level down to their members.
*/
	private static void flattenRecipients(DistributionList users, Vector uList) throws WTException {


	if (users == null) {
			return;
	}
	// A null enumeration from getResolvedUsers is handled like an empty one.
	for (Enumeration members = users.getResolvedUsers(); 
		members!=null && members.hasMoreElements(); ) {
			
			WTPrincipal recip = 
				((WTPrincipalReference)members.nextElement()).getPrincipal();
			if (recip instanceof WTUser) {
					// Vector.contains is a linear scan. It keeps uList free of duplicates,
					// including users already in uList before the call, at a cost that grows with
					// the list.
					if (!uList.contains(recip)) {
							uList.addElement(recip);
					}
			}
			else {

					// Any principal that is not a WTUser is cast to WTGroup, and each of its
					// members is cast to WTUser, so only one level of group is expanded.
					Enumeration groupMembers = ((WTGroup) recip).members();
					while (groupMembers.hasMoreElements()) {
							WTUser subuser = (WTUser) groupMembers.nextElement();
                                                        if (!uList.contains(subuser)) {
                                                                uList.addElement(subuser);
                                                        }
					}
			}
	}
}



	/**
		This method should be called by other WC packages when an object event occurs.
		It triggers all the notifications that may occur on that event.
		If present, queueContexts may contain subscription filters [ObjectIdentifier or List].
	*/
	public static void notifyObjectEvent(ObjectIdentifier obj, String event, Serializable queueContexts) throws WTException {

		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug ("=> notifyObjectEvent (IN):\n"
									+ "      Object: " + obj
									+ "\n      Event key: "
									+ eventToString(event));
		}
		
		Enumeration queuedNotifications = null;
		queuedNotifications = getSubscriptions(obj, event);
		if (!queuedNotifications.hasMoreElements()) {

			if (DEBUG_LOGGER_ENABLED) {
				NOTIFY_LOGGER.debug ("   notifyObjectEvent - OUT:"
										+ " no subscription for event");	
			}
			
			return;
		}
	
		Vector filteredSubs = new Vector(); // holds subscriptions to be notified 
		// filteredSubs and dlVector are parallel: entry i of one belongs to entry i of the other.
		// The send loop below reads both by the same index, so every add must go to both.
		Vector dlVector = new Vector();		
								// associated distribution lists for WTUser and
								// ProxyUser subscribers.

		ObjectSubscription aSubscription = null;
		
		while (queuedNotifications.hasMoreElements()) {
		
// check for subscription filter
				boolean addMe = false;
				ObjectSubscription theSubscription = (ObjectSubscription) queuedNotifications.nextElement();
				// A non-null queueContexts that is neither an ObjectIdentifier nor a List leaves
				// addMe false, and the subscription is dropped. The event object itself is used
				// for filtering only when queueContexts is null.
				if (queueContexts != null) {
					if (queueContexts instanceof ObjectIdentifier) {
							addMe = filterSubscription((ObjectIdentifier)queueContexts,theSubscription);
					}
					else if (queueContexts instanceof List) {
							addMe = x05Folder_filterSubscriptionContextList((List)queueContexts,theSubscription);
					}
				}
				else {
					addMe = filterSubscription(obj,theSubscription);
				}
			
				if (addMe) {	
					if (DEBUG_LOGGER_ENABLED) {
							NOTIFY_LOGGER.debug ("   subscriber: "
												+ theSubscription.getSubscriberRef().getReferencedClass() );
					}
					Class subscriberClass = theSubscription.getSubscriberRef().getReferencedClass();

/**		
					User subscribers are notified among themselves via a common distribution list.
			 		All other subscribers that may exist are notified individually on a per event basis.
**/
				if ( subscriberClass.equals(WTUser.class) ||
					subscriberClass.equals(ProxyUser.class) ) {
						addUserSubscription (theSubscription,
												filteredSubs,dlVector);
					}	// if subscriberClass = WTUser
					else {
	 					// Non-user subscribers are queued during this loop, before any user
	 					// notification below is sent.
	 					NotificationServerHelper.manager.queueObjectSubscriptionNotification (theSubscription);
					}	
				}	// if addMe
	
		}

/**
Send each user subscription's notification with its distribution list.
*/
		int vectorCount = filteredSubs.size();
		int i;
		
		for(i=0; i<vectorCount; i++) {
			aSubscription =
					(ObjectSubscription) filteredSubs.elementAt(i);
			DistributionList nextDistList =
					(DistributionList) dlVector.elementAt(i); 
		 // The send method is chosen by the same null test on queueContexts that chose the filter
		 // above.
		 if ( (queueContexts == null ) ) {
					sendObjectNotification (aSubscription,
										nextDistList);
			} else {
			x05Folder_sendObjectNotification (aSubscription,
										nextDistList,
										queueContexts);
			}
		}	//	for

		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug ("   notifyObjectEvent - OUT");
		}
	
	}	// notifyObjectEvent


	static class NotificationTargets {
		
		/**
		 * All three target lists start empty; eventKeys stays null until assigned.
		 */
		ArrayList<StandardEventNotificationDelegate> objectTargets = null;
		ArrayList<StandardEventNotificationDelegate>containerTargets = null ;
		ArrayList<StandardEventNotificationDelegate> folderTargets = null; 
		String[] eventKeys=null;
		
		NotificationTargets() {
		

			this.objectTargets = new ArrayList<StandardEventNotificationDelegate> ();
			this.containerTargets =new ArrayList<StandardEventNotificationDelegate> ();
			this.folderTargets = new ArrayList<StandardEventNotificationDelegate> ();
		}
		

	}	// class NotificationTargets
	
	/**
	* Helper class to track users, their address types, and subscription types
	* Used when building or editing subscriptions based on Object types
	*/
	private static class SubscriberInformation {
		WTPrincipalReference subscriberRef = null;
		int 	addressType = 0;		// Default TO address type, no CC or BCC involved.
		boolean subscribedAsUser = false;		// Subscribed as a USER as opposed to
												// being derived from a ROLE.

		SubscriberInformation () { }

		SubscriberInformation (WTPrincipalReference theSubscriberRef,
								int theAddressType,
								boolean theSubscribedAsUser) {
			subscriberRef = theSubscriberRef;
			addressType = theAddressType;
			subscribedAsUser = theSubscribedAsUser;
		}


		SubscriberInformation (WTPrincipalReference theSubscriberRef,
								NotifySubscriptionRecipient theRecipient) {

			subscriberRef = theSubscriberRef;
			// With a null recipient the defaults stay: TO address type and not subscribed as a
			// user.
			if (theRecipient != null) {
				addressType = theRecipient.getAddressType();
				// subscriber type 11: subscribed as a USER
				subscribedAsUser =
						(theRecipient.getPrincipalSubscriberType() == 11);
			}
		}

		WTPrincipalReference getSubscriberRef() {
			return subscriberRef;
		}


		void setSubscriberRef(WTPrincipalReference theSubscriberRef) {
			subscriberRef = theSubscriberRef;
		}


		int getAddressType() {
			return addressType;	
		}


		void setAddressType(int theAddressType) {
			addressType = theAddressType;	
		}


		boolean isSubscribedAsUser() {
			return subscribedAsUser;
		}


		void setSubscribedAsUser(boolean theSubscribedAsUser) {
			subscribedAsUser = theSubscribedAsUser;
		}
	}	// class SubscriberInformation


	/**
	* Helper class to track user subscribers and their address types 
	* Used when building or editing subscriptions based on Object types
	*/
	private static class UserSubscriberInformationMap {
		HashMap<WTPrincipalReference, SubscriberInformation>
				subscriberInformationMap = null;

		UserSubscriberInformationMap () {
			subscriberInformationMap =
					new HashMap<WTPrincipalReference, SubscriberInformation>();
		}


		SubscriberInformation addUser (WTPrincipalReference theSubscriberRef,
									NotifySubscriptionRecipient theRecipient) {

			SubscriberInformation subInfo = null;
			if ( (theSubscriberRef != null) && (theRecipient != null)) {
				if (WTUser.class.isAssignableFrom(
						theSubscriberRef.getReferencedClass())) {
					subInfo = new SubscriberInformation(theSubscriberRef,
														theRecipient);
					// This overwrites any existing entry for the user, whatever its address type
					// or how it was subscribed. Null inputs or a non-user reference return null
					// and leave the map unchanged.
					subscriberInformationMap.put(theSubscriberRef, subInfo);
				}
			}	// if theSubscriberRef/theRecipient non null
			return subInfo;
		}


		void addSubscribersByPrecedenceRules (ArrayList<WTPrincipalReference> theSubscribers,
											NotifySubscriptionRecipient theRecipient) {
			if ( (theSubscribers != null) && (theRecipient != null)) {

				for (Iterator<WTPrincipalReference> subscribers = theSubscribers.iterator();
						subscribers.hasNext(); ) {

					WTPrincipalReference nextSubscriber =
							subscribers.next();
					// Only WTUser references take part; groups and other principals are skipped.
					if (!WTUser.class.isAssignableFrom(
							nextSubscriber.getReferencedClass())) {
						continue;
					}
					SubscriberInformation userInfo =
							subscriberInformationMap.get(nextSubscriber);

					// A user not yet in the map is always added with this recipient's settings.
					boolean addToList = true;	// Default to true
					if (userInfo != null) {
						if (theRecipient.getPrincipalSubscriberType() == 11) {
							// If theRecipient (explicitly specified as part of
							// subscription parameters) is subscribed as a USER,
							// then any user in the subscription parameters
							// replaces any user derived during recursive
							// derivation through roles of any type.
							// 
							if ( userInfo.isSubscribedAsUser() && 
									!theRecipient.addressTypeHasPrecedence(
									userInfo.getAddressType())) {
								addToList = false;
							}
						}	// if theRecipient subscribed as user
						else {
							// If theRecipient (explicitly specified as part of
							// subscription parameters) is subscribed as a ROLE,
							// then any user in the subscription parameters
							// replaces any user recursively derived through
							// roles of its subscribers, if that user 
							// is not already explicitly subscribed as a USER.
							// 
							addToList = !userInfo.isSubscribedAsUser() && 
									theRecipient.addressTypeHasPrecedence(
									userInfo.getAddressType());
						}	
					}	// if (userInfo != null) 
					if (addToList) {
							subscriberInformationMap.put(nextSubscriber,
													new SubscriberInformation(
														nextSubscriber,
														theRecipient));
					}
				}	// iterate through subscribers
			}	// if  theSubscribers/theRecipient non null
		}	
	
		SubscriberInformation getSubscriberInformation (WTPrincipalReference theSubscriber) {
			SubscriberInformation subscriberInformation = null;
			if (theSubscriber != null) {
				subscriberInformation = subscriberInformationMap.get(theSubscriber);
			}
			return subscriberInformation;
		}


		Collection<SubscriberInformation> getValues() {
			// This is the map's live view: removing from it removes entries from the map, and
			// later adds appear in it.
			return subscriberInformationMap.values();	
		}


		boolean isEmpty() {
			return subscriberInformationMap.isEmpty();
		}


		boolean isSubscriberInList(WTPrincipalReference theSubscriberRef) {
			return subscriberInformationMap.containsKey(theSubscriberRef);
		}

		SubscriberInformation removeSubscriberInformation (WTPrincipalReference theSubscriberRef) {
			SubscriberInformation subscriberInformation = null;
			if (theSubscriberRef != null) {
				subscriberInformation = subscriberInformationMap.remove(theSubscriberRef);
			}
			return subscriberInformation;
		}
	
	}	// class UserSubscriberInformationMap


	static class NotifyEmailDistlistsAndDelegates {
		int		toDistListSize = 0;
		WTDistributionList toDistList = null;
		int		ccDistListSize = 0;
		WTDistributionList ccDistList = null;
		int		bccDistListSize = 0;
		WTDistributionList bccDistList = null;
		HashSet<StandardEventNotificationDelegate> targetObjectDelegates = null;

		NotifyEmailDistlistsAndDelegates () {
			toDistList = new WTDistributionList();
			ccDistList = new WTDistributionList();
			bccDistList = new WTDistributionList();
			targetObjectDelegates = new HashSet<StandardEventNotificationDelegate> ();
		}
		void addUser (WTPrincipalReference theUserRef,
						int 	theAddType) {

			// Address types 0, 1 and 2 select TO, CC and BCC; any other value adds the user to no
			// list.
			switch (theAddType) {
				case 0: {	// TO
					addToUser (theUserRef);
					break;
				}
				case 1: {	// CC
					addCCUser (theUserRef);
					break;
				}
				case 2: {	// BCC
					addBCCUser (theUserRef);
					break;
				}
				default: {	}
			}
		}
	
		void addToUser (WTPrincipalReference theUserRef) {
			// Null references and non-user principals are ignored. Each size counter therefore
			// counts only the calls that reached addPrincipal.
			if ( (theUserRef != null) &&
				 WTUser.class.isAssignableFrom(
					theUserRef.getReferencedClass())) {

				toDistList.addPrincipal(theUserRef);
				toDistListSize ++;
			}
		}

		void addCCUser (WTPrincipalReference theUserRef) {
			if ( (theUserRef != null) &&
				 WTUser.class.isAssignableFrom(
					theUserRef.getReferencedClass())) {

				ccDistList.addPrincipal(theUserRef);
				ccDistListSize ++;
			}
		}

		void addBCCUser (WTPrincipalReference theUserRef) {
			if ( (theUserRef != null) &&
				 WTUser.class.isAssignableFrom(
					theUserRef.getReferencedClass())) {

				bccDistList.addPrincipal(theUserRef);
				bccDistListSize ++;
			}
		}

		@Override
		public String toString () {
			String emailRecipients =
					"NotifyEmailDistlistsAndDelegates:"
					+ "\n   toDistList(" + toDistListSize + "): "
					+ toDistList
					+ "\n   ccDistList(" + ccDistListSize + "): "
					+ ccDistList
					+ "\n   bccDistList(" + bccDistListSize + "): "
					+ bccDistList
					+ "\n   targetObjectDelegates:\n"
					+ targetObjectDelegates;
			return emailRecipients;
		}

	}	// class NotifyEmailDistlistsAndDelegates


	private static class TypesToDelegatesMap {

		WTStringSet typeSet = null;
		ArrayList<StandardEventNotificationDelegate> delegateList = null;

		TypesToDelegatesMap () {
			typeSet = new WTStringSet();
			delegateList = new ArrayList<StandardEventNotificationDelegate>();
		}	


		TypesToDelegatesMap(WTStringSet theTypeSet,
							ArrayList<StandardEventNotificationDelegate> theDelegates) {
			// A supplied set or list is kept by reference, not copied, so changes made through
			// either side show up in the other. A null argument gets a fresh empty container.
			if (theTypeSet != null) {
				typeSet = theTypeSet;
			}
			else {
				typeSet = new WTStringSet();
			}
			if (theDelegates != null) {
				delegateList = theDelegates;
			}
			else {
				delegateList = new ArrayList<StandardEventNotificationDelegate>();	
			}
		}


		void addType (String theType)
			throws WTException {

			if (theType != null) {
				typeSet.add(theType);
			}
		}


		void addTypes (String[] theTypes)
			throws WTException {

			// A null array is ignored, but each element goes into the set as is, whereas addType
			// skips a null.
			if (theTypes != null) {
				for (int index = 0; index < theTypes.length; index++) {
					typeSet.add(theTypes[index]);
				}
			}
		}

		void addDelegate (StandardEventNotificationDelegate theDelegate) {
			if (theDelegate != null) {
				delegateList.add(theDelegate);
			}
		}


		boolean containsType (String theType) {
			return typeSet.contains(theType);
		}


		ArrayList<StandardEventNotificationDelegate> getDelegateList() {
			return delegateList;
		}


		WTStringSet getTypeSet() {
			return typeSet;
		}

	}	// class TypesToDelegatesMap 


	/**
	* Partial instantiation of notification subscription parameters findings
	* by rule for specific subscription composite object.
	*/
	static class SubscriptionDelegatesAndSubscribers {
		
		CompositeNotificationSubscription compositeSub = null;
		HashSet<StandardEventNotificationDelegate> subscriptionTargetObjectDelegates = null;

		// Users and groups derived from their roles and explicitly subscribed to
		ArrayList<NotifyEmailDistlistsAndDelegates> principalSubscriberDistListsAndDelegates = null;
		HashSet<ObjectReference> objectListenerSubscriberRefs = null;

		SubscriptionDelegatesAndSubscribers () {

			principalSubscriberDistListsAndDelegates =
								new ArrayList<NotifyEmailDistlistsAndDelegates>();
			objectListenerSubscriberRefs = new HashSet<ObjectReference>();
			subscriptionTargetObjectDelegates =
								new HashSet<StandardEventNotificationDelegate>();
		}


/*
	Return the subscription target delegates whose targets the user has the
	given access permission to.  For OWNER subscriptions the user must also own
	the target, for MANAGER subscriptions the user must be an administrator of
	the target's container.  Delegates without a target object ID are always
	returned.
*/
		HashSet<StandardEventNotificationDelegate> checkTargetObjectAccess 
								(WTPrincipalReference theUserRef,
								AccessPermission theAccessPerm)
								throws WTException {

			HashSet<StandardEventNotificationDelegate> approvedDelegates =
					new HashSet<StandardEventNotificationDelegate>();
			
			// A null user approves nothing and gets an empty set.
			if (theUserRef == null) {
				return approvedDelegates;
			}

			// Access is checked for the principal itself, without
			// recursing into groups.

			WTPrincipal user = theUserRef.getPrincipal();
			for (StandardEventNotificationDelegate theDelegate :
								subscriptionTargetObjectDelegates) {
				ObjectIdentifier targetOID = theDelegate.getObjectID();

				// A delegate with no object ID skips every check and is always approved.
				boolean userHasAccess = true;	// pass access tests at top level

				if (targetOID != null ) {
					try {
						Persistable domainObj  = PersistenceServerHelper.manager.restore(targetOID);
	
						userHasAccess =
							AccessControlHelper.manager.hasAccess(user,
																domainObj,
																theAccessPerm);
						if (userHasAccess) {

							// Further filter object permissions by
							// ownership or container administration

							String eventKey =
									compositeSub.getNotificationSubscription().getSubscriptionKey();

							if ("OWNER".equals(eventKey)) {
						
								// Only the current owner of the target qualifies

								if (domainObj instanceof Ownable) {
									userHasAccess = OwnershipHelper.isOwnedBy((Ownable)domainObj,
																				user);
								}	// if domainOBJ is Ownable
							}	// if eventKey = OWNER
							else if ("MANAGER".equals(eventKey))  {
						
								// Perform manager check only against managers of the
								// container and not its parents

								WTPrincipalReference administratorsRef =
										WTContainerRef.newWTContainerRef(
											theDelegate.getApplicationContainerID())
										.getReferencedContainer().getAdministratorsReference();
								WTGroup administratorsList =
										(WTGroup) administratorsRef.getPrincipal();

								if (!administratorsList.isMember(user)) {
									userHasAccess = false;
								}
							}	// else if eventKey = MANAGER
						}	// if access validated by OID directly
					}
					catch (ObjectNoLongerExistsException objExistsExcp) {

						// A target that no longer exists is not filtered out.
					}
				}	// if targetOID non-null

				if (userHasAccess) {
					approvedDelegates.add(theDelegate);
				}
			}	// iterate through subscription object delegates

			return approvedDelegates;
		}	// checkTargetObjectAccess

		NotifyEmailDistlistsAndDelegates distListHasDelegates
							(HashSet<StandardEventNotificationDelegate> theDelegates) {
			NotifyEmailDistlistsAndDelegates existingEntry = null;
			if ( (theDelegates != null) && !principalSubscriberDistListsAndDelegates.isEmpty()) {
				for (NotifyEmailDistlistsAndDelegates nextEntry :
									principalSubscriberDistListsAndDelegates) {
					HashSet<StandardEventNotificationDelegate> nextDelegates =
							nextEntry.targetObjectDelegates;

					// Only delegate lists of the same size can match.
					if (theDelegates.size() == nextDelegates.size()) {
						boolean entrySatisfied = true;
						for (StandardEventNotificationDelegate nextDelegate :
													theDelegates) {
							boolean delegateMatched = false;
							for (StandardEventNotificationDelegate existingDelegate :
																nextDelegates) {
								if (nextDelegate.getObjectID() != null &&
										nextDelegate.getObjectID().equals(
											existingDelegate.getObjectID())) {
									delegateMatched = true;
									break;
								}
							}
							if (!delegateMatched) {
								entrySatisfied = false;
								break;
							}
						}
						if (entrySatisfied) {
							existingEntry = nextEntry;
							break;	// Previous entry satisfies delegates list, exit for-loop
						}
					}	// if delegates lists are same size
				}	// for nextEntry in already processed
			}	// if input delegates list non null and existing list non empty
			// null means no entry processed so far covers the same targets.
			return existingEntry;
		}

		@Override
		public boolean equals(Object object) {
			if (this == object) {
				return true;
			}
			if (!(object instanceof SubscriptionDelegatesAndSubscribers)) {
				return false;
			}
			SubscriptionDelegatesAndSubscribers other =
					(SubscriptionDelegatesAndSubscribers) object;
			// Equality rests on compositeSub alone; an instance whose compositeSub is null equals
			// only itself.
			return (compositeSub != null)
				&& compositeSub.equals(other.compositeSub);
		}


		@Override
		public String toString () {
			String subscriptionRecipientParams =
					"SubscriptionDelegatesAndSubscribers:"
					+ "\n   compositeSub: " + compositeSub
					+ "\n   subscriptionTargetObjectDelegates:\n"
					+ subscriptionTargetObjectDelegates
					+ "\n   objectListenerSubscriberRefs: " 
					+ objectListenerSubscriberRefs
					+ "\n   principalSubscriberDistListsAndDelegates:\n"
					+ principalSubscriberDistListsAndDelegates;
			return subscriptionRecipientParams;
		}

	}	// SubscriptionDelegatesAndSubscribers


	static class ContextSubscriptionEventsAndDelegates {

		/**
		 * contextIsPersisted starts false and subscribedToEvents starts null until the caller
		 * fills them.
		 */
		boolean contextIsPersisted = false;
		ObjectIdentifier contextOID = null;
		WTStringSet subscribedToEvents = null;
		HashSet<StandardEventNotificationDelegate> targetObjectDelegates = null;

		ContextSubscriptionEventsAndDelegates () {
			targetObjectDelegates = new HashSet<StandardEventNotificationDelegate>();
		}


		@Override
		public boolean equals(Object thatObject) {
			if (this == thatObject) {
				return true;
			}
			if (!(thatObject instanceof ContextSubscriptionEventsAndDelegates))
			{
				return false;
			}
			ContextSubscriptionEventsAndDelegates thatContextInfo =
				(ContextSubscriptionEventsAndDelegates) thatObject;
			// Equality rests on contextOID alone, so it must be set before instances are compared.
			return contextOID.equals(thatContextInfo.contextOID);
		}


		@Override
		public String toString() {
			String contextInfoString =
					"ContextSubscriptionInfo:"
					+ "\n   contextIsPersisted: " + contextIsPersisted
					+ "\n   contextOID: " + contextOID 
					+ "\n   subscribedToEvents: " + subscribedToEvents 
					+ "\n   targetObjectDelegates:\n" + targetObjectDelegates;
			return contextInfoString;
		}
	}	// class ContextSubscriptionEventsAndDelegates
}
