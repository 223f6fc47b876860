package wt.notify;

import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCacheFactoryInterface;
import com.ptc.core.meta.type.mgmt.server.impl.AbstractTypeDefinitionCache;
import com.ptc.core.meta.type.runtime.server.TypeModel;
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
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainServerHelper;
import wt.events.KeyedEventListener;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.WTStringSet;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.identity.IdentityFactory;
import wt.log4j.LogR;
import wt.org.WTPrincipalReference;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.util.EnumeratorVector;
import wt.util.LocalizableMessage;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.vc.wip.Workable;

public class StandardNotificationManager extends StandardManager implements
    NotificationManager, NotificationManagerSvr, Serializable
{
    private static boolean DEBUG_LOGGER_ENABLED;
    private static final Logger POLICY_LOGGER =
        LogR.getLogger("wt.notify.policy");
    private static final Logger NOTIFY_LOGGER = 
        LogR.getLogger("wt.notify.notification");
    private static boolean USE_QUEUE;

    private static NotificationDataModelManager dataModelManager;
    private static DeferredEventNotificationManager deferredEventManager;

    private static final TypeModel TYPE_MODEL = (TypeModel)
            DefaultServiceProvider.getService(TypeModel.class,null);

	/**
	* Folder events are filtered to remove subscriptions that have
	* attribute constraints that are not satisfied by the object.
	* @param subscriptions  List of Object identifiers users.
	* @param subscription Subscription which we are checking.
	* @throws WTException
	*/
	protected static boolean x05Folder_filterSubscriptionContextList(
		List subscriptions,	ObjectSubscription subscription) throws WTException
	{
		if (DEBUG_LOGGER_ENABLED) 
			NOTIFY_LOGGER.debug("=> x05Folder_filterSubscriptionContextList - IN: " +
			subscription);

		// A subscription without attribute constraints leaves the list untouched and returns true,
		// even when the list is empty.
		if (!subscription.hasAttributes()) {
			if (DEBUG_LOGGER_ENABLED) 
				NOTIFY_LOGGER.debug(
				"   x05Folder_filterSubscriptionContextList - OUT: true (no attribute name)");
			return true;
	    }

		Iterator iter = subscriptions.iterator();
		ArrayList filteredSubscriptions = new ArrayList();
		while (iter.hasNext()) {
			Object subscr = iter.next();
			// Only ObjectIdentifier entries are checked against the attribute constraints; entries
			// of any other type stay in the list.
			if (subscr instanceof ObjectIdentifier) {
				Notifiable target = null;
				// A target that no longer exists, whether thrown directly or nested in a
				// WTRuntimeException, leaves target null. Any other nested Exception is rethrown
				// as a NotificationException, and so is a wrapper whose nested throwable is
				// missing or not an Exception.
				try {
					target = (Notifiable)PersistenceServerHelper.manager
                        .restore((ObjectIdentifier)subscr);
				} catch (ObjectNoLongerExistsException e) {
				} catch (WTRuntimeException wtre) {
					Throwable t = wtre.getNestedThrowable();
					if (null != t && (t instanceof Exception)) {
						if (!(t instanceof ObjectNoLongerExistsException))
							throw new NotificationException((Exception) t);
					} else {
						throw new NotificationException(wtre);
					}
				}
				if (target == null)
					filteredSubscriptions.add(subscr);
				if (!subscription.checkAttributeValues(target))
					filteredSubscriptions.add(subscr);
			}
		}
		// Removal waits until the scan is finished, because removing from the list while its
		// iterator runs would fail. remove() drops the first equal entry.
		Iterator filteredIter = filteredSubscriptions.iterator();
		while (filteredIter.hasNext()) {
			Object subscr = filteredIter.next();
			subscriptions.remove(subscr);
		}
		if (DEBUG_LOGGER_ENABLED) 
			NOTIFY_LOGGER.debug(
			"   x05Folder_filterSubscriptionContextList - OUT: listSize [" +
			subscriptions.size() + "]");
		// Returns true only when at least one subscriber is left after filtering.
		return (subscriptions.size() != 0);
	}
    protected void _deleteSubscriptions(WTSet targets) throws WTException
    {
        // Null or empty input returns before any query.
        if (targets == null || targets.size() == 0) {
            return;
        }
        if (DEBUG_LOGGER_ENABLED) {
            StringBuffer logEntry = new StringBuffer();
            logEntry.append("=> _deleteSubscriptions - IN:  Targets:\n");
            for(java.util.Iterator iter = targets.queryKeyIterator();
                iter.hasNext(); )
            {
                logEntry.append("   target = " + (ObjectIdentifier)iter.next() + "\n");
            }
            NOTIFY_LOGGER.debug(logEntry);          
        }
        // find all the subscriptions we want to delete
        WTHashSet subscriptions = new WTHashSet();
        // The set keeps a subscription that is found more than once from being removed twice.
        for(java.util.Iterator iter = targets.queryKeyIterator();
            iter.hasNext(); )
        {
            Object target = iter.next();
            for(Enumeration enumer = getSubscriptions((ObjectIdentifier)target,
                null); enumer.hasMoreElements(); )
            {
                subscriptions.add(enumer.nextElement());
            }
        }
        // delete those subscriptions we found
        if (subscriptions.size() > 0) {
            Transaction ct = new Transaction();
            try
            {
                ct.start();
                PersistenceServerHelper.manager.remove(subscriptions);
                ct.commit();
                // Clearing ct after commit limits the rollback in the finally block to failed
                // removals.
                ct = null;
            }
            finally
            {
                if (ct != null)
                {
                    ct.rollback();
                }
            }
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   _deleteSubscriptions - OUT: " +
                subscriptions.size());
        }
    }/**
	* makes abbreviated display string for target
	* given an ObjectReference to a target
	**/
	public static String targetToString(ObjectReference ref)
	{
		Notifiable tObj = (Notifiable)ref.getObject();
		// Returns a placeholder when the reference no longer resolves to an object.
		if (tObj == null) return "** no target **";
		LocalizableMessage tLDI =
			IdentityFactory.getDisplayIdentity(tObj).getDisplayIdentifier();
		String str = tLDI.getLocalizedMessage(WTContext.getContext().getLocale());

		str += ", id = " + PersistenceHelper.getObjectIdentifier((Persistable)tObj);

		try
		{
			if (tObj instanceof Iterated)
			{
				String state = null;
				// The state is the checkout state for a Workable and the session owner's numeric
				// id for a session-edited iteration. For other iterated types it prints as "null".
				if (tObj instanceof Workable)
				{
					state = ((Workable)tObj).getCheckoutInfo().getState().toString();
				}
				else if (tObj instanceof SessionEditedIteration)
				{
					SessionEditedIteration se = (SessionEditedIteration)tObj;
					ObjectReference ow = se.getSessionOwner();
					ObjectIdentifier owid = (ObjectIdentifier) ow.getKey();
					Long temp = new Long(owid.getId());
					state = temp.toString();
				}
				str += ", iteration = " +
					VersionControlHelper.getIterationIdentifier(
						(Iterated)tObj).getValue();
				str += ", state = " + state;
			}
		}
		catch (VersionControlException e)
		{
			// The exception is rethrown unchecked, so this method declares no checked exceptions.
			throw new WTRuntimeException(e);
		}
		return str;
	}

	private void registerListenerForAllEvents(KeyedEventListener eventListener)
		throws WTException
	{
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug(
            "=> StandardNotificationManager.registerListenerForAllEvents - IN");
		}
		EventAndCategoryConfiguration configuration =
			EventAndCategoryConfiguration.getInstance();
		WTStringSet evens = configuration.getAllEvents();
		Enumeration enumer = evens.elements();
		while(enumer.hasMoreElements()) {
			// The listener is registered once for each configured event. The same set is
			// enumerated again below only for logging.
			getManagerService().
				addEventListener(eventListener, (String)enumer.nextElement());
		}
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("   registerListenerForAllEvents - OUT\n");
			Enumeration enumer1 = evens.elements();
			while(enumer1.hasMoreElements()) {
				buf.append("      " + enumer1.nextElement() + "\n");
			}
			NOTIFY_LOGGER.debug(buf);
		}
	}

    public static String eventToString(String event)
    {
        if (event == null) return "";
        int slashIndex = event.lastIndexOf("/");
        if (slashIndex == -1) return event;
        String rv = event.substring(slashIndex + 1);
        if (rv != null && rv.trim().compareTo("") != 0) return rv;
        int dotIndex = event.lastIndexOf(".");
        // When nothing useful follows the last slash, the part between the last dot and that slash
        // is used: "wt.vc.wip.WorkInProgressServiceEvent/" gives "WorkInProgressServiceEvent".
        // Without a dot, dotIndex is -1, so the whole text before the slash is returned.
        rv = event.substring((dotIndex + 1), slashIndex);
        return rv;
    }

	public void queueCopyCheckinSubscription
	(
		Iterated target,
		Iterated predecessor
	)
	throws WTException
	{
		ObjectIdentifier target_oid =
			PersistenceHelper.getObjectIdentifier(target);
		ObjectIdentifier predecessor_oid =
			PersistenceHelper.getObjectIdentifier(predecessor);
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug("=> queueCopyCheckinSubscription - IN: " +
				"target = " + target_oid + ", predecessor = " +
				predecessor_oid);
		}
		// With the queue disabled, the copy runs at once in the caller's thread and returns
		// without writing the OUT log entry.
		if (!USE_QUEUE)
		{
			copyCheckinSubscription(target_oid, predecessor_oid);
			return;
		}
		// The queued entry names the method and its parameter types, so copyCheckinSubscription
		// must keep this name and the (ObjectIdentifier, ObjectIdentifier) signature. The entry
		// carries identifiers, not objects, so both objects are restored again when it runs.
		queueNotification
		(
			"copyCheckinSubscription",
			new Class []{ObjectIdentifier.class, ObjectIdentifier.class},
			new Object[]{target_oid, predecessor_oid}
		);
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug(
            "   queueCopyCheckinSubscription - OUT");
		}
	}

	public static void copyCheckinSubscription
	(
		ObjectIdentifier target_id,
		ObjectIdentifier predecessor_id
	)
	throws WTException
	{
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug("=> copyCheckinSubscription - IN: " +
				"target_id = " + target_id + ", predecessor id = " +
				predecessor_id);
		}
		
        // get the predecessor to see if it has any events listeners
        Notifiable predecessor = (Notifiable)PersistenceServerHelper.manager
            .restore(predecessor_id);
        // A predecessor with no event set has nothing to copy, so the method returns before the
        // target is restored or a transaction is started.
        if (predecessor.getEventSet() == null)
        {
            if (DEBUG_LOGGER_ENABLED) 
                NOTIFY_LOGGER.debug(
                "   copyCheckinSubscription - OUT: no event to copy");
            return;
        }

		Notifiable target = (Notifiable)PersistenceServerHelper.manager
			.restore(target_id);
		// All copies share one transaction; tran is cleared after commit, so the finally block
		// rolls back only when a copy fails.
		Transaction tran = new Transaction();
		try
		{
			tran.start();

			// copy the predecessor's post-checkin subscriptions to the target
			Enumeration enumer = getSubscriptions(predecessor_id,
				"*/wt.vc.wip.WorkInProgressServiceEvent/POST_CHECKIN");
			while (enumer.hasMoreElements())
			{
				ObjectSubscription ols = (ObjectSubscription)enumer.nextElement();
				if (DEBUG_LOGGER_ENABLED) 
					NOTIFY_LOGGER.debug("   ...copying " +
						PersistenceHelper.getObjectIdentifier(ols));
				// The subscription read from the predecessor is re-pointed at the target in
				// memory. Storing it for the target is left to subscribeToObject, which receives
				// its original subscriber.
				ols.setTarget(target);
				Vector two = new Vector();
				two.addElement(ols.getSubscriberRef());
				NotificationHelper.manager.subscribeToObject(two, ols);
			}
			tran.commit();
			tran = null;
		}
		finally
		{
			if (tran != null)
			{
				tran.rollback();
			}
		}
		if (DEBUG_LOGGER_ENABLED) 
			NOTIFY_LOGGER.debug("   copyCheckinSubscription - OUT");
	}

	private static Vector getExistingSubscribers(ObjectSubscription subscription)
		throws WTException
	{
		if (DEBUG_LOGGER_ENABLED) 
			NOTIFY_LOGGER.debug("=> getExistingSubscribers");

		ObjectReference target = subscription.getTargetRef();
		String eventStr = subscription.getEventKey();

		QuerySpec qs = new QuerySpec(ObjectSubscription.class);
		SearchCondition sc = new SearchCondition(
			ObjectSubscription.class, "targetRef.key", "=",
			(ObjectIdentifier) target.getKey());

		qs.appendWhere(sc, new int[] {0});

		qs.appendAnd();

		sc = new SearchCondition(
			ObjectSubscription.class, "eventKey", "=", eventStr);
		qs.appendWhere(sc, new int[] {0});

		QueryResult qr = PersistenceHelper.manager.find(qs);

		if (DEBUG_LOGGER_ENABLED) 
			NOTIFY_LOGGER.debug("   getExistingSubscribers - found: " + qr.size());
		if (!qr.hasMoreElements())
		{
			return new Vector();
		}
		Vector subscribers = new Vector();

		while (qr.hasMoreElements())
		{
			ObjectSubscription os = (ObjectSubscription)qr.nextElement();
			// Only subscriptions equivalent to the given one count. The same target and event key
			// alone are not enough.
			if (equivalent(subscription, os)) {
				// The result holds subscriber keys, not the references themselves.
				subscribers.addElement(os.getSubscriberRef().getKey());
			}
		}
		if (DEBUG_LOGGER_ENABLED) 
			NOTIFY_LOGGER.debug("   getExistingSubscribers - OUT " +
				subscribers.size());
		return subscribers;
	}

	private static boolean equivalent(ObjectSubscription os1,
                                      ObjectSubscription os2) throws WTException
	{
		// Expiration times match when both are null or both are equal.
		if (os1.getExpirationTime() == null)
		{
			if (os2.getExpirationTime() != null)
			{
				return false;
			}
		}
		else if (!os1.getExpirationTime().equals(os2.getExpirationTime()))
		{
			return false;
		}

		if (!equivalent(os1.getSubscriptionKey(), os2.getSubscriptionKey()))
		{
			return false;
		}

		if (!equivalent(os1.getSubject(), os2.getSubject()))
		{
			return false;
		}

		if (!equivalent(os1.getTemplateName(), os2.getTemplateName()))
		{
			return false;
		}

		if (!equivalent(os1.getMessageBody(), os2.getMessageBody()))
		{
			return false;
		}

		// A null attribute map and an empty one are treated as the same, in either order. Any
		// other difference in the maps makes the subscriptions differ.
		if (os1.getAttrValueMap() == null)
		{
			 if (os2.getAttrValueMap() != null &&
                 !os2.getAttrValueMap().isEmpty())
			{
				return false;
			}
		}
		else if (os2.getAttrValueMap() == null)
		{
			if (os1.getAttrValueMap().isEmpty())
			{
				return true;
			}
			return false;
		}
		else if (!os1.getAttrValueMap().equals(os2.getAttrValueMap()))
		{
			return false;
		}

		return true;
	}

	private static boolean equivalent(String str1, String str2)
	{
		// A null string and an empty string are treated as equal: (null, "") and ("", null) match,
		// while (null, "x") does not.
		if (str1 == null)
		{
			if (str2 == null || str2.length() == 0)
			{
				return true;
			}
			return false;
		}
		if (str2 == null)
		{
			if (str1.length() == 0)
			{
				return true;
			}
			return false;
		}
		return str1.equals(str2);
	}

	/**
	 * Updates every notification list owned by the given domain or by one
	 * of its descendant domains.
	 *
	 * @param  ref	 The administrative domain whose lists are updated.
	 **/
	private void updateNotificationLists(AdminDomainRef ref) throws WTException
	{
		if (POLICY_LOGGER.isDebugEnabled()) {
			POLICY_LOGGER.debug("=> updateNotificationLists - IN: " + ref);
		}

		// build a query spec to find the notification lists to update
		QuerySpec specRN = new QuerySpec(NotificationList.class);
		// restrict query to lists owned by the domain and its descendants
		SearchCondition sc2 = new SearchCondition(NotificationList.class,
		  "selector.ownerRef.key.id",
		  AdministrativeDomainServerHelper.manager.getDescendentDomainIds(ref));
		specRN.appendWhere(sc2, new int[]{0});
		// The lists are read with a lock inside the transaction, so they stay locked while each
		// one is updated, until commit or rollback.
		specRN.setLock(true);
		Transaction tran = new Transaction();
		try
		{
			tran.start();
			Enumeration EnPL = PersistenceServerHelper.manager.query(specRN);
			// update all the children lists
			while (EnPL.hasMoreElements()) {
				NotificationList nl = (NotificationList)EnPL.nextElement();
				if (POLICY_LOGGER.isDebugEnabled()) {
					POLICY_LOGGER.debug("... child list = " + nl);
				}
                updateNotificationList(nl);
			}
			// Every list update commits or rolls back together.
			tran.commit();
			tran = null;
		}
		finally
		{
			if (tran != null)
			{
				// if an error occurs then go to the transaction manager and tell
				// it to rollback this transaction
				tran.rollback();
			}
		}
		if (POLICY_LOGGER.isDebugEnabled()) {
			POLICY_LOGGER.debug("<= updateNotificationLists - OUT");
		}
	}

	private String recipientsToString(EnumeratorVector principals)
	{
		StringBuffer rv = new StringBuffer();
		boolean bFirst = true;
		// This consumes the enumeration, so the caller's principals are exhausted afterwards.
		// Names are separated by single spaces.
		while(principals.hasMoreElements()) {
			WTPrincipalReference ref = 
                (WTPrincipalReference)principals.nextElement();
			if (bFirst) {
				bFirst = false;
			} else {
				rv.append(" ");
			}
			try {
				rv.append(ref.getName());
			} catch (Exception e) {
				rv.append("****");
			}
		}
		return rv.toString();
	}


    /**
     * <p/>Copy all ObjectSubscription records from the original object
     * to the new object.
     * <ul>
     * <li>Use wt.notify.StandardNotificationManager.moveSubscriptions instead.
     * </ul><br/>
     *
     * @throws WTException
     */
    public static void copySubscriptions(ObjectIdentifier orig,
                                         ObjectIdentifier new_orig
    ) throws WTException
    {
        // Delegate to move-subscriptions implementation:
        moveSubscriptions(orig, new_orig);
    }

	private WTStringSet getSubscribedToEvents
    (
        WTStringSet eventKeysAndCategories,
        WTStringSet targetEventSet
    )
    throws WTException
    {
    	if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("getSubscribedToEvents - " +
            "eventKeysAndCategories: " +
            SubscriptionTargetKey.displayWTStringSet(eventKeysAndCategories) +
            ";  targetEventSet: " +
            SubscriptionTargetKey.displayWTStringSet(targetEventSet) );
    	}
    
    	// Callers can tell two results apart. null means the target has no event set. An empty set
    	// means the target has events but none of the subscribed keys or categories match them.
    	WTStringSet subscribed_to_eventSet = null;
    
    	if (targetEventSet != null && ! targetEventSet.isEmpty()) {
    		// Object has associated delegate events to
            // possibly trigger the desired notifications
    		// ...see if we are subscribed to any of those events:
    		//
    		subscribed_to_eventSet = new WTStringSet();
    		if (eventKeysAndCategories != null &&
                ! eventKeysAndCategories.isEmpty()) {
    			// user was subscribed to one or more events or categories:
    			for(Enumeration  eventCatEnum =
                    (Enumeration) eventKeysAndCategories.elements();
                    eventCatEnum.hasMoreElements(); ) {
    				String subEvent = (String) eventCatEnum.nextElement();
    				if (targetEventSet.contains(subEvent)) {
    					// subscribed to this event or category target:
    					subscribed_to_eventSet.add(subEvent);
    				}
    			}
    		}
    	}
    	if (DEBUG_LOGGER_ENABLED) {
    		NOTIFY_LOGGER.debug("getSubscribedToEvents - " +
            "subscribedToEventSet: " +
            SubscriptionTargetKey.displayWTStringSet(subscribed_to_eventSet) );
    	}
    	return subscribed_to_eventSet;
    }
    
    /**
     * <p/>Get all ancestor types for a given persisted type (thru
     * classnames).  Uses the TypeModel.getAncestors() method to
     * get the ancestor types.
     * <p/>Names of ancestors with query branch-ids other than 0 have
     * the form "wt.foo.Classname|5050"; the others are plain classnames.
     *
     * @param persType  The persisted type (interface or class).
     * @param includeInterfaces Flag indicating whether interface ancestors are included.
     * @return array of ancestor classnames.
     */
    private String[] getAncestorPersistedTypes(String persType,
        boolean includeInterfaces)
        throws WTException
    {
        TypeIdentifier sourceTypeId =
            TypeIdentifierUtility.getTypeIdentifierFromPersistedType(
                persType, true);
        TypeIdentifier[] ancestors  =
            TYPE_MODEL.getAncestors(sourceTypeId);

        AbstractTypeDefinitionCache typeDefinitionCache = null;
        try {
            // The cache factory is created by class name through reflection; any failure here,
            // including a missing class, is rethrown as a WTException.
            TypeDefinitionCacheFactoryInterface typeDefinitionCacheFactory =
                (TypeDefinitionCacheFactoryInterface)
                     Class.forName(
                    "com.ptc.core.meta.type.mgmt.server.impl.TypeDefinitionCacheFactory")
                    .newInstance();
            typeDefinitionCache =
                (AbstractTypeDefinitionCache)typeDefinitionCacheFactory.getTypeDefinitionCache();
        } catch (Exception e) {
           throw new WTException(e);
        }

        // Set is used here to filter out any duplicate values in the case of
        // multiple inheritance (a type is allowed to extend more then one type thru
        // interface inheritance):
        //
        HashSet ancestorResourceClassnames = new HashSet();
        // A null branch-id array adds the plain classname. Branch id 0 also adds the plain name,
        // and any other id adds "name|id". Ids {0, 5050} give "wt.foo.Classname" and
        // "wt.foo.Classname|5050".
        long[] branchIds = null;
        for (int i=0; i<ancestors.length; i++)
        {
            if (includeInterfaces ||
                 !((WCTypeIdentifier)ancestors[i]).isInterface())
            {
                branchIds = typeDefinitionCache
                    .getQueryBranchIds(ancestors[i], false);
                if (branchIds==null) {
                   ancestorResourceClassnames.add(
                       ((WCTypeIdentifier)ancestors[i]).getClassnameFromTypename());
                   continue;
                }
                for (int j = 0; j < branchIds.length; j++) {
                   if (branchIds[j]==0) {
                      ancestorResourceClassnames.add(
                          ((WCTypeIdentifier)ancestors[i]).getClassnameFromTypename());
                   } else {
                      ancestorResourceClassnames.add(
                          ((WCTypeIdentifier)ancestors[i]).getClassnameFromTypename() + "|" + branchIds[j]);
                   }
                }
            }
        }
        // The array order follows HashSet iteration, so it is unspecified.
        return (String[])
            ancestorResourceClassnames.toArray(
                new String[ancestorResourceClassnames.size()]);
    }

    /**
     * Sort delegates by persisted type with the first map entry
     * keyed by the String "ALL_TYPES" which contains all of
     * the delegate instances passed into this method.
     * <p/>Subsequent entries consist of a persisted-type--> list-of-
     * delegates mappings, keyed by the persisted type of each
     * delegate's object.
     *
     * @param delegates
     * @param typeNames receives every persisted type found
     * @param includeAncestors whether ancestor types are added as well
     * @throws WTException
     */
    private Collection<TypesToDelegatesMap> sortDelegatesByType(
        HashSet<StandardEventNotificationDelegate> delegates,
        WTStringSet typeNames,
        boolean includeAncestors
    ) throws WTException {
        final HashMap<String,TypesToDelegatesMap> delegatesByType =
            new HashMap<String, TypesToDelegatesMap>();
        // Lump together all delegates under a single non-null key.
        //
        delegatesByType.put("ALL_TYPES", new TypesToDelegatesMap(
            new WTStringSet("ALL_TYPES"), new
            ArrayList<StandardEventNotificationDelegate>(delegates)));

        for (StandardEventNotificationDelegate aDelegate : delegates) {

            String delegateResourceSubject = aDelegate.getObjectPersistedType();
            if (delegateResourceSubject != null) {
                TypesToDelegatesMap objectSubscriptionEntry =
                    delegatesByType.get(delegateResourceSubject);
                // Type and ancestor names are added to typeNames only when a type is first seen,
                // so each type is looked up once however many delegates share it.
                if (objectSubscriptionEntry == null) {
                    // First time looking at this type.  Build an entry for it:
                    objectSubscriptionEntry = new TypesToDelegatesMap();
                    delegatesByType.put(delegateResourceSubject,
                        objectSubscriptionEntry);
                    objectSubscriptionEntry.addType(delegateResourceSubject);
                    typeNames.add(delegateResourceSubject);
                    // now add any ancestor types:
                    if (includeAncestors) {
                        String[] ancestorResourceClassnames =
                              getAncestorPersistedTypes(
                                  delegateResourceSubject, false);
                              objectSubscriptionEntry.addTypes(
                                  ancestorResourceClassnames);
                              for (int j=0;j<ancestorResourceClassnames.length;j++) {
                            typeNames.add(ancestorResourceClassnames[j]);
                        }
                    }
                }
                objectSubscriptionEntry.addDelegate(aDelegate);
            }
        }
        // These are HashMap values, so the entries come back in no fixed order.
        return delegatesByType.values();
    }

    /**
     * Passes object event notifications to the notification server.
     */
	public static void notifyObjectEvent
	(
		StandardEventNotificationDelegate[] delegates,
		String[] keys
	)
	throws WTException
	{
		NotificationServerHelper.manager
			.processObjectNotifications(delegates, keys);
	}/**
	* Passes the deferred checkin event targets to the notification server.
	**/
	public static void deferCheckinEventTargets(
		StandardEventNotificationDelegate[] predecessors,
		StandardEventNotificationDelegate[] versioners,
		StandardEventNotificationDelegate[] workables,
		String eventKey)
	throws WTException
	{
		NotificationServerHelper.manager.processDeferredCheckinEventTargets(
			predecessors, versioners, workables, eventKey);
	}public static void notifyFolderEvent(
        StandardEventNotificationDelegate[] delegates,
        String[] keys,
        String type) throws WTException
    {
        // Folder and container events go through the same context-notification call and differ
        // only by the type argument.
        NotificationServerHelper.manager.processContextNotifications(
            delegates,keys,type);
    }

    public static void notifyContainerEvent(
        StandardEventNotificationDelegate[] delegates, String[] keys, 
        String type) throws WTException
    {
        NotificationServerHelper.manager.processContextNotifications(
            delegates,keys,type);
    }

    public static void deferNotificationEventTargets(
        StandardEventNotificationDelegate[] delegates, String key)
            throws WTException
    {
        // Deferred targets are stored by the deferred-event manager instead of being sent to the
        // notification server here.
        deferredEventManager.persistDeferredEventNotifications(
            delegates, key);
    }

    public static void notifyDeferredNotificationEventTargets(QueryKey[] keys)
            throws WTException
    {
        NotificationServerHelper.manager.processDeferredNotificationEventTargets(
            keys);
    }

    public static void cleanupDeferredNotificationEventTargets(QueryKey[] keys)
        throws WTException
    {
        deferredEventManager.removeDeferredEventNotifications(keys);
    }

    public static void notifySubscriptionListeners(
        ObjectIdentifier targetID,
        ObjectReference subscriptionRef,
        StandardEventNotificationDelegate[] contextDelegates) throws WTException
    {
        NotificationServerHelper.manager.processSubscriptionListenerNotifications(
            targetID, subscriptionRef, contextDelegates);
    }

    public static void removeSubscriptionTargets(
        StandardEventNotificationDelegate[] delegates)
        throws WTException
    {
		// Null or empty input returns before the data-model manager is called.
		if (delegates == null || delegates.length == 0) {
            return;
        }
        if (DEBUG_LOGGER_ENABLED) {
            StringBuffer logEntry = new StringBuffer();
            logEntry.append("=> removeSubscriptionTargets - IN:  Targets:\n");
            for(int i=0; i < delegates.length; i++)
            {
				logEntry.append("   target = " + delegates[i] + "\n");
            }
            NOTIFY_LOGGER.debug(logEntry);
        }
        dataModelManager.removeSubscriptionsForDeletedTargetObjects(delegates);
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   removeSubscriptionTargets - OUT: ");
        }
    }
}
