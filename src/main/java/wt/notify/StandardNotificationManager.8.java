package wt.notify;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.WTStringSet;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.queue.ProcessingQueue;
import wt.queue.ScheduleQueue;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public class StandardNotificationManager extends StandardManager
                                         implements NotificationManager,
                                                    NotificationManagerSvr,
                                                    Serializable {
    /**
     * Matches each delegate's object subscriptions against the event keys and their categories,
     * then delivers once per matching subscription.
     */
    @Override
    public void processObjectNotifications(StandardEventNotificationDelegate[] objectDelegates, String[] eventKeys)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> processObjectNotifications (IN):\n" +
                                "      eventKeys: " + eventKeys + "\n" +
                                "      objectDelegates: " + objectDelegates);

        // A null or empty array on either side means nothing to notify.
        if ((eventKeys == null) || eventKeys.length == 0 ||
            (objectDelegates == null) || objectDelegates.length == 0)
            return;

        // Keyed by the composite subscription's OID, so a subscription matched by several
        // delegates becomes one entry. If d1 and d2 both match subscription S, the entry for S
        // lists [d1, d2].
        HashMap subscriptionMap = new HashMap();

        // For an object event, these are the only applicable
        // categories and the object events itself
        WTStringSet eventKeysAndCategories = new WTStringSet();
        // Holds every event key plus each key's categories, so a subscription to either the event
        // or one of its categories matches.
        for (int f=0; f<eventKeys.length; f++) {
            eventKeysAndCategories.add(eventKeys[f]);
            eventKeysAndCategories.union(EventAndCategoryConfiguration.getInstance().
                                         getEventCategories(eventKeys[f]));
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("processObjectNotifications - eventKeysAndCategories: " +
                                SubscriptionTargetKey.displayWTStringSet(eventKeysAndCategories));

        for (int o=0; o<objectDelegates.length; o++) {
            StandardEventNotificationDelegate objectDelegate = objectDelegates[o];
            Collection subscriptions = getObjectSubscriptionsForDelegate(eventKeysAndCategories, objectDelegate);
            if (subscriptions == null || subscriptions.isEmpty())
                continue;

            Iterator iter = subscriptions.iterator();
            while (iter.hasNext()) {
                CompositeNotificationSubscription compSub = (CompositeNotificationSubscription)iter.next();

                if (DEBUG_LOGGER_ENABLED)
                    NOTIFY_LOGGER.debug("processObjectNotifications() - subscription: " + compSub);

                // if the subscription satisfies the constraints of the delegate, add the subscription composite to the map
                if (filterNotificationSubscriptionTargets(compSub , objectDelegate, true)) {
                    ObjectIdentifier compSubOID = compSub.getNotificationSubscriptionOID();
                    SubscriptionDelegatesAndSubscribers curDelegateSub = (SubscriptionDelegatesAndSubscribers)subscriptionMap.get(compSubOID);
                    if(curDelegateSub == null) {
                        curDelegateSub = new SubscriptionDelegatesAndSubscribers();
                        curDelegateSub.compositeSub = compSub;
                        subscriptionMap.put(compSubOID, curDelegateSub);
                    }
                curDelegateSub.subscriptionTargetObjectDelegates.add(objectDelegate);
                }
            }
        }

        // Distribution lists are built only after all delegates are grouped, so each subscription
        // is delivered at most once per call, however many delegates matched it.
        HashMap targetSubscriptionHashMap = genSubscriptionsDistributionLists(subscriptionMap);
        if (!targetSubscriptionHashMap.isEmpty()) {
            deliverSubscriptionNotifications(targetSubscriptionHashMap.values());
        }
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   processObjectNotifications - OUT");
    }

    /**
     * This method is used by the DeferredEventHandling logic when the checkin
     * event is to be generated.  Queue the Object, Folder and Container
     * notifications for later processing.
     **/
    @Override
    public void processDeferredCheckinEventTargets(
                                StandardEventNotificationDelegate[] objectDelegates,
                                StandardEventNotificationDelegate[] containerDelegates,
                                StandardEventNotificationDelegate[] folderDelegates,
                                String eventKey)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> processDeferredCheckinEventTargets - IN: ");

        // Each kind of target is queued on its own, with a one-element event key array. No
        // category expansion is done here.
        if (objectDelegates.length > 0) {
            queueObjectNotification(objectDelegates, new String[]{eventKey});
        }
        if (containerDelegates.length > 0) {
            queueContainerNotification(containerDelegates, new String[]{eventKey});
        }
        if (folderDelegates.length > 0) {
            queueFolderNotification(folderDelegates, new String[]{eventKey});
        }
    }

    /**
     * Looks up the deferred event notifications for the given query keys,
     * queues the applicable object, container and folder notifications
     * for each of them and then removes the deferred event notifications.
     **/
    @Override
    public void processDeferredNotificationEventTargets(QueryKey[] queryKeys)
                                                        throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> processDeferredNotificationEventTargets - IN: ");

        if (queryKeys == null || queryKeys.length == 0)
            return;

        WTHashSet targets = deferredEventManager.
                            getDeferredEventNotifications(queryKeys);

        if (targets.isEmpty())
            return;

        // Hashtable used to collect the applicable
        // object, container and folder targets based
        // on the event key of the deferred notification
        // that is being processed.
        HashMap SubCategoryMap = new HashMap();

        // Keeps the enforcement setting returned when access is turned off, and the finally block
        // restores it.
        boolean enforcementOn = false;
        try {
            enforcementOn = SessionServerHelper.manager.
                            setAccessEnforced(false);

            // Iterate the set of deferred event notifications
            // and generate the applicable notifications for each.
            for (Iterator i = targets.persistableIterator();
                 i.hasNext(); ) {
                DeferredEventNotification target =
                  (DeferredEventNotification)i.next();
                Persistable notificationTarget = null;
                try {
                    // A target deleted since the notification was deferred is skipped. Its
                    // deferred entry is still removed at the end.
                    notificationTarget = PersistenceServerHelper.manager.
                                         restore(target.getEventTargetOID());
                } catch (ObjectNoLongerExistsException e) {
                    // no such target exists so just continue to the next one
                    continue;
                }
                // The delegate is filled in with container, organization and folder details before
                // it is added to any target list, so queued notifications carry them.
                StandardEventNotificationDelegate eventDelegate = target.getEventDelegate();

                // get the noification application container and org container
                // information based on the target object's location information.
                // these *may* be null for some targets.

                WTContainer container = null;
                OrgContainer organization = null;
                // Container and organization are looked up only for WTContained targets, and
                // either may be null. The delegate's container fields are set only for values
                // found.
                if (notificationTarget instanceof WTContained) {
                    container = WTContainerHelper.getContainer(
                                  (WTContained)notificationTarget);
                    organization = WTContainerHelper.service.
                                   getOrgContainer(
                                     (WTContained)notificationTarget);
                    if (container != null) {
                        eventDelegate.setApplicationContainerID(
                          PersistenceHelper.getObjectIdentifier(container));
                        eventDelegate.setApplicationContainerName(container.getName());
                    }
                    if (organization != null) {
                        eventDelegate.setOrganizationContainerID(
                          PersistenceHelper.getObjectIdentifier(organization));
                        eventDelegate.
                          setOrganizationContainerName(organization.getName());
                    }
                }

                // get the folder based on the target object's
                // location information.  this *may* be null
                // for some targets.

                Folder folder = null;
                if (notificationTarget instanceof Foldered) {
                    // A WTException from the folder lookup leaves this target without folder
                    // notifications but keeps processing the batch. Any other exception aborts the
                    // batch, wrapped as a WTException.
                    try {
                        folder = FolderHelper.getFolder((Foldered)notificationTarget);
                        if (folder != null) {
                            eventDelegate.setFolderID(
                              PersistenceHelper.getObjectIdentifier(folder));
                            eventDelegate.
                              setFolderPath(FolderHelper.getFolderPath(
                                                   (Foldered)notificationTarget));
                        }
                    } catch (WTException e) {
                        // eat the WTException
                    } catch (Exception e) {
                        throw new WTException(e);
                    }
                }

                // genenerate a set of the event key and any applicable
                // categories for the given event key, then construct the
                // proper set of targets.

                String eventKey = target.getEventKey();
                WTStringSet eventKeysAndCategories = new WTStringSet();
                String[] eventKeysArray =
                  getEventKeysAndCategories(eventKey, eventKeysAndCategories);

                // see if an entry for the event key already exists. if
                // not, create an entry and add it to the hashtable. this one hashtable
                // is used for collecting the applicable object, folder and container
                // targets for the event keys.
                NotificationTargets targets9 =
                  (NotificationTargets)SubCategoryMap.get(eventKey);

                if (targets9 == null) {
                    targets9 = new NotificationTargets();
                    targets9.eventKeys = eventKeysArray;
                    SubCategoryMap.put(eventKey, targets9);
                }

                // add the target only if it has a noitfiable interface
                // and is subscribed to the event or event categories.
                if (notificationTarget instanceof Notifiable &&
                    isSubscribedToEvents(eventKeysAndCategories,
                                         ((Notifiable)notificationTarget).getEventSet())) {
                    targets9.objectTargets.add(eventDelegate);
                }

                // add the container only if it is subscribed
                // to the event or event categories
                if (container != null &&
                    isSubscribedToEvents(eventKeysAndCategories,
                                         container.getEventSet())){
                    targets9.containerTargets.add(eventDelegate);
                }

                if (folder != null &&
                    isSubscribedToEvents(eventKeysAndCategories,
                                         ((Notifiable)folder).getEventSet())) {
                    targets9.folderTargets.add(eventDelegate);
                }
            } // end of iteration over the set of notifications
            //
            // now iterate over the event keys and emit the notifications
            // required by each.
            //
            for (Iterator i = SubCategoryMap.values().iterator();
                 i.hasNext(); ) {
                // Object, container and folder notifications for one event key are queued as
                // separate calls, each skipped when its list is empty.
                NotificationTargets targets9 = (NotificationTargets)i.next();
                if (targets9 == null)
                    continue;
                if (!targets9.objectTargets.isEmpty()) {
                    StandardEventNotificationDelegate[] obDel =
                      new StandardEventNotificationDelegate[
                        targets9.objectTargets.size()];
                    queueObjectNotification(
                      targets9.objectTargets.toArray(obDel),
                      targets9.eventKeys);
                }

                if (!targets9.containerTargets.isEmpty()) {
                    StandardEventNotificationDelegate[] conDel =
                      new StandardEventNotificationDelegate[
                        targets9.containerTargets.size()];
                    queueContainerNotification(
                      targets9.containerTargets.toArray(conDel),
                      targets9.eventKeys);
                }

                if (!targets9.folderTargets.isEmpty()) {
                    StandardEventNotificationDelegate[] foldDel =
                      new StandardEventNotificationDelegate[
                        targets9.folderTargets.size()];
                    queueFolderNotification(
                      targets9.folderTargets.toArray(foldDel),
                      targets9.eventKeys);
                }
            }

            // Removal runs only after every queue call above has returned, so if queuing throws,
            // the deferred notifications stay stored. The whole restored set is removed, including
            // entries whose target no longer existed and was skipped.
            deferredEventManager.removeDeferredEventNotifications(targets);
        }
        finally {
            SessionServerHelper.manager.setAccessEnforced(enforcementOn);
        }
    }

    /**
     * Restores the listener and triggers its notifyObjectEvent method
     * for each delegate. If the listener no longer exists, it is unsubscribed.
     * @param identity the ObjectIdentifer of the original noification.
     * @param objectListener the reference to the listener.
     * @param objectDelegates the delegates of the events to notify.
     * @exception WTException
     */
    @Override
    public void processSubscriptionListenerNotifications(ObjectIdentifier identity,
                                                         ObjectReference objectListener,
                                                         StandardEventNotificationDelegate[] objectDelegates)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> processSubscriptionListenerNotifications - IN: ");

        Persistable subscriber = null;

        try {
            subscriber = objectListener.getObject();
        } catch (WTRuntimeException e) {
            // Only a nested ObjectNoLongerExistsException is absorbed, leaving subscriber null. A
            // missing cause or one that is not an Exception wraps the runtime exception itself,
            // and any other Exception is wrapped directly.
            Throwable t = e.getNestedThrowable();
            if ((t == null) || !(t instanceof Exception)) {
                throw new NotificationException(e);
            } else if (!(t instanceof ObjectNoLongerExistsException)) {
                throw new NotificationException((Exception)t);
            }
        }

        // A deleted listener is unsubscribed from the notified object instead of being called.
        if (subscriber == null) {
            if (DEBUG_LOGGER_ENABLED)
                NOTIFY_LOGGER.debug("   processSubscriptionListenerNotifications - OUT: listener deleted");
            unsubscribe(ObjectReference.newObjectReference(identity), objectListener, true);
            return;
        }

        if (!(subscriber instanceof ObjectSubscriptionListener)) {
            throw new WTRuntimeException("Subscriber is not an " +
                                         "instance of ObjectSubscriptionListener.");
        }

        // Makes one notifyObjectEvent call per delegate, with that delegate's object id and the
        // event key from its header.
        for(int o=0; o<objectDelegates.length; o++) {
            StandardEventNotificationDelegate objectDelegate = objectDelegates[o];
            ((ObjectSubscriptionListener)subscriber).notifyObjectEvent(objectDelegate.
                                                                       getObjectID(),
                                                                       objectDelegate.getHeader().getEventKey());
        }
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   processSubscriptionListenerNotifications - OUT");
    } // processSubscriptionListenerNotifications

    /**
    * Sends an event key to the target, through the notification queue
    * when queuing is enabled.
    * @see #processSubscriptionListenerNotifications
    * @see #queueNotification
    **/
    @Override
    public void queueObjectNotification(Notifiable target,
                                        String eventKey)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> queueObjectNotification - IN: " +
                                "target = " + PersistenceHelper.getObjectIdentifier((Persistable) target) +
                                ", event key = " + eventToString(eventKey));

        ObjectIdentifier objOID = PersistenceHelper.getObjectIdentifier((Persistable) target);
        // When USE_QUEUE is false the notification runs at once in the caller's thread. Otherwise
        // a queue entry names the method and its argument types.
        if (!USE_QUEUE) {
            notifyObjectEvent(objOID, eventKey);
        } else {
            Class[] method_argument_class = {ObjectIdentifier.class, String.class};
            Object[] method_arguments = {objOID, eventKey};

            queueNotification("notifyObjectEvent", method_argument_class, method_arguments);
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   queueObjectNotification - OUT");
    }

    /**
    * Sends an event key to multiple targets, through the notification queue
    * when queuing is enabled.
    * @see #processSubscriptionListenerNotifications
    * @see #queueNotification
    **/
    @Override
    public void queueObjectNotification(WTList targets,
                                        String eventKey)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            StringBuffer buf = new StringBuffer();
            buf.append("=> queueObjectNotification - IN: \n");
            buf.append("      Event Key = " + eventToString(eventKey) + "\n");
            Iterator queryKeyIter = targets.queryKeyIterator();
            while (queryKeyIter.hasNext()) {
                ObjectIdentifier objOID = (ObjectIdentifier) queryKeyIter.next();
                buf.append("\n      Target = " + objOID);
            }
            NOTIFY_LOGGER.debug(buf);
        }


        if (!USE_QUEUE) {
            Iterator queryKeyIter = targets.queryKeyIterator();
            while (queryKeyIter.hasNext()) {
                ObjectIdentifier objOID = (ObjectIdentifier) queryKeyIter.next();
                notifyObjectEvent(objOID, eventKey);
            }
        } else {
            Class[] method_argument_class = {ObjectIdentifier.class, String.class};
            // Arguments go into one flat list, one pair per target, matching the two entries of
            // method_argument_class. For targets A and B this gives [A, key, B, key].
            ArrayList method_arguments = new ArrayList();
            Iterator queryKeyIter = targets.queryKeyIterator();
            while (queryKeyIter.hasNext()) {
                ObjectIdentifier objOID = (ObjectIdentifier) queryKeyIter.next();
                method_arguments.add(objOID);
                method_arguments.add(eventKey);
            }

            queueNotification("notifyObjectEvent", method_argument_class, method_arguments);
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   queueObjectNotification - OUT");
    }

    /**
    * Queues a notification request for delivery to object subscription listener
    * @param target the subscription
    **/
    @Override
    public void queueObjectSubscriptionNotification(ObjectSubscription target)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> queueObjectSubscriptionNotification - IN: " +
                                "subscription = " + target);

        ObjectIdentifier targetOID = PersistenceHelper.getObjectIdentifier(target);
        // The subscription is identified by its OID, whether it is notified at once or through the
        // queue.
        if (!USE_QUEUE) {
            notifyObjectSubscription(targetOID);
        } else {
            Class[] method_argument_class = {ObjectIdentifier.class};
            Object[] method_arguments = {targetOID};

            queueNotification("notifyObjectSubscription", method_argument_class, method_arguments);
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   queueObjectSubscriptionNotification - OUT");
    }

    /**
     * Queues a notification request for each listener of the given
     * notification set.
     *
     * @see #notifyPolicyListener
     *
     * @param target the object subject to the rules.
     * @param eventKey the event key which raised the updates.
     * @param notificationSet the set of listeners.
     *
     * @exception WTException
     *
     */
    @Override
    public void queuePolicyListenerNotification(ObjectIdentifier target,
                                                String eventKey,
                                                NotificationSet notificationSet)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> queuePolicyListenerNotification - IN: " +
                                "obj_id = " + target +
                                ", event key = " + eventToString(eventKey) +
                                ", set = " + notificationSet);

        // With no listeners it returns before the principal or access enforcement are touched.
        Enumeration listeners = notificationSet.getListeners();
        if (!listeners.hasMoreElements()) {
            if (DEBUG_LOGGER_ENABLED)
                NOTIFY_LOGGER.debug("   queuePolicyListenerNotification - OUT: no listener");
            return;
        }

        WTPrincipal currentPrincipal = null;
        WTPrincipal sentinelPrincipal = SessionHelper.manager.getAdministrator();
        // Without an administrator principal no entry can be added, so this fails before the
        // session is changed.
        if (sentinelPrincipal == null)
            throw new NotificationException(null,
                                            "wt.notify.notifyResource",
                                            "3",
                                            null);

        // The entries are added as the administrator with access enforcement off. The previous
        // principal and enforcement setting are kept so the finally block can restore both.
        currentPrincipal = SessionContext.setEffectivePrincipal(sentinelPrincipal);
        boolean currentEnforce = SessionServerHelper.manager.setAccessEnforced(false);

        try {
            while (listeners.hasMoreElements()) {
                ObjectIdentifier ref = (ObjectIdentifier)
                                     listeners.nextElement();
                Class[] method_argument_class = {ObjectIdentifier.class, String.class, ObjectIdentifier.class};
                Object[] method_arguments = {target, eventKey, ref};
                // Each listener gets its own entry, with the listener id as the last argument.
                // This method always goes through notificationQueue, whatever USE_QUEUE says.
                notificationQueue.addEntry(sentinelPrincipal,
                                           "notifyPolicyListener", CLASSNAME,
                                           method_argument_class,
                                           method_arguments);
            }
        } finally {
            SessionContext.setEffectivePrincipal(currentPrincipal);
            SessionServerHelper.manager.setAccessEnforced(currentEnforce);
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   queuePolicyListenerNotification - OUT");
    }


    /**
     * Queues a notification request based on an object's policy and an event key.
     * @see #notifyPolicyEvent
     * @param target the object subject the rules applies on. It must implement
     * the Notifiable interface
     * @param eventKey the event key which raised the update.
     * @param notificationList the notification list associated with the object.
     * @see #notifyObjectEvent
     * @see Notifiable
     **/
    @Override
    public void queuePolicyNotification(Notifiable target, String eventKey,
                                        NotificationList notificationList)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> queuePolicyNotification - IN: " +
                                notificationList);

        ObjectIdentifier targetOID =  PersistenceHelper.getObjectIdentifier((Persistable) target);
        if (!USE_QUEUE) {
            notifyPolicyEvent(targetOID, eventKey, notificationList.getRuleSet());
        } else {
            Class[] method_argument_class = {ObjectIdentifier.class, String.class, String.class};
            // The queued entry carries the rule set as its toString() form, while the direct path
            // above passes the rule set object itself.
            Object[] method_arguments = {targetOID, eventKey, notificationList.getRuleSet().toString()};

            queueNotification("notifyPolicyEvent", method_argument_class, method_arguments);
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   queuePolicyNotification - OUT");
    }

    /**
    * Queues multiple notifications request based on multiple objects's policy and an event key.
    * @param targets list of object subject to the rules. They must implement
    * the Notifiable interface
    * @param eventKey the event key which raised the update.
    * @param notificationLists list of notification list associated with the objects,
    * one notification list for each target.
    * @see #notifyPolicyEvent
    * @see Notifiable
    **/
    @Override
    public void queuePolicyNotification(WTList targets, String eventKey,
                                        WTList notificationLists)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            StringBuffer buf = new StringBuffer();
            buf.append("=> queuePolicyNotification - IN: \n");
            buf.append("      Event Key = " + eventToString(eventKey) + "\n");

            Iterator queryKeyIter = targets.queryKeyIterator();
            Iterator persistableIter = notificationLists.persistableIterator();
            while (queryKeyIter.hasNext()) {
                ObjectIdentifier objOID = (ObjectIdentifier) queryKeyIter.next();
                NotificationList notificationList = (NotificationList) persistableIter.next();
                buf.append("\n      Target = " + objOID + "\n");
                buf.append("      Notification List = " + notificationList);
            }
            NOTIFY_LOGGER.debug(buf);
        }


        // One iterator walks the notification lists in step with the targets. notificationLists
        // must hold one entry per target in the same order, and a shorter list makes next() throw
        // NoSuchElementException.
        Iterator notifListIter = notificationLists.persistableIterator();
        if (!USE_QUEUE) {
            Iterator queryKeyIter = targets.queryKeyIterator();
            while (queryKeyIter.hasNext()) {
                ObjectIdentifier objOID = (ObjectIdentifier) queryKeyIter.next();
                NotificationList notificationList = (NotificationList) notifListIter.next();
                notifyPolicyEvent(objOID, eventKey, notificationList.getRuleSet());
            }
        } else {
            Class[] method_argument_class = {ObjectIdentifier.class, String.class, String.class};
            // Arguments are flattened in triples matching the three argument classes. For targets
            // A and B this gives [A, key, rulesA, B, key, rulesB].
            ArrayList method_arguments = new ArrayList();
            Iterator queryKeyIter = targets.queryKeyIterator();
            while (queryKeyIter.hasNext()) {
                ObjectIdentifier objOID = (ObjectIdentifier) queryKeyIter.next();
                NotificationList notificationList = (NotificationList) notifListIter.next();
                method_arguments.add(objOID);
                method_arguments.add(eventKey);
                method_arguments.add(notificationList.getRuleSet().toString());
            }

            queueNotification("notifyPolicyEvent", method_argument_class, method_arguments);
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   queuePolicyNotification - OUT");
    }

    /**
    * Queues a subscription to be expired at its expiration time.
    * @param target the Subscription
    **/
    @Override
    public void queueSubscriptionExpiration(ObjectSubscription target)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> Notification.queueSubscriptionExpiration, subscription = " + target);

        // Check if there really is an expiration time set:
        Timestamp expTime = target.getExpirationTime();
        // A subscription without an expiration time is never scheduled to expire.
        if (expTime == null) {
            return;
        }

        Class[] method_argument_class = {ObjectIdentifier.class, Timestamp.class};
        Object[] method_arguments = {PersistenceHelper.getObjectIdentifier(target), expTime};

        // The entry is scheduled for expTime as the administrator with access enforcement off. The
        // previous principal and setting are restored in the finally block.
        WTPrincipal sentinelPrincipal = SessionHelper.manager.getAdministrator();
        WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(sentinelPrincipal);
        boolean currentEnforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            notificationScheduleQueue.addEntry(sentinelPrincipal,
                                               "expireSubscription",
                                               CLASSNAME,
                                               method_argument_class,
                                               method_arguments,
                                               expTime);
        } finally {
            SessionContext.setEffectivePrincipal(currentPrincipal);
            SessionServerHelper.manager.setAccessEnforced(currentEnforce);
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   queueSubscriptionExpiration - OUT");
    }

    /**
     * Delete a Set of ObjectSubscriptions.
     * @param subscriptions The ObjectSubscriptions to delete.
     * @param enforceAccess Whether or not to enforce access control.
     * @exception WTException Thrown if problems.
     */
    @Override
    public void deleteSubscriptions(WTSet subscriptions,
                                    boolean enforceAccess)
    throws WTException {
        // A null or empty set returns without reaching the data model manager.
        if (subscriptions == null || subscriptions.isEmpty())
            return;
        dataModelManager.deleteSubscriptions(subscriptions, enforceAccess);
    }

    /**
    * UnSubscribes passed objects.
    * @param subs the objects to unsubscribe
    * @param enforceAccess whether or not to enforce access control
    **/
    @Override
    public void unsubscribeToObject(Vector subs, boolean enforceAccess)
    throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("=> unsubscribeToObject - IN with enforceAccess: " +
                                enforceAccess);

        // All deletions commit together. tx is cleared after commit, so the finally block rolls
        // back only when the commit was not reached.
        Transaction tx = new Transaction();
        try {
            tx.start();
            for (int i = 0; i < subs.size(); i++) {
                // With enforceAccess, PersistenceHelper.manager.delete is used, otherwise
                // PersistenceServerHelper.manager.remove. Every element is cast to
                // ObjectSubscription.
                if (enforceAccess)
                    PersistenceHelper.manager.delete(
                      (ObjectSubscription)subs.elementAt(i));
                else
                    PersistenceServerHelper.manager.remove(
                      (ObjectSubscription)subs.elementAt(i));
            }
            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }

        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("   unsubscribeToObject - OUT");
    }

    /**
     * Collects, for one event key, the delegates whose object, container or folder is subscribed.
     * The lists start empty, never null.
     */
    static class NotificationTargets {
        ArrayList<StandardEventNotificationDelegate> objectTargets = null;
        ArrayList<StandardEventNotificationDelegate> containerTargets = null;
        ArrayList<StandardEventNotificationDelegate> folderTargets = null;
        String[] eventKeys = null;

        NotificationTargets() {
            objectTargets = new ArrayList<StandardEventNotificationDelegate>();
            containerTargets = new ArrayList<StandardEventNotificationDelegate>();
            folderTargets = new ArrayList<StandardEventNotificationDelegate>();
        }
    }

    /**
     * Queued entries name this class as the target of the method call.
     */
    private static final String CLASSNAME = StandardNotificationManager.class.
                                            getName();

    private ProcessingQueue notificationQueue;
    private ScheduleQueue notificationScheduleQueue;

    /**
     * Checked before every debug message so the message strings are built only when debugging is
     * on.
     */
    private static boolean DEBUG_LOGGER_ENABLED;
    private static boolean USE_QUEUE;

    private static final Logger NOTIFY_LOGGER =
        LogR.getLogger("wt.notify.notification");

    private static NotificationDataModelManager dataModelManager;
    private static DeferredEventNotificationManager deferredEventManager;
}
