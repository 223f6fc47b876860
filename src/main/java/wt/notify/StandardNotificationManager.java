package wt.notify;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomain;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.summary.DeleteSummaryEvent;
import wt.events.summary.ModifyObjectAccessSummaryEvent;
import wt.events.summary.MoveSummaryEvent;
import wt.events.summary.NewShareSummaryEvent;
import wt.events.summary.StandardSummaryEvent;
import wt.events.summary.SummaryEventFactory;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.inf.container.WTContained;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.pom.TransactionListener;
import wt.queue.ProcessingQueue;
import wt.queue.ScheduleQueue;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Default implementation of interface wt.notify.NotificationManager and
 * wt.notify.NotificationManagerSvr.
 */
public class StandardNotificationManager extends StandardManager
        implements NotificationManager, NotificationManagerSvr, Serializable {

    private static boolean DEBUG_LOGGER_ENABLED;
    private static final Logger POLICY_LOGGER = LogR.getLogger("wt.notify.policy");
    private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");

    /**
     * For event keys in this set, targets that are not new versions are skipped.
     */
    final static WTStringSet ALL_NEW_VERSION_EVENTS_SET;

    private static final String RESOURCE = "wt.notify.notifyResource";

    private static final String CLASSNAME = wt.notify.StandardNotificationManager.class.getName();

    // names of queues and number of retries
    private static final String NOTIFICATION_QUEUE_NAME = "NotificationQueue";
    private static final String NOTIFICATION_SCHEDULE_QUEUE_NAME = "NotificationScheduleQueue";
    private static final String DIGEST_NOTIFICATION_QUEUE_NAME = "DigestNotificationQueue";
    private static final String PROCESSOR_RESOURCE = "wt.notify.templateProcessor.templateProcessorResource";

    private static final int NUMBER_RETRIES = 5;
    private static final int SLEEP_TIME = 2;
    private ProcessingQueue notificationQueue;
    private ScheduleQueue notificationScheduleQueue;
    private ScheduleQueue digestNotificationScheduleQueue;

    class DomainListener extends ServiceEventListenerAdapter {
        public DomainListener(String name) {
            super(name);
        }

        /**
         * Events that are not KeyedEvents are ignored. For keyed events the target is expected to
         * be a WTCollection; only AdministrativeDomain members are acted on.
         */
        public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            if (!(event instanceof KeyedEvent)) {
                return;
            }
            KeyedEvent keyedEvent = (KeyedEvent) event;
            String eventType = keyedEvent.getEventType();
            WTCollection targets = (WTCollection) keyedEvent.getEventTarget();
            if (POLICY_LOGGER.isDebugEnabled()) {
                StringBuilder sb = new StringBuilder();
                sb.append("=> Notification DomainListener - IN: \n" +
                        "      Event Type = " + eventType + "\n");
                Iterator iter = targets.persistableIterator();
                while (iter.hasNext()) {
                    Object t = iter.next();
                    if (t instanceof AdministrativeDomain) {
                        sb.append("      Event Target = " + (AdministrativeDomain) t + "\n");
                    }
                }
                POLICY_LOGGER.debug(sb);
            }
            final Iterator iter = targets.persistableIterator();
            while (iter.hasNext()) {
                Object t = iter.next();
                if (t instanceof AdministrativeDomain) {
                    AdminDomainRef domainRef = AdminDomainRef.newAdminDomainRef((AdministrativeDomain) t);
                    // Lists for a deleted domain are removed right away, inside the event.
                    if (eventType.equals("POST_DELETE")) {
                        deleteNotificationLists(domainRef);
                    } else if (eventType.equals("POST_CHANGE_DOMAIN")) {
                        final AdministrativeDomain domain = (AdministrativeDomain) t;
                        // update the notification lists once the domain change is committed
                        Transaction.addTransactionListener(new TransactionListener() {

                            public void notifyCommit() {
                                try {
                                    updateNotificationLists(AdminDomainRef.newAdminDomainRef(domain));
                                } catch (WTException e) {
                                    if (POLICY_LOGGER.isDebugEnabled()) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            public void notifyRollback() {

                            }
                        });

                    }
                }
            }
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("<= Notification DomainListener - OUT");
            }
        }

    }

    class NotificationEventListener extends ServiceEventListenerAdapter {

        public NotificationEventListener(String name) {
            super(name);
        }

        public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            // When the transaction's global map holds this key, the whole event is dropped: no
            // policy, object, container or folder notification is queued for any of its targets.
            if (Transaction.getGlobalMap() != null && Transaction.getGlobalMap().containsKey("WBM_CONTEXT_KEY")) {
                NOTIFY_LOGGER.debug(
                        "processNotificationEventTargets - Skipping Notification processing because WBM is " +
                                "executing.");
                return;
            }
            // The event is cast without a check, so this listener must only receive KeyedEvents.
            EventInformation eventInfo = new EventInformation((KeyedEvent) event);
            FolderEventInformation folderEventInfo = new FolderEventInformation();
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("=> NotificationEventListener - IN: Event Type = " + eventToString(
                        eventInfo.eventKey));
            }
            // Check-in events are driven by a map from each target to the object to notify; all
            // other events use the plain target set.
            if (!eventInfo.isCheckinEvent) {
                doEventTargetChunkProcessing(eventInfo, folderEventInfo);
            } else {
                doCheckinEventTargetChunkProcessing(eventInfo, folderEventInfo);
            }
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("<= NotificationEventListener - OUT");
            }
        }

        private void doEventTargetChunkProcessing(EventInformation eventInfo, FolderEventInformation folderEventInfo)
                throws WTException {
            int maxTargetObj = SummaryEventFactory.getMaxInflatedTargetObjects();
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("=> doEventTargetChunkProcessing - IN");
            }
            WTCollection eventTargets = getTargetsForEvent(eventInfo.keyedEvent);
            if (eventTargets != null && !eventTargets.isEmpty()) {
                // The fast path is taken only when the set fits in one chunk and is already
                // inflated. Otherwise targets are processed in chunks of at most maxTargetObj,
                // each inflated first. With 250 targets and a maximum of 100, the chunks are 100,
                // 100 and 50.
                if (eventTargets.size() <= maxTargetObj && CollectionsHelper.isInflated(eventTargets)) {
                    processNotificationEventTargets(eventInfo, folderEventInfo, eventTargets, null);
                } else {
                    WTCollection chunkTargets = new WTHashSet();
                    Iterator iter = eventTargets.referenceIterator();
                    while (iter.hasNext()) {
                        ObjectReference ref = (ObjectReference) iter.next();
                        if (ref.isObjectInflated()) {
                            chunkTargets.add(ref.getObject());
                        } else {
                            chunkTargets.add(ObjectReference.newObjectReference(ref));
                        }
                        if (chunkTargets.size() == maxTargetObj) {
                            CollectionsServerHelper.inflate(chunkTargets);
                            processNotificationEventTargets(eventInfo, folderEventInfo, chunkTargets, null);
                            // The chunk is cleared after each batch, so no batch ever holds more
                            // than maxTargetObj targets.
                            chunkTargets.clear();
                        }
                    }
                    // This handles the final partial chunk. It is never run for a set whose size
                    // is an exact multiple of the maximum, because the loop has already flushed
                    // it.
                    if (!chunkTargets.isEmpty()) {
                        CollectionsServerHelper.inflate(chunkTargets);
                        processNotificationEventTargets(eventInfo, folderEventInfo, chunkTargets, null);
                        chunkTargets.clear();
                    }
                }
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                    NOTIFY_LOGGER.debug("<= doEventTargetChunkProcessing - OUT");
                }
            } else {
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                    NOTIFY_LOGGER.debug("<= doEventTargetChunkProcessing: no Notifiable targets - OUT");
                }
                return;
            }
        }

        private void doCheckinEventTargetChunkProcessing(EventInformation eventInfo,
                FolderEventInformation folderEventInfo) throws WTException {
            int maxTargetObj = SummaryEventFactory.getMaxInflatedTargetObjects();
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("=> doCheckinEventTargetChunkProcessing - IN");
            }
            WTCollection notifiable = null;
            WTValuedMap notificationTargetsMap =
                    getTargetsMapForCheckInEvent(eventInfo.keyedEvent, eventInfo.eventKey);
            if (notificationTargetsMap != null) {
                // Only keys that are Notifiable are processed. A map with no Notifiable keys is
                // treated the same as no targets.
                notifiable = notificationTargetsMap.wtKeySet().subCollection(Notifiable.class, true);
            }
            if (notifiable != null && !notifiable.isEmpty()) {
                boolean notInflated = true;
                // Both the keys and their mapped values must already be inflated to skip chunking,
                // because processing reads the mapped object for every key.
                if (notifiable.size() <= maxTargetObj && CollectionsHelper.isInflated(notifiable) &&
                        CollectionsHelper.isInflated(notificationTargetsMap.wtValues())) {
                    notInflated = false;
                    processNotificationEventTargets(eventInfo, folderEventInfo, notifiable,
                            notificationTargetsMap);
                }
                if (notInflated) {
                    WTValuedMap chunkTargets = new WTValuedHashMap();
                    Iterator iter = notifiable.referenceIterator();
                    while (iter.hasNext()) {
                        ObjectReference ref = (ObjectReference) iter.next();
                        // Every Notifiable key is expected to have a mapped reference; a missing
                        // entry would fail on the next line.
                        ObjectReference targetRef = (ObjectReference) notificationTargetsMap.getReference(ref);
                        Object storeTarget = null;
                        if (targetRef.isObjectInflated()) {
                            storeTarget = targetRef.getObject();
                        } else {
                            storeTarget = ObjectReference.newObjectReference(targetRef);
                        }
                        Object storeTreeObj = null;
                        if (ref.isObjectInflated()) {
                            storeTreeObj = ref.getObject();
                            chunkTargets.put(storeTreeObj, storeTarget);
                        } else {
                            storeTreeObj = ObjectReference.newObjectReference(ref);
                            chunkTargets.put(storeTreeObj, storeTarget);
                        }
                        // Chunk size is counted in keys. Each chunk carries its own key-to-target
                        // map, so lookups during processing only see that chunk's pairs.
                        if (chunkTargets.size() == maxTargetObj) {
                            CollectionsServerHelper.inflate(chunkTargets);
                            processNotificationEventTargets(eventInfo, folderEventInfo, chunkTargets.wtKeySet(),
                                    chunkTargets);
                            chunkTargets.clear();
                        }
                    }
                    if (!chunkTargets.isEmpty()) {
                        CollectionsServerHelper.inflate(chunkTargets);
                        processNotificationEventTargets(eventInfo, folderEventInfo, chunkTargets.wtKeySet(),
                                chunkTargets);
                        chunkTargets.clear();
                    }
                }
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                    NOTIFY_LOGGER.debug("<= doCheckinEventTargetChunkProcessing - OUT");
                }
            } else {
                if (NOTIFY_LOGGER.isDebugEnabled()) {
                    NOTIFY_LOGGER.debug("<= doCheckinEventTargetChunkProcessing: no Notifiable targets - OUT");
                }
                return;
            }
        }

        private void processNotificationEventTargets(EventInformation eventInfo, FolderEventInformation folderEventInfo,
                WTCollection eventTargets, WTValuedMap checkinMap) throws WTException {
            WTArrayList policyTargets = new WTArrayList();
            WTArrayList policyNotifications = new WTArrayList();
            // This map keeps the objects that will be notified and their respective subscription info. (i.e. what
            // kind of subscriptions do they have)
            WTKeyedHashMap notificationTargetsMap = new WTKeyedHashMap();
            HashMap containerSubMap = new HashMap();
            HashMap folderSubMap = new HashMap();
            boolean setAccessEnforced;
            // Sized from the number of targets in this batch, since each Foldered target adds at
            // most one entry.
            WTValuedHashMap foldersTargetsMap = new WTValuedHashMap(
                    WTValuedHashMap.getInitialCapacity(eventTargets.size()), 1);
            // Access enforcement is turned off for the whole target loop and the queuing calls
            // after it. The finally block restores the caller's previous setting, not simply true,
            // even when a lookup throws.
            setAccessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                Iterator iter = eventTargets.persistableIterator();
                while (iter.hasNext()) {
                    Notifiable target = (Notifiable) iter.next();
                    Notifiable notificationTarget = null;
                    if (!eventInfo.isCheckinEvent) {
                        notificationTarget = target;
                    } else {
                        // For check-in events the object that gets notified is the map value for
                        // the target, not the target itself. The working-copy and folder checks
                        // below still look at the target, while the new-version check and the
                        // recorded notification entry use the mapped object.
                        notificationTarget = (Notifiable) checkinMap.getPersistable((Persistable) target);
                    }
                    // for new version events, skip targets that are not new versions
                    if (ALL_NEW_VERSION_EVENTS_SET.contains(eventInfo.eventKey) && !isNewVersion(notificationTarget)) {
                        continue;
                    }

                    boolean isWorkingCopy = false;
                    if (target instanceof Workable) {
                        isWorkingCopy = WorkInProgressHelper.isWorkingCopy((Workable) target);
                    }
                    if (eventInfo.ignoreWorkingCopyTargets && isWorkingCopy) {
                        if (NOTIFY_LOGGER.isDebugEnabled()) {
                            NOTIFY_LOGGER.debug(
                                    "   NotificationEventListener - ignoring working copies for event. Event Target = "
                                            + target);
                        }
                        continue;
                    }
                    // skip targets that the event marks as having been working copies
                    boolean wasWorkingCopy = false;
                    // This event carries a per-object working-copy flag. A target with no entry
                    // counts as not having been a working copy and is processed normally.
                    if (eventInfo.keyedEvent instanceof ModifyObjectAccessSummaryEvent) {
                        ObjectIdentifier oid = PersistenceHelper.getObjectIdentifier((Persistable) target);
                        Boolean workingCopyFlag = (Boolean) ((ModifyObjectAccessSummaryEvent)
                                eventInfo.keyedEvent).getIsWorkingCopyMap().get(oid);
                        if (workingCopyFlag != null) {
                            wasWorkingCopy = workingCopyFlag.booleanValue();
                        }
                        if (wasWorkingCopy) {
                            continue;
                        }
                    }

                    // defer notifications for working copies
                    if (eventInfo.isDeferableSummaryEvent && isWorkingCopy) {
                        if (NOTIFY_LOGGER.isDebugEnabled()) {
                            NOTIFY_LOGGER.debug("   NotificationEventListener - defering notifications for Event "
                                    + "Target = " + target);
                        }
                        EventTargetSubscriptionTypes keep = new EventTargetSubscriptionTypes();
                        keep.deferredSubscription = true;
                        notificationTargetsMap.put(target, keep);
                        continue;
                    }
                    NotificationList notificationList = null;
                    // policy notification lists are only looked up for events that are not summary events
                    if (!(eventInfo.keyedEvent instanceof StandardSummaryEvent)) {
                        notificationList = getNotificationList(eventInfo.eventKey, target);
                        if (notificationList != null && !notificationList.isEmpty()) {
                            // policyTargets and policyNotifications are parallel lists: entry i of
                            // one belongs to entry i of the other, so they must always be added to
                            // together.
                            policyTargets.add(notificationTarget);
                            policyNotifications.add(notificationList);
                        }
                    }
                    EventTargetSubscriptionTypes currentTarget = new EventTargetSubscriptionTypes();
                    WTStringSet targetSubEventSet = target.getEventSet();
                    currentTarget.objectSubscriptions = isSubscribedToEvents(eventInfo.eventKeysAndCategories,
                            targetSubEventSet);
                    if (NOTIFY_LOGGER.isDebugEnabled()) {
                        StringBuffer msg = new StringBuffer();
                        msg.append("   NotificationEventListener: \n");
                        msg.append("      Event Target = " + notificationTarget + "\n");
                        if (notificationTarget instanceof DomainAdministered) {
                            msg.append("      Target's Domain = " +
                                    DomainAdministeredHelper.getAdminDomainRef(
                                            (DomainAdministered) notificationTarget).getName() + "\n");
                        }
                        msg.append("      Target's Notification List = " + notificationList + "\n");
                        msg.append("      Target's event set = " + SubscriptionTargetKey.displayWTStringSet(
                                targetSubEventSet) + "\n");
                        NOTIFY_LOGGER.debug(msg);
                    }
                    // The same containerSubMap is passed for every target in this call;
                    // folderSubMap is shared the same way for deletes.
                    if (target instanceof WTContained) {
                        currentTarget.containerSubscriptions =
                                isTargetsContainerSubscribed(eventInfo.eventKeysAndCategories,
                                        (WTContained) target, containerSubMap);
                    }
                    // For events other than deletes, folderSubscriptions stays false here. A
                    // target subscribed only through its folder is therefore not added below;
                    // findSubscribedFolders adds it from foldersTargetsMap after the loop.
                    if (target instanceof Foldered) {
                        // Foldered targets are collected for folder subscriptions; for deletes they are checked now
                        if (!eventInfo.isDeleteSummaryEvent) {
                            if (DEBUG_LOGGER_ENABLED) {
                                NOTIFY_LOGGER.debug("Notify Event Listener - Adding Foldered target: " + target + "; "
                                        + "notification target: " + notificationTarget);
                            }
                            // The key is the target and the value is the object to notify,
                            // matching the pairing used for check-in events.
                            foldersTargetsMap.put((Foldered) target, (Foldered) notificationTarget);
                        } else {
                            currentTarget.folderSubscriptions =
                                    isTargetsFolderSubscribedToDelete((DeleteSummaryEvent) eventInfo.keyedEvent,
                                            eventInfo.eventKeysAndCategories, (Foldered) target, folderSubMap);
                        }
                    }
                    // Add to notification targets only if subscribed to the object, its folder or its container
                    if (currentTarget.objectSubscriptions || currentTarget.folderSubscriptions
                            || currentTarget.containerSubscriptions) {
                        notificationTargetsMap.put(notificationTarget, currentTarget);
                    }
                }
                // This must run after the loop, because it works on the folder map gathered from
                // every target in this batch.
                WTKeyedHashMap subscribedFolderMap =
                        findSubscribedFolders(eventInfo, folderEventInfo, foldersTargetsMap, notificationTargetsMap);
                if (!policyTargets.isEmpty()) {
                    queuePolicyNotification(policyTargets, eventInfo.eventKey, policyNotifications);
                }
                queueNotificationSubscriptions(eventInfo,
                        new NotificationSubscriptionQueueArgs(eventInfo, folderEventInfo, subscribedFolderMap));
            } finally {
                SessionServerHelper.manager.setAccessEnforced(setAccessEnforced);
            }
        }

        /**
         * Adds folder-based subscriptions for the collected Foldered targets and returns the
         * resulting map. When no Foldered targets were collected, the map passed in is returned
         * unchanged.
         */
        private WTKeyedHashMap findSubscribedFolders(EventInformation eventInfo,
                FolderEventInformation folderEventInfo, WTValuedHashMap foldersTargetsMap,
                WTKeyedHashMap notificationTargetsMap) throws WTException {
            KeyedEvent keyedEvent = eventInfo.keyedEvent;
            if (!foldersTargetsMap.isEmpty()) {
                if (keyedEvent instanceof MoveSummaryEvent) {
                    // Targets 'moved to' folders so get these subscribed objects and map to target
                    MoveSummaryEvent mse = (MoveSummaryEvent) keyedEvent;
                    // Move events are checked twice: first against the destination folders, then
                    // against the source folders. Each pass is preceded by setting up its own key
                    // set on folderEventInfo.
                    folderEventInfo.setToFolderEventInformation();
                    HashMap foldersMap = mse.getToFolderMap();
                    notificationTargetsMap = setSubscribedTargetFolders(FolderSubscriptionQualifier.TO_FOLDER_SUBS,
                            folderEventInfo.toFolderEventKeysAndCategories, foldersTargetsMap, foldersMap,
                            notificationTargetsMap);
                    // get the targets that moved from folders
                    folderEventInfo.setFromFolderEventInformation(eventInfo.eventKey, eventInfo.eventCategories);
                    foldersMap = mse.getFromFolderMap();
                    notificationTargetsMap = setSubscribedTargetFolders(FolderSubscriptionQualifier.FROM_FOLDER_SUBS,
                            folderEventInfo.fromFolderEventKeysAndCategories, foldersTargetsMap, foldersMap,
                            notificationTargetsMap);
                } else if (keyedEvent instanceof NewShareSummaryEvent) {
                    NewShareSummaryEvent nsse = (NewShareSummaryEvent) keyedEvent;
                    folderEventInfo.setShareToFolderEventInformation();
                    HashMap foldersMap = nsse.getToFolderMap();
                    notificationTargetsMap = setSubscribedTargetFolders(
                            FolderSubscriptionQualifier.SHARE_TO_FOLDER_SUBS,
                            folderEventInfo.shareToFolderEventKeysAndCategories, foldersTargetsMap,
                            foldersMap, notificationTargetsMap);
                } else {
                    // For all other events, use the cabinet based folder of each target
                    WTValuedMap foldersMap = FolderHelper.getCabinetBasedToFolderMap(foldersTargetsMap.wtKeySet());
                    notificationTargetsMap = setSubscribedTargetFolders(FolderSubscriptionQualifier.FOLDER_SUBS,
                            eventInfo.eventKeysAndCategories, foldersTargetsMap, foldersMap, notificationTargetsMap);
                }
            }
            return notificationTargetsMap;
        }

        /**
         * Check-in summary events send object, container and folder targets through the deferral
         * path in one call, and only when at least one of the three is non-empty. Other events
         * queue each kind separately. Deferred working-copy targets are queued in both cases.
         */
        void queueNotificationSubscriptions(EventInformation eventInfo,
                NotificationSubscriptionQueueArgs folderNotifyQueueArgs) throws WTException {
            if (!eventInfo.isCheckinSummaryEvent) {
                if (!folderNotifyQueueArgs.objectNotificationTargets.isEmpty()) {
                    StandardEventNotificationDelegate[] targets =
                            new StandardEventNotificationDelegate[folderNotifyQueueArgs.objectNotificationTargets.size()];
                    queueObjectNotification(folderNotifyQueueArgs.objectNotificationTargets.toArray(targets),
                            eventInfo.eventKeys);
                }
                if (!folderNotifyQueueArgs.containerNotifyQueueArgs.isEmpty()) {
                    queueContainerNotification(folderNotifyQueueArgs.containerNotifyQueueArgs);
                }
                if (!folderNotifyQueueArgs.folderNotifyQueueArgs.isEmpty()) {
                    queueFolderNotification(folderNotifyQueueArgs.folderNotifyQueueArgs);
                }
            } else if (!(folderNotifyQueueArgs.objectNotificationTargets.isEmpty() &&
                    folderNotifyQueueArgs.containerNotificationTargets.isEmpty() &&
                    folderNotifyQueueArgs.folderNotificationTargets.isEmpty())) {
                queueDeferCheckinEventTargets(folderNotifyQueueArgs.objectNotificationTargets,
                        folderNotifyQueueArgs.containerNotificationTargets,
                        folderNotifyQueueArgs.folderNotificationTargets, eventInfo.eventKey);
            }
            if (!folderNotifyQueueArgs.deferredNotificationTargets.isEmpty()) {
                StandardEventNotificationDelegate[] targets =
                        new StandardEventNotificationDelegate[folderNotifyQueueArgs.deferredNotificationTargets.size()];
                queueDeferNotificationEventTargets(
                        folderNotifyQueueArgs.deferredNotificationTargets.toArray(targets), eventInfo.eventKey);
            }
        }

        /**
         * Collects the Notifiable targets of an event. A collection target is filtered by type;
         * any other target is split into single-object events, keeping only those whose target is
         * Notifiable.
         */
        private WTCollection getTargetsForEvent(KeyedEvent keyedEvent) throws WTException {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("getTargetsForEvent - IN");
            }
            WTCollection targets = null;
            Object keyedTargets = keyedEvent.getEventTarget();
            if (keyedTargets instanceof WTCollection) {
                targets = ((WTCollection) keyedTargets).subCollection(Notifiable.class, true);
            } else {
                KeyedEvent singleEvents[] = keyedEvent.toSingleObjectEvents();
                targets = new WTHashSet();
                for (int i = 0; i < singleEvents.length; i++) {
                    Object target = singleEvents[i].getEventTarget();
                    if (target instanceof Notifiable) {
                        targets.add(target);
                    }
                }
            }
            return targets;
        }

        /**
         * Records, for one target, which kinds of subscription matched the event; every flag
         * starts false.
         */
        private class EventTargetSubscriptionTypes {
            boolean objectSubscriptions = false;
            boolean containerSubscriptions = false;
            boolean toContainerSubscriptions = false;
            boolean fromContainerSubscriptions = false;
            boolean folderSubscriptions = false;
            boolean toFolderSubscriptions = false;
            boolean fromFolderSubscriptions = false;
            boolean shareToFolderSubscriptions = false;
            boolean deferredSubscription = false;

            EventTargetSubscriptionTypes() {
            }
        }

    }

    /**
     * Selects which folder relation a subscription lookup uses: the target's own folder, the
     * folder it moved from or to, or the folder it was shared to.
     */
    enum FolderSubscriptionQualifier {
        FOLDER_SUBS, FROM_FOLDER_SUBS, TO_FOLDER_SUBS, SHARE_TO_FOLDER_SUBS
    }

}
