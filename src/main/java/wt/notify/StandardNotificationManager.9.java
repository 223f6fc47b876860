package wt.notify;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import org.apache.log4j.Logger;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.Selector;
import wt.events.eventNotificationDelegates.MoveEventNotificationDelegate;
import wt.events.eventNotificationDelegates.NewShareEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTStringMap;
import wt.fc.WTStringSet;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.pom.ObjectLockedException;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;

public class StandardNotificationManager
extends StandardManager
implements NotificationManager, NotificationManagerSvr, Serializable {

    private ProcessingQueue notificationQueue;

    /**
     * These are the only contextSearchType values genContextSubscriptionEventsAndDelegates
     * handles. Any other value stops it, and it returns the contexts collected so far.
     */
    private static String CONTAINER_CONTEXT      = "CONTAINER";
    private static String FROM_CONTAINER_CONTEXT = "FROM_CONTAINER";
    private static String FOLDER_CONTEXT         = "FOLDER";
    private static String FROM_FOLDER_CONTEXT    = "FROM_FOLDER";
    private static String SHARE_TO_FOLDER_CONTEXT= "SHARE_TO_FOLDER";


    private static boolean DEBUG_LOGGER_ENABLED;
    private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");

    private static NotificationDataModelManager dataModelManager;

    private static final String CLASSNAME = StandardNotificationManager.class.getName();



    /**
     *  Creates the object subscriptions in a transaction and queues the expiration
     *  of the resulting subscription.
     **/
    private CompositeNotificationSubscription createObjectSubscriptions(NotificationSubscription compositeSub, WTCollection subscribers, WTCollection targetObjects, boolean searchContext, HashMap<String, WTStringMap> eventsAndObjs, boolean isDistListCapable, boolean contextIsAContainer)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> createObjectSubscriptions() - IN: " + subscribers.size() + ", " + compositeSub);

        // The checks run in this order, so a call with several missing inputs reports only the
        // first one.
        if (compositeSub == null) {
            throw new WTException(" **** createObjectSubscriptions() - NO SUBSCRIPTION!!");
        }

        if (subscribers == null || subscribers.isEmpty()) {
            throw new WTException(" **** createObjectSubscriptions() - NO SUBSCRIBERS!");
        } else if (( targetObjects == null ) || (targetObjects.isEmpty())) {
            throw new WTException(" **** createObjectSubscriptions() - NO TARGETS!");
        } else if (eventsAndObjs == null || eventsAndObjs.isEmpty()) {
            throw new WTException(" **** createObjectSubscriptions() - NO EVENT KEYS");
        }

        CompositeNotificationSubscription compSub = null;
        Transaction trx = new Transaction();
        try {
            trx.start();
            compSub = dataModelManager.createObjectSubscriptions( compositeSub, subscribers, targetObjects, searchContext, eventsAndObjs, isDistListCapable, contextIsAContainer );

            // Queue the expiration ...
            if (compSub != null) {
                // The expiration is queued before the commit. When the data model returns null,
                // nothing is queued and null is returned.
                NotificationSubscription sub = compSub.getNotificationSubscription();
                queueSubscriptionExpiration(sub);
            }
            trx.commit();
            // Clearing trx after commit keeps the finally block from rolling back. Any exception
            // before this point is rolled back and rethrown as a WTException.
            trx = null;
        }
        catch (Exception ex) {
            System.out.println("***** createObjectSubscriptions() - caught exception: " + ex);
            ex.printStackTrace();
            throw new WTException(ex);
        } finally {
            if (trx != null) {
                trx.rollback();
            }
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   createObjectSubscriptions() - OUT");
        }

        return compSub;
    }



    /**
     *  Adds the given event (if any) to subscribedToEvents and returns true if
     *  any of subscribedToEvents is in subscribedToPropsAndEvents.
     **/
    private boolean isSubscribedToEvents(String event, WTStringSet subscribedToEvents, WTStringSet subscribedToPropsAndEvents)
    throws WTException {
        // A non-null subscribedToEvents belongs to the caller and gets the event added to it. A
        // null one is replaced by a local set the caller never sees.
        if (subscribedToEvents == null) {
            subscribedToEvents = new WTStringSet();
        }

        if (event != null) {
            subscribedToEvents.add(event);
        }

        return isSubscribedToEvents(subscribedToEvents, subscribedToPropsAndEvents);
    }

    /**
     *  Returns true if any of subscribedToEvents is in subscribedToPropsAndEvents.
     **/
    private boolean isSubscribedToEvents(WTStringSet subscribedToEvents, WTStringSet subscribedToPropsAndEvents)
    throws WTException {
        boolean foundSub = false;

        if (subscribedToEvents != null && !subscribedToEvents.isEmpty()) {
            if (subscribedToPropsAndEvents != null && !subscribedToPropsAndEvents.isEmpty()) {
                // The loop stops at the first match. The result is false when either set is null
                // or empty.
                for (Enumeration events = subscribedToEvents.elements(); !foundSub && events.hasMoreElements(); ) {
                    foundSub = subscribedToPropsAndEvents.contains((String) events.nextElement());
                }
            }
        }

        return foundSub;
    }


    private Collection<CompositeNotificationSubscription> getContextSubscriptions(ContextSubscriptionEventsAndDelegates contextSubInfo, WTStringSet allSubscribedToEvents)
    throws WTException {
        Collection compSubs = null;

        if (allSubscribedToEvents != null && !allSubscribedToEvents.isEmpty()) {
            if (contextSubInfo != null && contextSubInfo.subscribedToEvents != null && !contextSubInfo.subscribedToEvents.isEmpty()) {
                TypeBasedQueryKey typeBasedQueryKey = dataModelManager.genTypeBasedQueryKey(contextSubInfo.subscribedToEvents, contextSubInfo.contextOID, allSubscribedToEvents, null, false);
                WTStringSet notSubscribedEvents = new WTStringSet();
                compSubs = dataModelManager.getSubscriptionsForTarget(typeBasedQueryKey, false, notSubscribedEvents, (String) null, false);

                if (DEBUG_LOGGER_ENABLED)
                    NOTIFY_LOGGER.debug("getContextSubscriptions - notSubscribedEvents: " + SubscriptionTargetKey.displayWTStringSet(notSubscribedEvents));

                // See if we may need to remove some events.
                if (contextSubInfo.contextIsPersisted && !notSubscribedEvents.isEmpty()) {
                    Transaction trxRef = null;

                    Persistable objectReference = null;

                    try {
                        trxRef = new Transaction();
                        trxRef.start();

                        WTStringSet notSubscribedEventsII = new WTStringSet();
                        objectReference = PersistenceServerHelper.manager.restore(contextSubInfo.contextOID);
                        PersistenceServerHelper.manager.lock( (Persistable) objectReference, 5, 2);

                        // The subscriptions are queried again after the context is locked. Removal
                        // is decided on what is subscribed while the lock is held, not on the
                        // first unlocked read, and compSubs is replaced by this second result.
                        compSubs = dataModelManager.getSubscriptionsForTarget(typeBasedQueryKey, false, notSubscribedEventsII, (String) null, false);

                        if (!notSubscribedEventsII.isEmpty()) {
                            // The type set is cleared before the next search, so events are
                            // removed from the context only when findSubscriptionTargets reports
                            // them for the key without a type restriction.
                            typeBasedQueryKey.setTargetTypeSet(null);

                            WTStringSet notSubscribedEvents2 = new WTStringSet();
                            dataModelManager.findSubscriptionTargets( typeBasedQueryKey, notSubscribedEvents2);

                            if (DEBUG_LOGGER_ENABLED)
                                NOTIFY_LOGGER.debug("getContextSubscriptions - notSubscribedEvents II: " + SubscriptionTargetKey.displayWTStringSet(notSubscribedEvents2));

                            if (!notSubscribedEvents2.isEmpty()) {
                                dataModelManager.removeObjectEvents(contextSubInfo.contextOID, notSubscribedEvents2, true);
                            }

                            // Commit happens only when the locked recheck still finds unsubscribed
                            // events. Otherwise trxRef stays set, and the finally block rolls back
                            // a transaction that wrote nothing.
                            trxRef.commit();
                            trxRef = null;
                        }
                    }
                    catch (ObjectLockedException ole) {
                        if (NOTIFY_LOGGER.isDebugEnabled())
                            NOTIFY_LOGGER.debug("Unable to remove target events due to table being locked: " + objectReference);
                    }
                    finally {
                        if (trxRef != null) {
                            trxRef.rollback();
                        }
                    }
                }
            }
        }

        return compSubs;
    }

    private Collection<CompositeNotificationSubscription> getObjectSubscriptionsForDelegate(WTStringSet allSubscribedToEvents, StandardEventNotificationDelegate targetObjectDelegate)
    throws WTException {
        Collection compSubs = null;

        if (targetObjectDelegate == null) {
            return compSubs;
        }


        SubscriptionTargetQueryKey queryKey = null;
        WTStringSet subscribedToEvents = null;
        Notifiable targetObject = null;
        ObjectIdentifier targetObjectOID = null;
        try {
            // The notify-subscription target ID takes precedence; the delegate's own ID is used
            // only when it is null.
            targetObjectOID = targetObjectDelegate.getNotifySubscriptionTargetObjectID();

            if (targetObjectOID == null) {
                targetObjectOID = targetObjectDelegate.getObjectID();
            }

            try {
                targetObject = (Notifiable) PersistenceServerHelper.manager.restore( targetObjectOID);
                subscribedToEvents = getSubscribedToEvents(allSubscribedToEvents, targetObject.getEventSet());
            }
            catch (ObjectNoLongerExistsException onlnee) {
                targetObject = null;
                subscribedToEvents = new WTStringSet();
                subscribedToEvents.union( allSubscribedToEvents );
            }

            // Returns null, not an empty collection, when there is no delegate or no event to
            // search, so callers must allow for null.
            if (subscribedToEvents == null || subscribedToEvents.isEmpty()) {
                return compSubs;
            }


            if (NotifySubscriptionTarget.isTypeBasedSubscriptionTarget( targetObjectDelegate.getObjectPersistedType() ) ) {
                // The key searches ALL_TYPES as well as the delegate's persisted type, so
                // subscriptions made for all types also match.
                WTStringSet searchTypes = new WTStringSet("ALL_TYPES");
                searchTypes.add( targetObjectDelegate.getObjectPersistedType() );
                queryKey = dataModelManager.genTypeBasedQueryKey( subscribedToEvents, targetObjectOID, searchTypes, (WTStringMap) null, false);
            } else {
                ObjectIdentifier masterOID = targetObjectDelegate.getMasterID();
                long branchID = targetObjectDelegate.getNotifySubscriptionTargetBranchID();
                // A branch ID of 0 means the delegate gave no notify-subscription branch, so the
                // delegate's own branch is used instead.
                if (branchID == 0) {
                    branchID = targetObjectDelegate.getBranchID();
                }
                queryKey = dataModelManager.genInstanceBasedQueryKey( targetObjectOID, branchID, masterOID, subscribedToEvents);
            }
        } catch (Exception ex) {
            // Every failure while building the key, a WTException included, is rethrown wrapped in
            // a new WTException.
            throw new WTException(ex);
        }

        WTStringSet notSubscribedEvents = new WTStringSet();
        compSubs = dataModelManager.getSubscriptionsForTarget(queryKey, false, notSubscribedEvents, (String) null, false);

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("getObjectSubscriptionsForDelegate - notSubscribedEvents: " + SubscriptionTargetKey.displayWTStringSet(notSubscribedEvents));

        // See if we may need to remove some events.
        if (targetObject != null && !notSubscribedEvents.isEmpty()) {
            Transaction trxRef = null;

            try {
                trxRef = new Transaction();
                trxRef.start();

                WTStringSet notSubscribedEventsII = new WTStringSet();
                // This follows the same pattern as for contexts: lock the target, query again, and
                // remove only the events still unsubscribed under the lock.
                PersistenceServerHelper.manager.lock( (Persistable) targetObject, 5, 2);

                compSubs = dataModelManager.getSubscriptionsForTarget(queryKey, false, notSubscribedEventsII, (String) null, false);

                if (!notSubscribedEventsII.isEmpty()) {
                    dataModelManager.removeObjectEvents(targetObjectOID, notSubscribedEventsII, true);
                }

                trxRef.commit();
                trxRef = null;
            }
            catch (ObjectLockedException ole) {
                if (NOTIFY_LOGGER.isDebugEnabled())
                    NOTIFY_LOGGER.debug("Unable to remove target events due to table being locked: " + targetObject);
            }
            finally {
                if (trxRef != null) {
                    trxRef.rollback();
                }
            }
        }

        return compSubs;
    }


    private Collection<ContextSubscriptionEventsAndDelegates> genContextSubscriptionEventsAndDelegates(StandardEventNotificationDelegate targetObjectDelegates[], String allSubscribedEvents[], String contextSearchType)
    throws WTException {
        HashMap contextSubscriptionEventsAndDelegatesTable = new HashMap();

        if (allSubscribedEvents == null || allSubscribedEvents.length == 0
                || targetObjectDelegates == null || targetObjectDelegates.length == 0) {
            return contextSubscriptionEventsAndDelegatesTable.values();
        }


        WTStringSet allSubscribedToEvents = new WTStringSet();
        for (int i = 0; i < allSubscribedEvents.length; i++) {
            allSubscribedToEvents.add(allSubscribedEvents[i]);
            // Each event is searched together with its configured categories, so subscriptions
            // made to a category of the event are found too.
            allSubscribedToEvents.union( EventAndCategoryConfiguration.getInstance().getEventCategories( allSubscribedEvents[i] ));
        }

        // Collect the contexts that we need to do a context subscription search against...
        for (int i = 0; i < targetObjectDelegates.length; i++) {
            StandardEventNotificationDelegate targetObjectDelegate = targetObjectDelegates[i];
            ObjectIdentifier contextOID = null;

            // contextSearchType must not be null. The FROM_ and SHARE_TO_ types skip delegates of
            // the wrong class rather than failing.
            if (contextSearchType.equals(CONTAINER_CONTEXT)) {
                contextOID = targetObjectDelegate.getApplicationContainerID();
            } else if (contextSearchType.equals(FROM_CONTAINER_CONTEXT)) {
                if (targetObjectDelegate instanceof MoveEventNotificationDelegate) {
                    MoveEventNotificationDelegate fromAppDelegate = (MoveEventNotificationDelegate) targetObjectDelegate;
                    contextOID = fromAppDelegate.getFromApplicationContainerID();
                } else {
                    continue;
                }
            } else if (contextSearchType.equals(FOLDER_CONTEXT)) {
                contextOID = targetObjectDelegate.getFolderID();
            } else if (contextSearchType.equals(FROM_FOLDER_CONTEXT)) {
                if (targetObjectDelegate instanceof MoveEventNotificationDelegate) {
                    MoveEventNotificationDelegate fromFolderDelegate = (MoveEventNotificationDelegate) targetObjectDelegate;
                    contextOID = fromFolderDelegate.getFromFolderID();
                } else {
                    continue;
                }
            } else if (contextSearchType.equals(SHARE_TO_FOLDER_CONTEXT)) {
                if (targetObjectDelegate instanceof NewShareEventNotificationDelegate) {
                    contextOID = targetObjectDelegate.getFolderID();
                } else {
                    continue;
                }
            } else {
                // Unsupported context search type: return what has been collected so far.
                return contextSubscriptionEventsAndDelegatesTable.values();
            }

            // Entries are keyed by context OID, so each context is restored once however many
            // delegates share it.
            ContextSubscriptionEventsAndDelegates targetAppSubInfo = (ContextSubscriptionEventsAndDelegates)contextSubscriptionEventsAndDelegatesTable.get(contextOID);

            if (targetAppSubInfo == null) {
                targetAppSubInfo = new ContextSubscriptionEventsAndDelegates();
                targetAppSubInfo.contextOID = contextOID;
                try {
                    Notifiable notifiableTarget = (Notifiable) PersistenceServerHelper.manager.restore( contextOID);
                    targetAppSubInfo.subscribedToEvents = getSubscribedToEvents(allSubscribedToEvents, notifiableTarget.getEventSet());
                    targetAppSubInfo.contextIsPersisted = true;
                } catch (ObjectNoLongerExistsException onlnee) {
                    // A context that no longer exists is searched for every event and flagged as
                    // not persisted. All such contexts share the one allSubscribedToEvents
                    // instance, so a change to one entry's set shows in the others.
                    targetAppSubInfo.subscribedToEvents = allSubscribedToEvents;
                    targetAppSubInfo.contextIsPersisted = false;
                }
                contextSubscriptionEventsAndDelegatesTable.put(contextOID, targetAppSubInfo);
            }


            // A context with no matching events keeps its entry but gets no delegates.
            if (targetAppSubInfo.subscribedToEvents != null && !targetAppSubInfo.subscribedToEvents.isEmpty()) {
                targetAppSubInfo.targetObjectDelegates.add(targetObjectDelegate);
            }

            if (DEBUG_LOGGER_ENABLED)
                NOTIFY_LOGGER.debug("getContextSubscriptions - contextSubInfo: " + targetAppSubInfo);
        }

        return contextSubscriptionEventsAndDelegatesTable.values();
    }


    private HashMap<ObjectIdentifier, SubscriptionDelegatesAndSubscribers> genSubscriptionsDistributionLists( HashMap<ObjectIdentifier, SubscriptionDelegatesAndSubscribers> subscriptionHashMap )
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("genSubscriptionsDistributionLists - BEGIN");

        if (subscriptionHashMap == null || subscriptionHashMap.isEmpty()) {
            return subscriptionHashMap;
        }

        // The keys are copied to an array first, so entries can be removed from the map inside the
        // loop without a ConcurrentModificationException. The map is changed in place, and the
        // same instance is returned.
        ObjectIdentifier objectKeys[] = (ObjectIdentifier[]) subscriptionHashMap.keySet().toArray( new ObjectIdentifier[ subscriptionHashMap.size() ] );
        for (int i = 0; i < objectKeys.length; i++) {
            ObjectIdentifier objectOID = objectKeys[i];
            SubscriptionDelegatesAndSubscribers subInfo = (SubscriptionDelegatesAndSubscribers) subscriptionHashMap.get(objectOID);

            if (DEBUG_LOGGER_ENABLED)
                NOTIFY_LOGGER.debug("genSubscriptionsDistributionLists - subInfo: " + subInfo);


            // An entry with no target delegates is dropped without resolving any recipients.
            if (subInfo.subscriptionTargetObjectDelegates.isEmpty()) {
                subscriptionHashMap.remove(objectOID);
            } else {
                // Resolve Subscription Recipients:
                StandardEventNotificationDelegate targetObjectDelegate = (StandardEventNotificationDelegate) subInfo.subscriptionTargetObjectDelegates.iterator().next();
                WTCollection recipients = subInfo.compositeSub.getNotifySubscriptionRecipients();
                ArrayList recipientRefs = null;
                UserSubscriberInformationMap principalSubscribers = new UserSubscriberInformationMap();

                for (Iterator iter = recipients.persistableIterator(); iter.hasNext(); ) {
                    NotifySubscriptionRecipient nextRecipient = (NotifySubscriptionRecipient)iter.next();

                    if (DEBUG_LOGGER_ENABLED)
                        NOTIFY_LOGGER.debug("genSubscriptionsDistributionLists - Recipient: " + nextRecipient);

                    int subscriptionRecipientType = nextRecipient.getSubscriberType();

                    if (DEBUG_LOGGER_ENABLED)
                        NOTIFY_LOGGER.debug("genSubscriptionsDistributionLists - subscriptionRecipientType: " + subscriptionRecipientType);

                    // Type 10 recipients resolve to principals and go through the precedence
                    // rules. Type 20 recipients are kept as listener references. Any other type is
                    // dropped.
                    if (subscriptionRecipientType == 10) {
                        // Resolve WTPrincipal
                        if (DEBUG_LOGGER_ENABLED)
                            NOTIFY_LOGGER.debug("genSubscriptionsDistributionLists - Recipient is WTPRINCIPAL");

                        recipientRefs = nextRecipient.resolveSubscriptionRecipient(targetObjectDelegate);

                        if (DEBUG_LOGGER_ENABLED) {
                            StringBuffer debugMsg = new StringBuffer();
                            debugMsg.append("   Recipient Refs Size:" + recipientRefs.size() + "\n");
                            for (int i2 = 0; i2 < recipientRefs.size(); i2++) {
                                debugMsg.append("      Recipient Ref: " + recipientRefs.get(i2) + "\n");
                            }
                            NOTIFY_LOGGER.debug(debugMsg);
                        }

                        principalSubscribers.addSubscribersByPrecedenceRules(recipientRefs, nextRecipient);
                    } else if (subscriptionRecipientType == 20) {
                        if (DEBUG_LOGGER_ENABLED)
                            NOTIFY_LOGGER.debug("genSubscriptionsDistributionLists - Recipient is an ObjectSubscriberListener!");

                        subInfo.objectListenerSubscriberRefs.add( nextRecipient.getSubscriberRef() );
                    }
                }

                if (!principalSubscribers.isEmpty()) {
                    // We go through and check permissions and set up the distribution lists...
                    Collection values = principalSubscribers.getValues();
                    Iterator valuesIterator = values.iterator();
                    while (valuesIterator.hasNext()) {
                        SubscriberInformation nextSubscriberInfo = (SubscriberInformation)valuesIterator.next();
                        WTPrincipalReference nextPrincipalRef = nextSubscriberInfo.getSubscriberRef();
                        HashSet eventsThatUserCanView = subInfo.checkTargetObjectAccess(nextPrincipalRef, AccessPermission.READ );

                        if (!eventsThatUserCanView.isEmpty()) {
                            // Users are grouped by the set of delegates they can read. A user
                            // whose readable set matches an existing list joins it; otherwise a
                            // new list is made for that set. A user who can read none of the
                            // delegates gets no list.
                            NotifyEmailDistlistsAndDelegates existingDLAndDelegates = subInfo.distListHasDelegates( eventsThatUserCanView );

                            if (existingDLAndDelegates != null) {
                                existingDLAndDelegates.addUser(nextPrincipalRef, nextSubscriberInfo.getAddressType());
                            } else {
                                existingDLAndDelegates = new NotifyEmailDistlistsAndDelegates();
                                existingDLAndDelegates.targetObjectDelegates = eventsThatUserCanView;
                                existingDLAndDelegates.addUser(nextPrincipalRef, nextSubscriberInfo.getAddressType());

                                subInfo.principalSubscriberDistListsAndDelegates.add(existingDLAndDelegates);
                            }
                        }
                    }
                }


                // An entry with neither a principal list nor a listener is removed, so every entry
                // left in the map has someone to notify.
                if (subInfo.principalSubscriberDistListsAndDelegates.isEmpty() && subInfo.objectListenerSubscriberRefs.isEmpty() ) {
                    subscriptionHashMap.remove(objectOID);
                }
            }
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("genSubscriptionsDistributionLists - OUT");

        return subscriptionHashMap;
    }


    /**
     *  Adds an entry to the notification queue as the administrator, with access
     *  enforcement turned off.
     */
    private void queueNotification( String entryName, Class args[], Object objArray[])
    throws WTException {
        WTPrincipal administrator = SessionHelper.manager.getAdministrator();
        // Without an administrator nothing is queued, and the call fails.
        if (administrator == null) {
            throw new NotificationException(null, "wt.notify.notifyResource", "3", null);
        }

        // The entry is added as the administrator with access enforcement off. The previous
        // principal and enforcement flag are restored in finally, even if adding the entry fails.
        WTPrincipal oldSubject=SessionContext.setEffectivePrincipal(administrator);
        boolean oldAccessEnforced=SessionServerHelper.manager.setAccessEnforced(false);

        try {
            notificationQueue.addEntry(administrator, entryName, CLASSNAME, args, objArray);
        } finally {
            SessionContext.setEffectivePrincipal(oldSubject);
            SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
        }
    }

    private void queueNotification( String entryName, Class args[], ArrayList arrayListOfPersistables)
    throws WTException {
        // An empty list queues nothing and returns before the administrator is looked up, so it
        // cannot fail for a missing administrator.
        if (arrayListOfPersistables.isEmpty()) {
            return;
        }

        WTPrincipal administrator = SessionHelper.manager.getAdministrator();
        if (administrator == null) {
            throw new NotificationException(null, "wt.notify.notifyResource", "3", null);
        }

        WTPrincipal oldSubject=SessionContext.setEffectivePrincipal(administrator);
        boolean oldAccessEnforced=SessionServerHelper.manager.setAccessEnforced(false);

        try {
            notificationQueue.addMultiEntry(administrator, entryName, CLASSNAME, args, arrayListOfPersistables);
        } finally {
            SessionContext.setEffectivePrincipal(oldSubject);
            SessionServerHelper.manager.setAccessEnforced(oldAccessEnforced);
        }
    }


    /**
     * Returns an Attribute Value Selector for the specified selection criteria.
     *
     * @param   domain the domain for this sub-rule selector.
     * @param   type_id the Class or TypeIdentifier for this sub-rule selector
     * @param   eventKey the event for this selector.
     * @param   attributeValues the Attribute - Value pairs for the selector.
     * @exception WTException If an error in processing caused this exception to be raised.
     */
    private AttributeValueSelector getRuleSelector(AdminDomainRef domain, String type_id, String eventKey, Hashtable attributeValues)
    throws WTException {

        if (domain == null) {
            Object[] messageArgs = {"domain_ref"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource",
                                                  "19",
                                                  messageArgs);
        }
        if (type_id == null) {
            Object[] messageArgs = {"type_id"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource",
                                                  "19", messageArgs);
        }

        /*
         * If classname is a TypeIdentifier then get persisted type
         * Otherwise just use classname... but verify it only
         */
        String persistedType = null;
        // type_id may be an external type identifier or a class name. It is taken as a class name
        // only when the persisted type of its external form is type_id itself. Any other case
        // leaves persistedType null, and it is rejected below.
        String externalType = TypedUtility.getExternalTypeIdentifier(type_id);
        if (externalType == null) {
            persistedType = TypedUtility.getPersistedType(type_id);
        } else if (type_id.equals(TypedUtility.getPersistedType(externalType))) { // It is classname!
            persistedType = type_id;
        }
        // Only the top class or a Notifiable type is accepted.
        if ( (persistedType ==null) ||(! (persistedType.equals(Selector.TOP_CLASS) ||
                                          TypedUtility.isInstanceOf(persistedType, Notifiable.class.getName()))) ) {
            Object[] messageArgs = {"type_id", type_id};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource",
                                                  "18", messageArgs);
        }

        // Types are checked by now
        // Create the selector object
        AttributeValueSelector sel = AttributeValueSelector.newAttributeValueSelector();
        sel.setOwnerRef(domain);
        sel.setTypeId(persistedType);
        // A null eventKey leaves the selector without an event key.
        if (eventKey!=null)
            sel.setEventKey(eventKey);

        if (attributeValues != null) {
            Enumeration enum1 = attributeValues.keys();
            while (enum1.hasMoreElements()) {
                String attName = (String) enum1.nextElement();
                // Keys and values of attributeValues must be Strings; anything else fails the
                // cast.
                sel.setAttributeValue(attName, (String) attributeValues.get(attName));
            }
        }
        return sel;
    }

    /**
     * Populates the given NotificationList with the rules of the selector's
     * domain and its ancestors whose selector is more general than the given one.
     */
    private void constructRuleSet(NotificationList ruleSet, Selector sel)
    throws WTException {

        QuerySpec qs = new QuerySpec(NotificationRule.class);

        // Rules owned by the selector's domain or any ancestor domain are read. ruleSet keeps what
        // it already held and gains the rules whose selector is more general than sel.
        qs.appendWhere(new SearchCondition(NotificationRule.class, "selector.ownerRef.key.id",
                                           AdministrativeDomainServerHelper.manager.getAncestorDomainIds(sel.getOwnerRef())),
                       new int[]{0});

        Enumeration enum1 = PersistenceServerHelper.manager.query ( qs );
        while (enum1.hasMoreElements()) {
            NotificationRule rule = (NotificationRule) enum1.nextElement();
            Selector sel1 = Selector.newSelector(rule.getSelector());
            if (sel1.isMoreGeneral(sel))
                ruleSet.addRule(rule);
        }
    }



}
