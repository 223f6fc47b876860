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
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import wt.events.eventNotificationDelegates.NewShareEventNotificationDelegate;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTKeyedMap;
import wt.folder.Folder;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.util.WTRuntimeException;
import wt.vc.wip.WorkInProgressServiceEvent;
import com.ptc.core.meta.type.runtime.server.TypeModel;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.File;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Vector;
import org.apache.log4j.Level;
import wt.admin.AdministrativeDomainHelper;
import wt.fc.PersistenceManagerEvent;
import wt.org.UserNotFoundException;
import wt.preference.PreferenceInstance;
import wt.services.ManagerException;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressException;
import java.util.Enumeration;
import java.util.Hashtable;
import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.PolicyRuleAlreadyExistsException;
import wt.admin.PolicyRuleDoesNotExistException;
import wt.fc.QueryResult;
import wt.fc.batch.DeleteBatchSpec;
import wt.inf.container.OrgContainer;
import wt.notify.templateProcessor.DigestNotification;
import wt.notify.templateProcessor.DigestNotificationData;
import wt.notify.templateProcessor.DigestNotificationProcessor;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.UniquenessException;
import wt.preference.PreferenceHelper;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import wt.admin.AdministrativeDomainServerHelper;
import wt.admin.Selector;
import wt.facade.wsl.WslFacade;
import wt.fc.WTReference;
import wt.fc.WTStringMap;
import wt.htmlutil.HTMLTemplate;
import wt.org.WTPrincipal;
import wt.ownership.OwnershipHelper;
import wt.util.WTContext;
import wt.fc.collections.WTSet;
import java.util.Calendar;
import wt.fc.ReferenceFactory;
import wt.lifecycle.State;
import wt.notify.NotificationSubscription.AddTargetMetaData;
import wt.notify.NotificationSubscription.DeliveryMethod;
import wt.notify.NotificationSubscription.IncludeOwnerRefSubscriber;
import wt.notify.NotificationSubscription.IncludeSubscribersParentGroups;
import wt.notify.NotificationSubscription.SubscriberRole;
import wt.notify.NotificationSubscription.SubscriberType;
import wt.notify.NotificationSubscription.SubscriptionPermission;
import wt.queue.MethodArgument;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.StandardSchedulingService;
import wt.util.EnumeratorVector;
import wt.fc.QueryKey;
import wt.fc.collections.WTList;
import java.util.HashSet;
import wt.events.eventNotificationDelegates.MoveEventNotificationDelegate;
import wt.pom.ObjectLockedException;
import wt.access.AdHocAccessKey;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.adminResource;
import wt.preference.PreferenceServiceEvent;
import wt.queue.QueueHelper;
import wt.queue.StandardQueueService;
import wt.queue.WtQueue;
import wt.services.ManagerServiceFactory;
import wt.vc.IterationInfo;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.util.List;
import wt.htmlutil.TemplateName;
import wt.inf.library.WTLibrary;
import wt.lifecycle.LifeCycleManaged;
import wt.method.MethodServerException;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.notify.templateProcessor.X05FolderSubscriptionResource;
import wt.notify.templateProcessor.X05_FolderNotificationProcessor;
import wt.notify.templateProcessor.X05_ObjectNotificationProcessor;
import wt.pdmlink.PDMLinkProduct;
import wt.projmgmt.admin.Project2;
import com.ptc.core.meta.common.TypeIdentifier;
import com.ptc.core.meta.common.impl.WCTypeIdentifier;
import com.ptc.core.meta.server.TypeIdentifierUtility;
import com.ptc.core.meta.type.mgmt.server.TypeDefinitionCacheFactoryInterface;
import com.ptc.core.meta.type.mgmt.server.impl.AbstractTypeDefinitionCache;
import wt.events.KeyedEventListener;
import wt.identity.IdentityFactory;
import wt.util.LocalizableMessage;
import wt.vc.VersionControlException;
import wt.vc.sessioniteration.SessionEditedIteration;
import wt.notify.templateProcessor.MultiObjectNotificationProcessor;
import wt.federation.ProxyUser;
import wt.inf.container.WTContainerRef;
import wt.org.WTGroup;
import wt.ownership.Ownable;
import wt.scheduler.SchedulingHelper;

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

       private class EventInformation {
           
           KeyedEvent keyedEvent;
           
           String eventKey;
           WTStringSet eventCategories;
           WTStringSet eventKeysAndCategories;
           String[] eventKeys;

           boolean isCheckinEvent = false;
           boolean isCheckinSummaryEvent = false;
           boolean isDeleteSummaryEvent = false;
           boolean isDeferableSummaryEvent = false;
           
           boolean ignoreWorkingCopyTargets;
           
           EventInformation(KeyedEvent event) throws WTException {
               
               keyedEvent = event;               
               eventKey = keyedEvent.getEventKey();
               eventCategories = EventAndCategoryConfiguration.getInstance().getEventCategories(eventKey);

               eventKeysAndCategories = new WTStringSet();
               // Fills eventKeysAndCategories as a side effect and returns the keys later put into
               // the container and folder queue triples.
               eventKeys = getEventKeysAndCategories(eventKey, eventKeysAndCategories);
   
               // Only one of the three kind flags can be set, because the checks are chained with
               // else-if. The deferable and working-copy flags below are tested independently of
               // them.
               if (eventKey.equals("*/"+WorkInProgressServiceEvent.class.getName()+"/POST_CHECKIN") || 
                   eventKey.equals("*/"+SandboxServiceCheckinEvent.class.getName()+"/POST_SB_CHECKIN_EVENT")) {
                   isCheckinEvent = true;
               }
               else if (eventKey.equals("*/wt.events.summary.CheckinSummaryEvent/")) {
                   isCheckinSummaryEvent = true;
               }
               else if (eventKey.equals("*/"+DeleteSummaryEvent.class.getName()+"/")) {
                   isDeleteSummaryEvent = true;
               }
               
               isDeferableSummaryEvent = DEFERABLE_EVENTS_SET.contains(eventKey);
               ignoreWorkingCopyTargets = IGNORE_WORKING_COPY_TARGETS_FOR_EVENTS_SET.contains(eventKey);
           }
       }

       
       private class FolderEventInformation {
           
           String[] fromFolderEventKeys = null;
           WTStringSet fromFolderEventKeysAndCategories = null;
           String[] toFolderEventKeys = null;
           WTStringSet toFolderEventKeysAndCategories = null;
           String[] shareToFolderEventKeys = null;
           WTStringSet shareToFolderEventKeysAndCategories = null;

           FolderEventInformation() {}

           void setFromFolderEventInformation(String eventKey, WTStringSet eventCategories) throws WTException {
               // Filled once per instance; later calls are ignored, even with a different
               // eventKey. Source folders are matched on the event's own key and categories plus
               // the DeleteSummaryEvent key and categories. For example, an item moved out of a
               // folder also matches delete subscriptions on that folder.
               if (fromFolderEventKeys == null) {
                   fromFolderEventKeys = new String[] {eventKey, "*/"+DeleteSummaryEvent.class.getName()+"/"};
                   fromFolderEventKeysAndCategories = new WTStringSet(eventKey);
                   fromFolderEventKeysAndCategories.union(eventCategories);
                   fromFolderEventKeysAndCategories.add("*/"+DeleteSummaryEvent.class.getName()+"/");
                   fromFolderEventKeysAndCategories.union(EventAndCategoryConfiguration.getInstance().getEventCategories("*/"+DeleteSummaryEvent.class.getName()+"/"));
               }
           }

           void setToFolderEventInformation() throws WTException {
               // Filled once. Destination folders are matched on the CreateSummaryEvent key and
               // its categories, whatever the original event was.
               if (toFolderEventKeys == null) {
                   toFolderEventKeys = new String[] {"*/wt.events.summary.CreateSummaryEvent/"};
                   toFolderEventKeysAndCategories = new WTStringSet("*/wt.events.summary.CreateSummaryEvent/");
                   toFolderEventKeysAndCategories.union(EventAndCategoryConfiguration.getInstance().getEventCategories("*/wt.events.summary.CreateSummaryEvent/"));
               }
           }

           void setShareToFolderEventInformation() throws WTException {
               if (shareToFolderEventKeys == null) {
                   // Share-to folders are monitored with the CreateSummaryEvent key and its categories.
                   shareToFolderEventKeys = new String[] {"*/wt.events.summary.CreateSummaryEvent/"};
                   shareToFolderEventKeysAndCategories = new WTStringSet("*/wt.events.summary.CreateSummaryEvent/");
                   shareToFolderEventKeysAndCategories.union(EventAndCategoryConfiguration.getInstance().getEventCategories("*/wt.events.summary.CreateSummaryEvent/"));
               }
           }
       }

           
       private WTValuedMap getTargetsMapForCheckInEvent(Object event, String eventKey) throws WTException {

           // The flag guards each debug call, so the message strings are built only when it is
           // true.
           if (DEBUG_LOGGER_ENABLED) {
               NOTIFY_LOGGER.debug("getTargetsMapForCheckInEvent - IN");
           }

           Object anObj = null;
           WTValuedMap anMap = null;

           // Any key other than the work-in-progress post-checkin key is treated as a sandbox
           // checkin. Passing an event of another type throws ClassCastException.
           if (eventKey.equals("*/"+WorkInProgressServiceEvent.class.getName()+"/POST_CHECKIN")) {
               WorkInProgressServiceEvent wpse = (WorkInProgressServiceEvent)event;
               anMap = wpse.getTargetMap();
           }
           else {
               SandboxServiceCheckinEvent sscie = (SandboxServiceCheckinEvent)event;
               anMap = sscie.getOriginalCopyToCheckedInCopyMap();               
           }
           return anMap;
       }

       /**
        * Given the target of an event, does its container subscribe to the events
        * found in subscriptionEvents.
        *
        * @param  subscriptionEvents   a WTStringSet containing event keys and categories
        * @param  eventTargetObject    the contained target of an event
        * @param  subscribedToEvents   cached results, keyed by container id
        * @return                      true if the container of the event target is subscribed to the
        *                              given events; false otherwise
        *
        */
       private boolean isTargetsContainerSubscribed(WTStringSet subscriptionEvents, WTContained eventTargetObject, HashMap<ObjectIdentifier, Boolean> subscribedToEvents ) throws WTException {

           if (DEBUG_LOGGER_ENABLED) {
               NOTIFY_LOGGER.debug("isTargetsContainerSubscribed - eventTargetObject: " + eventTargetObject );
           }

           boolean isSubscribed = false;
           WTContainer targetObjContainer = null;
           ObjectIdentifier targetObjContainerID;
           
           try {
               // A container that can no longer be read, reported by either exception, counts as
               // not subscribed. Nothing is cached for it, so the lookup is retried for the next
               // target in the same container.
               targetObjContainer = WTContainerHelper.getContainer(eventTargetObject);
           }
           catch (ObjectNoLongerExistsException onrex) {
               if (DEBUG_LOGGER_ENABLED) {
                   NOTIFY_LOGGER.debug("isTargetsContainerSubscribed - Container no longer exists for: " + eventTargetObject );
               }
               // Do nothing and return false for this case.
           }
           catch (WTRuntimeException re) {
               if (DEBUG_LOGGER_ENABLED) {
                   NOTIFY_LOGGER.debug("isTargetsContainerSubscribed - Caught WTRuntimeException when trying to get the Container for: " 
                           + eventTargetObject + "; assuming the container no longer exists. Exception: " + re);                                       
               }
               // Do nothing and return false for this case.
           }

           if (targetObjContainer != null) {
               
               targetObjContainerID = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(targetObjContainer);
               if (DEBUG_LOGGER_ENABLED) {
                   NOTIFY_LOGGER.debug("isTargetsContainerSubscribed - targetObjContainerID: " + targetObjContainerID);                    
               }
               // The cache is valid for one subscriptionEvents set only. Sharing a map across
               // different event sets would return results for the wrong set.
               Boolean containerSubscribedToEvents = (Boolean)subscribedToEvents.get(targetObjContainerID);
               if(containerSubscribedToEvents == null) {
                   containerSubscribedToEvents = new Boolean(isSubscribedToEvents(subscriptionEvents, targetObjContainer.getEventSet()));
                   subscribedToEvents.put(targetObjContainerID, containerSubscribedToEvents);
               }
               
               if (DEBUG_LOGGER_ENABLED) {
                   NOTIFY_LOGGER.debug("isTargetsContainerSubscribed - subscribedToEvents: " + containerSubscribedToEvents);                   
               }
               
               isSubscribed = containerSubscribedToEvents.booleanValue();
           }
           return isSubscribed;
       }

       
       private boolean isTargetsFolderSubscribedToDelete(DeleteSummaryEvent deleteSummaryEvent, WTStringSet subscriptionEvents, Foldered eventTargetObject, HashMap<ObjectIdentifier, Boolean> subscribedToEventsTable) throws WTException {
           
           boolean isSubscribed = false;
           ObjectIdentifier targetObjFoldeID = null;
           
           // Since the target is being deleted, its folder and that folder's event set come from
           // what the DeleteSummaryEvent recorded for the target, not from restoring the folder.
           // No recorded folder means not subscribed.
           ObjectIdentifier eventTargetID = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(eventTargetObject);           
           targetObjFoldeID = (ObjectIdentifier) deleteSummaryEvent.getTargetFolderOid(eventTargetID);
           if (DEBUG_LOGGER_ENABLED) {
               NOTIFY_LOGGER.debug("isTargetsFolderSubscribedToDelete - targetObjFolderID: " + targetObjFoldeID);                    
           }
           
           if (targetObjFoldeID != null) {
               // Results are cached by folder ObjectIdentifier, so targets sharing a folder look
               // up the recorded event set only once.
               Boolean foldersSubscribedToEvents = (Boolean)subscribedToEventsTable.get(targetObjFoldeID);
               if (foldersSubscribedToEvents == null) {
                   WTStringSet targetObjFolderEventSet = null;
                   targetObjFolderEventSet = deleteSummaryEvent.getTargetFolderEventSet(eventTargetID);
                   
                   if (DEBUG_LOGGER_ENABLED) {
                       NOTIFY_LOGGER.debug("isTargetsFolderSubscribedToDelete - targetObjFolderEventSet: " + SubscriptionTargetKey.displayWTStringSet(targetObjFolderEventSet));                    
                   }
                   foldersSubscribedToEvents = new Boolean (isSubscribedToEvents(subscriptionEvents, targetObjFolderEventSet));
                   subscribedToEventsTable.put(targetObjFoldeID, foldersSubscribedToEvents);              
               }
               
               if (DEBUG_LOGGER_ENABLED) {
                   NOTIFY_LOGGER.debug("isTargetsFolderSubscribedToDelete - subscribedToEvents: " + foldersSubscribedToEvents);                   
               }
               
               isSubscribed = foldersSubscribedToEvents.booleanValue();
           }
           return isSubscribed;
       }

       
       private WTKeyedHashMap setSubscribedTargetFolders(FolderSubscriptionQualifier qualifier, WTStringSet subscriptionEvents, WTValuedHashMap eventTargets, Map targetFolders, WTKeyedHashMap eventNotificationTargets) throws WTException {
           
           return setSubscribedTargetContexts(qualifier, false, subscriptionEvents, eventTargets, targetFolders, eventNotificationTargets);
       }

       private WTKeyedHashMap setSubscribedTargetContexts(FolderSubscriptionQualifier qualifier, boolean checkContainers, WTStringSet subscriptionEvents, WTValuedHashMap eventTargets, Map targetFolders, WTKeyedHashMap eventNotificationTargets) throws WTException {
           
           // Returns the caller's map untouched when there are no targets. It does the same when
           // targetFolders is any Map other than a WTValuedMap or HashMap, so other map types
           // silently match nothing.
           if (eventTargets == null || eventTargets.isEmpty() || !(targetFolders instanceof WTValuedMap || targetFolders instanceof HashMap)) {
               return eventNotificationTargets;
           }
           
           Map<ObjectIdentifier, Boolean> subscribedToEvents = new HashMap<ObjectIdentifier, Boolean>();

           Iterator targetIter = null;
           
           // Two input shapes. A WTValuedMap is walked by its own target-to-folder entries. A
           // HashMap is keyed by target ObjectIdentifier and walked through eventTargets, so
           // targets missing from it get a null folder and are skipped.
           if (targetFolders instanceof WTValuedMap) {
               targetIter = ((WTValuedMap)targetFolders).entrySet().iterator();
           }
           else {
               targetIter = eventTargets.wtKeySet().persistableIterator();
           }

           Foldered eventTarget = null;
           Object eventTargetFolder = null;
           WTValuedMap.WTValuedEntry folderItem = null;

           while (targetIter.hasNext()) {

               eventTarget = null;
               eventTargetFolder = null;
               WTContainer eventTargetContainer = null;

               if (targetFolders instanceof WTValuedMap) {
                   folderItem =  (WTValuedMap.WTValuedEntry)targetIter.next();
                   eventTarget = (Foldered)folderItem.getKeyAsPersistable();
                   eventTargetFolder = (Object)folderItem.getValueAsPersistable();
               }
               else {
                   eventTarget = (Foldered)targetIter.next();
                   ObjectIdentifier eventTargetOID = (ObjectIdentifier)PersistenceHelper.getObjectIdentifier(eventTarget);
                   eventTargetFolder = (Object)targetFolders.get(eventTargetOID);    
               } 
               
               if (DEBUG_LOGGER_ENABLED) {
                   NOTIFY_LOGGER.debug("getFolderSubscriptionTargetDelegates - Foldered Event Target: " + eventTarget + "; Foldered Event Target Folder: " + eventTargetFolder);
               }
               
               if (eventTargetFolder == null) {
                   // No folder for this target; nothing to check.
                   continue;
               }

               Boolean isTargetsFolderSubscribed = Boolean.FALSE;
               Boolean isTargetsContainerSubscribed = Boolean.FALSE;

               // A value that is not a single Folder must be an ArrayList of Folders, or the cast
               // throws. For a list, the first subscribed folder ends the search, nothing is
               // cached, and containers are not checked.
               if (!(eventTargetFolder instanceof Folder)) {
                   Iterator qIter = ((ArrayList)eventTargetFolder).iterator();
                   while (qIter.hasNext()) {
                       Folder qFolder = (Folder)qIter.next();
                       isTargetsFolderSubscribed = new Boolean(isSubscribedToEvents(subscriptionEvents, ((Notifiable)qFolder).getEventSet()));
                       if (isTargetsFolderSubscribed) {
                           break;
                       }
                   }
               }
               else {
               
                   Folder targetFolder = (Folder)eventTargetFolder;
                   ObjectIdentifier targetFolderOID = null;
                   ObjectIdentifier targetContainerOID = null;
                   targetFolderOID = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(targetFolder);
                  
                   if (checkContainers) {                   
                       // This is the container of the target's folder, not of the target itself.
                       // It is looked up only when checkContainers is true.
                       eventTargetContainer = WTContainerHelper.getContainer(targetFolder);
                       targetContainerOID = (ObjectIdentifier) PersistenceHelper.getObjectIdentifier(eventTargetContainer);
                   }
                   
                   // One cache holds both folder and container results by ObjectIdentifier and
                   // lives for this call only. A container result is stored whenever its folder is
                   // first evaluated, so a folder cache hit can read the container result back
                   // from the cache.
                   isTargetsFolderSubscribed = (Boolean)subscribedToEvents.get(targetFolderOID);
                   if (isTargetsFolderSubscribed == null) {
                       isTargetsFolderSubscribed = new Boolean(isSubscribedToEvents(subscriptionEvents, ((Notifiable)targetFolder).getEventSet()));
                       subscribedToEvents.put(targetFolderOID, isTargetsFolderSubscribed);
                       if (eventTargetContainer != null) {
                           isTargetsContainerSubscribed = new Boolean(isSubscribedToEvents(subscriptionEvents, eventTargetContainer.getEventSet()));
                           subscribedToEvents.put(targetContainerOID, isTargetsContainerSubscribed);
                       }
                   }
                   else if (eventTargetContainer != null) {
                       isTargetsContainerSubscribed = (Boolean)subscribedToEvents.get(targetContainerOID);
                   }
               }

               if (isTargetsFolderSubscribed || isTargetsContainerSubscribed) {
                   // The entry is keyed by the value eventTargets maps this target to, not by the
                   // target itself. Notifications are therefore built for that mapped object.
                   Foldered eventNotificationTarget = (Foldered)eventTargets.getPersistable(eventTarget);

                   if (DEBUG_LOGGER_ENABLED) {
                       NOTIFY_LOGGER.debug("getFolderSubscriptionTargetDelegates - eventNotificationTarget: " + eventNotificationTarget);
                   }
                   EventTargetSubscriptionTypes subscriptionTypes = (EventTargetSubscriptionTypes)eventNotificationTargets.get(eventNotificationTarget);
                   
                   if (subscriptionTypes == null) {
                       subscriptionTypes = new EventTargetSubscriptionTypes();
                       eventNotificationTargets.put(eventNotificationTarget, subscriptionTypes);
                   }
                   // Flags are only ever set to true here, never cleared. Repeated calls with
                   // different qualifiers on the same eventNotificationTargets map therefore add
                   // up on one entry per target.
                   switch (qualifier) {
                       case FOLDER_SUBS: 
                           if (isTargetsFolderSubscribed) {
                               subscriptionTypes.folderSubscriptions = true;
                           }
                           if (isTargetsContainerSubscribed) {
                               subscriptionTypes.containerSubscriptions = true;
                           }
                           break;
                       case FROM_FOLDER_SUBS:
                           if (isTargetsFolderSubscribed) {
                               subscriptionTypes.fromFolderSubscriptions = true;
                           }
                           if (isTargetsContainerSubscribed) {
                               subscriptionTypes.fromContainerSubscriptions = true;
                           }
                           break;
                       case TO_FOLDER_SUBS:
                           if (isTargetsFolderSubscribed) {
                               subscriptionTypes.toFolderSubscriptions = true;
                           }
                           if (isTargetsContainerSubscribed) {
                               subscriptionTypes.toContainerSubscriptions = true;
                           }
                           break;
                       case SHARE_TO_FOLDER_SUBS:
                           // Containers aren't checked for shareToFolderSubscriptions
                           if (isTargetsFolderSubscribed) {
                               subscriptionTypes.shareToFolderSubscriptions = true;
                           }
                           break;
                   }
               }
           }
           return eventNotificationTargets;
       }

       /**
        * Sorts delegates by subscription route and packs the container and folder routes into the
        * queue triples described at setContainerAndFolderNotifyQueueArgs.
        */
       private class NotificationSubscriptionQueueArgs {
           
           ArrayList<StandardEventNotificationDelegate> objectNotificationTargets = null;
           ArrayList<StandardEventNotificationDelegate> containerNotificationTargets = null;
           ArrayList<StandardEventNotificationDelegate> folderNotificationTargets = null;
           ArrayList<StandardEventNotificationDelegate> deferredNotificationTargets = null;
           
           ArrayList containerNotifyQueueArgs = null;
           ArrayList folderNotifyQueueArgs = null;

           private ArrayList<StandardEventNotificationDelegate> fromFolderNotificationTargets = null;
           private ArrayList<StandardEventNotificationDelegate> toFolderNotificationTargets = null;
           private ArrayList<StandardEventNotificationDelegate> shareToFolderNotificationTargets = null;
        
           NotificationSubscriptionQueueArgs(EventInformation eventInformation, FolderEventInformation folderEventInformation, WTKeyedHashMap subscriptionTypes) throws WTException {
               setNotifySubscriptionQueueArgs(eventInformation, folderEventInformation, subscriptionTypes);
           }
           
           void setNotifySubscriptionQueueArgs(EventInformation eventInformation, FolderEventInformation folderEventInformation, WTKeyedHashMap subscriptionTypes) throws WTException {
               
               objectNotificationTargets = new ArrayList<StandardEventNotificationDelegate>();
               containerNotificationTargets = new ArrayList<StandardEventNotificationDelegate>();
               folderNotificationTargets = new ArrayList<StandardEventNotificationDelegate>();
               deferredNotificationTargets = new ArrayList<StandardEventNotificationDelegate>();
               
               containerNotifyQueueArgs = new ArrayList();
               folderNotifyQueueArgs = new ArrayList();
               
               // With no subscription types, all lists are left empty but non-null. The
               // from/to/share lists stay null, which is fine because nothing below runs.
               if (subscriptionTypes == null || subscriptionTypes.isEmpty()) {
                   return;
               }

               try {
                   fromFolderNotificationTargets = new ArrayList<StandardEventNotificationDelegate>();
                   toFolderNotificationTargets = new ArrayList<StandardEventNotificationDelegate>();
                   shareToFolderNotificationTargets = new ArrayList<StandardEventNotificationDelegate>();               
                   
                   Set eventNotificationTargets = eventInformation.keyedEvent.getEventNotificationDelegates(subscriptionTypes.wtKeySet(), StandardEventNotificationDelegate.DelegateInitializeOperation.SET_ALL_ATTRS).entrySet();
                   Iterator iter = eventNotificationTargets.iterator();
                   WTKeyedMap.WTEntry entry;

                   while (iter.hasNext()) {
                       entry = (WTKeyedMap.WTEntry) iter.next();
                       Object keyObj = entry.getKey();
                       // The lookup uses the delegate map's key, so every key returned by
                       // getEventNotificationDelegates must also be a key in subscriptionTypes.
                       // Otherwise the null flags object throws in setNotificationTargets.
                       setNotificationTargets(folderEventInformation, (StandardEventNotificationDelegate) entry.getValue(), (EventTargetSubscriptionTypes)subscriptionTypes.get(keyObj));
                   }
                   // This call has to stay inside the try: the finally block nulls the from, to
                   // and share-to lists, and setContainerAndFolderNotifyQueueArgs reads them, so
                   // calling it after the block would throw a NullPointerException.
                   setContainerAndFolderNotifyQueueArgs(eventInformation, folderEventInformation);             
               }
               finally {
                   // The from-folder, to-folder and share-to lists are scratch space for one pass.
                   // Only the contents already copied into folderNotifyQueueArgs outlive this
                   // method.
                   fromFolderNotificationTargets = null;
                   toFolderNotificationTargets = null;
                   shareToFolderNotificationTargets = null;
               }
           }

           private void setNotificationTargets(FolderEventInformation folderEventInformation, StandardEventNotificationDelegate standardEventNotificationDelegate, EventTargetSubscriptionTypes subscriptionTypes) throws WTException {
               
               // A deferred subscription takes precedence over every other flag. Such a delegate
               // goes only to the deferred list, even when object, folder or container flags are
               // also set.
               if (subscriptionTypes.deferredSubscription) {
                   deferredNotificationTargets.add(standardEventNotificationDelegate);
               } 
               else {
                   if (subscriptionTypes.objectSubscriptions) {
                       objectNotificationTargets.add(standardEventNotificationDelegate);
                   }
                   if (subscriptionTypes.containerSubscriptions) {
                       containerNotificationTargets.add(standardEventNotificationDelegate);
                   }
                   if (subscriptionTypes.folderSubscriptions) {
                       folderNotificationTargets.add(standardEventNotificationDelegate);
                   }
                   if (subscriptionTypes.fromFolderSubscriptions) {
                       fromFolderNotificationTargets.add(standardEventNotificationDelegate);
                   }
                   if (subscriptionTypes.toFolderSubscriptions) {
                       toFolderNotificationTargets.add(standardEventNotificationDelegate);
                   }
                   if (subscriptionTypes.shareToFolderSubscriptions) {
                       // A NewShareEventNotificationDelegate is expanded into one copied delegate
                       // per share-to folder whose event set matches the share-to keys. For
                       // example, three listed folders with two subscribed produce two copies and
                       // no entry for the original. A null list or no match produces none.
                       if (standardEventNotificationDelegate instanceof NewShareEventNotificationDelegate) {
                           // One copied delegate per subscribed share-to folder
                           NewShareEventNotificationDelegate newShareDelegate = (NewShareEventNotificationDelegate)standardEventNotificationDelegate;
                           ArrayList shareToFoldersList = newShareDelegate.getShareToFoldersList();

                           if (shareToFoldersList != null) {
                               for (Iterator shareFoldersIter = shareToFoldersList.iterator(); shareFoldersIter.hasNext();) {
                                   ObjectIdentifier shareFolderOid = (ObjectIdentifier)shareFoldersIter.next();
                                   try {
                                       // Each share folder is restored one at a time, so the cost
                                       // grows with the size of the list. A folder deleted in the
                                       // meantime is skipped rather than failing the whole event.
                                       Folder shareFolder = (Folder)PersistenceServerHelper.manager.restore(shareFolderOid);
                                       // Relies on setShareToFolderEventInformation having been
                                       // called. Otherwise the key set passed here is null.
                                       if (isSubscribedToEvents(folderEventInformation.shareToFolderEventKeysAndCategories, ((Notifiable)shareFolder).getEventSet())) {
                                           NewShareEventNotificationDelegate copiedDelegate = newShareDelegate.copyDelegate();
                                           copiedDelegate.setShareFolderAttributes(shareFolder);
                                           shareToFolderNotificationTargets.add(copiedDelegate);
                                       }
                                   }
                                   catch (ObjectNoLongerExistsException e) {
                                       // Folder no longer exists; skip it.
                                   }
                               }
                           }
                       }
                       else {
                           shareToFolderNotificationTargets.add(standardEventNotificationDelegate);
                       }
                   }
               }
           }

           /**
            * Each queue-args list is a flat run of triples: delegate array, event keys, context
            * tag. containerNotifyQueueArgs holds at most one triple. folderNotifyQueueArgs holds
            * up to four, in the order folder, from-folder, to-folder, share-to. A list stays empty
            * when no delegate falls in any of its groups.
            */
           private void setContainerAndFolderNotifyQueueArgs(EventInformation eventInformation, FolderEventInformation folderEventInformation) {
               
               StandardEventNotificationDelegate[] notificationTargets;
               if (!containerNotificationTargets.isEmpty()) {
                   // toArray fills this exactly-sized array and returns it, so the array added
                   // matches the list contents at this point.
                   notificationTargets = new StandardEventNotificationDelegate[containerNotificationTargets.size()];
                   containerNotifyQueueArgs.add(containerNotificationTargets.toArray(notificationTargets));
                   containerNotifyQueueArgs.add(eventInformation.eventKeys);
                   containerNotifyQueueArgs.add(CONTAINER_CONTEXT);
               }
               if (!folderNotificationTargets.isEmpty()) {
                   notificationTargets = new StandardEventNotificationDelegate[folderNotificationTargets.size()];
                   folderNotifyQueueArgs.add(folderNotificationTargets.toArray(notificationTargets));
                   folderNotifyQueueArgs.add(eventInformation.eventKeys);
                   folderNotifyQueueArgs.add(FOLDER_CONTEXT);
               }
               if (!fromFolderNotificationTargets.isEmpty()) {
                   notificationTargets = new StandardEventNotificationDelegate[fromFolderNotificationTargets.size()];
                   folderNotifyQueueArgs.add(fromFolderNotificationTargets.toArray(notificationTargets));
                   // If setFromFolderEventInformation (or the to/share-to setter for the blocks
                   // below) was never called, the key array added here is null.
                   folderNotifyQueueArgs.add(folderEventInformation.fromFolderEventKeys);
                   folderNotifyQueueArgs.add(FROM_FOLDER_CONTEXT);
               }
               // To-folder delegates are tagged FOLDER_CONTEXT, like plain folder delegates. They
               // are told apart only by the CreateSummaryEvent keys that follow them.
               if (!toFolderNotificationTargets.isEmpty()) {
                   notificationTargets = new StandardEventNotificationDelegate[toFolderNotificationTargets.size()];
                   folderNotifyQueueArgs.add(toFolderNotificationTargets.toArray(notificationTargets));
                   folderNotifyQueueArgs.add(folderEventInformation.toFolderEventKeys);
                   folderNotifyQueueArgs.add(FOLDER_CONTEXT);
               }
               if (!shareToFolderNotificationTargets.isEmpty()) {
                  notificationTargets = new StandardEventNotificationDelegate[shareToFolderNotificationTargets.size()];
                  folderNotifyQueueArgs.add(shareToFolderNotificationTargets.toArray(notificationTargets));
                  folderNotifyQueueArgs.add(folderEventInformation.shareToFolderEventKeys);
                  folderNotifyQueueArgs.add(SHARE_TO_FOLDER_CONTEXT);
               }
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

   /**
    * Context tags placed third in each queue-args triple to say which route the delegates came
    * from.
    */
   private static String CONTAINER_CONTEXT = "CONTAINER";

   private static String FOLDER_CONTEXT = "FOLDER";

   private static String FROM_FOLDER_CONTEXT = "FROM_FOLDER";

   private static String SHARE_TO_FOLDER_CONTEXT = "SHARE_TO_FOLDER";

   /**
    * Event keys looked up once per event in EventInformation to set isDeferableSummaryEvent and
    * ignoreWorkingCopyTargets.
    */
   static final WTStringSet DEFERABLE_EVENTS_SET;

   static final WTStringSet IGNORE_WORKING_COPY_TARGETS_FOR_EVENTS_SET;

    class CheckinListener extends ServiceEventListenerAdapter {
        public CheckinListener(String manager_name) {
            super(manager_name);
        }

        /**
         * Handles the vetoable object events
         *
         * @exception WTException
         */
        public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            String event_key = ((KeyedEvent) event).getEventKey();
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("=> Notification CheckinListener - IN: " + eventToString(event_key));
            }

            // Collect the query keys of the target map values and pass them to the
            // notification manager according to the event key.

            WTValuedMap target_map = ((WorkInProgressServiceEvent) event).getTargetMap();

            // The list is sized to the map. It holds one query key per entry, taken from the
            // entry's value rather than its key.
            WTCollection objects = new WTArrayList(target_map.size());
            for (Object o : target_map.entrySet()) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) o;
                objects.add(entry.getValueAsQueryKey());
            }

            // An empty target map queues nothing for either event.
            if (!objects.isEmpty()) {
                // Only two event keys lead to any action. Check-in releases the notifications held
                // back for these objects, and undo-checkout discards them. Any other key is
                // ignored.
                if (event_key.equals(CHECKIN_EVENT)) {
                    queueNotifyDeferredNotificationEventTargets(objects);

                } else if ((event_key.equals(UNDO_CHECKOUT_EVENT))) {
                    // clean up any deferred entries that may be associated with the objects
                    queueCleanupDeferredNotificationEventTargets(objects);
                }
            }
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("<= Notification CheckinListener - OUT");
            }
        }
    }

    class DeletionListener extends ServiceEventListenerAdapter {
        public DeletionListener(String manager_name) {
            super(manager_name);
        }

        /**
         * Handles the vetoable object events
         *
         * @exception WTException
         */
        public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
            KeyedEvent evt = (KeyedEvent) event;
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("=> Notification DeletionListener - IN: " + eventToString(evt.getEventKey()));
            }
            WTCollection objects = (WTCollection) evt.getEventTarget();
            boolean enforce = false;

            try {
                // setAccessEnforced returns the previous setting. The finally block puts that
                // setting back, so access checks stay off only for the length of this handler,
                // even when it throws.
                enforce = SessionServerHelper.manager.setAccessEnforced(false);
                // From here on, only Notifiable objects are considered. An object that is not
                // Notifiable cannot reach the casts below.
                objects = objects.subCollection(Notifiable.class, true);

                if (event instanceof PersistenceManagerEvent) {
                    DeleteSummaryEvent de = null;

                    for (Iterator i = objects.persistableIterator(); i.hasNext();) {
                        Notifiable notifiable_obj = (Notifiable) i.next();
                        if (NOTIFY_LOGGER.isDebugEnabled()) {
                            NOTIFY_LOGGER.debug("DeletionListener - target oid: "
                                    + PersistenceHelper.getObjectIdentifier((Persistable) notifiable_obj)
                                    + "; event set: " + SubscriptionTargetKey.displayWTStringSet(notifiable_obj.getEventSet()));
                        }

                        // An object with a null or empty event set has no subscriptions to clean
                        // up, so it is skipped.
                        if (notifiable_obj.getEventSet() != null && !notifiable_obj.getEventSet().isEmpty()) {
                            // The summary event is fetched only when the first object with events
                            // turns up. When there is none, de stays null, and the debug line
                            // below prints null.
                            if (de == null) {
                                de = DeleteSummaryEvent.getSummaryEvent();
                            }
                            de.contribute(notifiable_obj);
                        }
                    }
                    if (DEBUG_LOGGER_ENABLED) {
                        NOTIFY_LOGGER.debug("Notification DeletionListener - deleteSummaryEvent: " + de);
                    }

                } else if (event instanceof DeleteSummaryEvent) {
                    WTHashSet notifiables_with_event_set = new WTHashSet();

                    for (Iterator i = objects.persistableIterator(); i.hasNext();) {
                        Notifiable notifiable_obj = (Notifiable) i.next();

                        if (NOTIFY_LOGGER.isDebugEnabled()) {
                            NOTIFY_LOGGER.debug("DeletionListener - target oid: "
                                    + PersistenceHelper.getObjectIdentifier((Persistable) notifiable_obj)
                                    + "; event set: " + SubscriptionTargetKey.displayWTStringSet(notifiable_obj.getEventSet()));
                        }

                        // The same null-or-empty rule as in the store-event branch above decides
                        // which objects go on to the delegate lookup.
                        if (notifiable_obj.getEventSet() != null && !notifiable_obj.getEventSet().isEmpty()) {
                            notifiables_with_event_set.add(notifiable_obj);
                        }
                    }

                    // The delegate lookup is skipped entirely when no object has an event set.
                    if (!notifiables_with_event_set.isEmpty()) {
                        WTKeyedMap subscribers = evt.getEventNotificationDelegates(notifiables_with_event_set, null);
                        if (!subscribers.isEmpty()) {
                            for (Iterator i = subscribers.entrySet().iterator(); i.hasNext();) {
                                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) i.next();

                                Persistable temp = (Persistable) entry.getKeyAsPersistable();
                                StandardEventNotificationDelegate del = (StandardEventNotificationDelegate) entry.getValue();

                                // The delegates are filled in here, while the deleted objects are
                                // still at hand. Values a delegate already carries are kept, and
                                // only missing ones are taken from the object.
                                if (del.getObjectID() == null) {
                                    del.setObjectID(PersistenceHelper.getObjectIdentifier(temp));
                                }
                                // A type that is only blank space counts as missing, the same as
                                // null.
                                if (del.getObjectPersistedType() == null || del.getObjectPersistedType().trim().length() == 0) {
                                    del.setObjectPersistedType(TypedUtility.getPersistedType(temp));
                                }

                                // Only Iterated objects get master, branch and versioned data.
                                // Other objects keep the defaults of their delegate.
                                if (temp instanceof Iterated) {
                                    del.setIteratedObject(true);
                                    del.setVersionedObject(temp instanceof Versioned);
                                    if (del.getMasterID() == null) {
                                        del.setMasterID((ObjectIdentifier) ((Iterated) temp).getMasterReference().getKey());
                                    }

                                    // A branch ID of 0 means not yet set. A checked-out original
                                    // uses its own branch. A working copy uses the branch of its
                                    // original copy. When the original cannot be found or the
                                    // lookup throws WorkInProgressException, the ID stays 0.
                                    // Anything not checked out, or not Workable, uses its own
                                    // branch.
                                    if (del.getBranchID() == 0) {
                                        if ((temp instanceof Workable) && WorkInProgressHelper.isCheckedOut((Workable) temp)) {
                                            if (!WorkInProgressHelper.isWorkingCopy((Workable) temp)) {
                                                del.setBranchID(VersionControlHelper.getBranchIdentifier((Iterated) temp));
                                            } else {
                                                try {
                                                    Workable original = WorkInProgressHelper.service.originalCopyOf((Workable) temp);
                                                    if (original != null) {
                                                        del.setBranchID(VersionControlHelper.getBranchIdentifier(original));
                                                    } else {
                                                        del.setBranchID(0);
                                                    }
                                                } catch (WorkInProgressException wip) {
                                                    del.setBranchID(0);
                                                }
                                            }
                                        } else {
                                            del.setBranchID(VersionControlHelper.getBranchIdentifier((Iterated) temp));
                                        }
                                    }
                                }
                            }

                            // All delegates are handed over in one batch. This happens only when
                            // at least one subscriber was found.
                            Collection coll = subscribers.values();
                            StandardEventNotificationDelegate[] delegates = (StandardEventNotificationDelegate[]) coll.toArray(new StandardEventNotificationDelegate[0]);
                            queueRemoveSubscriptionTargets(delegates);
                        }
                    } else {
                        // There are no Notifiables with event sets in the passed collection.
                        if (NOTIFY_LOGGER.isDebugEnabled()) {
                            NOTIFY_LOGGER.debug("Notification DeletionListener - No Notifiables with event sets to process.");
                        }
                    }
                }
            } finally {
                SessionServerHelper.manager.setAccessEnforced(enforce);
            }
            if (NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.debug("<= Notification DeletionListener - OUT");
            }
        }
    }

    class PreferenceListener extends ServiceEventListenerAdapter {
        public PreferenceListener(String manager_name) {
            super(manager_name);
        }

        /**
         * Handles the vetoable events
         *
         * @exception WTException
         */
        public void notifyVetoableEvent(Object event) throws WTException {
            // Events that are not KeyedEvents are dropped before any logging or casting.
            if (!(event instanceof KeyedEvent)) {
                return;
            }

            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("StandardNotificationManager.PreferenceListener - IN; event: " + event);
            }

            KeyedEvent evt = (KeyedEvent) event;
            String event_key = evt.getEventType();
            Object target = evt.getEventTarget();

            // Only a POST_UPDATE of a preference instance is acted on. Among those, only the
            // digest schedule preference rebuilds the schedule, for the container the preference
            // belongs to.
            if (target instanceof PreferenceInstance && event_key.equals("POST_UPDATE")) {
                PreferenceInstance pref = (PreferenceInstance) target;
                if (pref.getPreferenceDefinition().getName().compareTo(DIGEST_SCHEDULE) == 0) {
                    if (DEBUG_LOGGER_ENABLED) {
                        NOTIFY_LOGGER.debug("    PreferenceListener - digest preference was updated.");
                    }
                    createDigestSchedule(pref.getValue(), pref.getWTContainerReference(), null, null);
                }
            }
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("StandardNotificationManager.PreferenceListener - OUT");
            }
        }
    }

    private static NotificationListCache notifyCache = null;

    private static String FROM_CONTAINER_CONTEXT = "FROM_CONTAINER";

    /**
     * Enumeration of valid values for the user subscriptions and work flow synch robot
     * revise actions
     */
    static final String REVISE_ACTION_DEFAULT = "default";

    static final String REVISE_ACTION_MOVE_ALL = "moveAll";

    static final String REVISE_ACTION_MOVE_NEW_VERSION = "moveNewVersion";

    static final String REVISE_ACTION_NONE = "none";

    /**
     * Event keys handled by the notification service
     */
    static final String CHECKIN_EVENT = "*/wt.vc.wip.WorkInProgressServiceEvent/POST_CHECKIN";

    static final String CHECKIN_SUMMARY_EVENT = "*/wt.events.summary.CheckinSummaryEvent/";

    static final String CREATE_EVENT = "*/wt.fc.PersistenceManagerEvent/POST_STORE";

    static final String CREATE_SUMMARY_EVENT = "*/wt.events.summary.CreateSummaryEvent/";

    static final String DELETE_SUMMARY_EVENT = "*/wt.events.summary.DeleteSummaryEvent/";

    static final String MARKUP_ANNOTATE_SUMMARY_EVENT = "*/wt.events.summary.MarkupAnnotateSummaryEvent/";

    static final String MODIFY_EVENT = "*/wt.fc.PersistenceManagerEvent/POST_MODIFY";

    static final String MODIFY_SUMMARY_EVENT = "*/wt.events.summary.ModifySummaryEvent/";

    static final String MODIFY_CONTENT_SUMMARY_EVENT = "*/wt.events.summary.ModifyContentSummaryEvent/";

    static final String MODIFY_PRODUCT_STRUCTURE_SUMMARY_EVENT = "*/wt.events.summary.ModifyProductStructureSummaryEvent/";

    static final String MODIFY_SECURITY_LABELS_SUMMARY_EVENT = "*/wt.events.summary.ModifySecurityLabelsSummaryEvent/";

    static final String MOVE_SUMMARY_EVENT = "*/wt.events.summary.MoveSummaryEvent/";

    static final String NEW_VERSION_EVENT = "*/wt.vc.VersionControlServiceEvent/NEW_VERSION";

    static final String NEW_VERSION_SUMMARY_EVENT = "*/wt.events.summary.ReviseNewVersionSummaryEvent/";

    static final String SB_CHECKIN_EVENT = "*/wt.sandbox.SandboxServiceCheckinEvent/POST_SB_CHECKIN_EVENT";

    static final String UNDO_CHECKOUT_EVENT = "*/wt.vc.wip.WorkInProgressServiceEvent/POST_UNDO_CHECKOUT";

    private static final String OBJECT_NOTIFICATION_TEMPLATE = "subscriptionNotification";

    private static final String MULTI_OBJ_NOTIFICATION_TEMPLATE = "multiObjectNotification";

    private static final String POLICY_NOTIFICATION_TEMPLATE = "policyNotificationTemplate";

    private static final String ADMIN_RESOURCE = "wt.admin.adminResource";

    private static final String SITE_PREFREENCE = "site";

    private static final String ORG_PREFREENCE = "org";

    // Whether or not notifications should be queued
    private static boolean USE_QUEUE = false;

    // Whether or not notifications should be sent using a template
    private static boolean USE_TEMPLATE = false;

    // Whether subscriptions should be transferred on revise
    private static boolean TRANSFER_ON_REVISE;

    // The default queue interval
    private static long QUEUE_INTERVAL = 0;

    // The email address to set the sender when sending message notifications
    private static String SENDER_EMAIL = "";

    // The revise action for User Subscriptions
    private static String USER_SUBS_REVISE_ACTION;

    // The revise action for Workflow Synch Robot Subscriptions
    private static String WFSYNCHROBOT_SUBS_REVISE_ACTION;

    // The preference property key name for digest notification preference
    private static String DIGEST_SCHEDULE = "digestNotificationSchedule";

    // The content limitation size of digest notification preference
    private static String DIGEST_LIMITATION = "digestEntriesSizeLimitation";

    private static WTProperties notifyProperties = null;

    private static NotificationDataModelManager dataModelManager;

    private static DeferredEventNotificationManager deferredEventManager;

    /**
     * Event keys of the check-in events
     */
    static final WTStringSet ALL_CHECKIN_EVENTS_SET;

    /**
     * The type model is looked up once, when the class is loaded, and shared by every instance.
     */
    private static final TypeModel TYPE_MODEL = (TypeModel) DefaultServiceProvider.getService(TypeModel.class, null);

    static {
        try {
            WTProperties p = WTProperties.getLocalProperties();
            // This flag is computed once, at class load. Later changes to the logger levels do not
            // change it. That affects only the places that test the flag rather than the logger
            // itself.
            DEBUG_LOGGER_ENABLED = POLICY_LOGGER.isDebugEnabled() || NOTIFY_LOGGER.isDebugEnabled();
            // When only the policy logger is at debug, the notification logger is raised to DEBUG.
            // All debug output goes through NOTIFY_LOGGER, so without this the flag would be on
            // while the policy messages were still discarded.
            if (DEBUG_LOGGER_ENABLED && !NOTIFY_LOGGER.isDebugEnabled()) {
                NOTIFY_LOGGER.setLevel(Level.DEBUG);
            }

            // Read the queue and sender settings from wt.properties
            USE_QUEUE = p.getProperty("wt.notify.useQueue", true);
            // This value is used when the property is absent.
            QUEUE_INTERVAL = p.getProperty("wt.notify.defaultQueueInterval", 300);
            SENDER_EMAIL = p.getProperty("wt.notify.notificationSenderEmail", AdministrativeDomainHelper.ADMINISTRATOR_NAME);
            // The notification properties are layered on the local properties. A key missing from
            // the notify file falls back to the local value.
            notifyProperties = new WTProperties(p);
            // The file name is opened as given; when no such file exists the class path copy is read.
            File notify_props = new File(p.getProperty("wt.notify.properties", "notify.properties"));
            notifyProperties.load(new BufferedInputStream(notify_props.isFile() ? new FileInputStream(notify_props)
                    : StandardNotificationManager.class.getResourceAsStream("/" + notify_props.getName())));

            USE_TEMPLATE = notifyProperties.getProperty("wt.notify.useTemplate", true);
            TRANSFER_ON_REVISE = notifyProperties.getProperty("wt.notify.transferSubscriptionsOnRevise", true);
            USER_SUBS_REVISE_ACTION = notifyProperties.getProperty("wt.notify.User_Subscriptions.reviseAction", REVISE_ACTION_DEFAULT).trim();
            WFSYNCHROBOT_SUBS_REVISE_ACTION = notifyProperties.getProperty("wt.notify.Workflow_Synch_Robot_Subscriptions.reviseAction", REVISE_ACTION_DEFAULT).trim();

            // Fall back to the default for unrecognized revise actions
            if (!(USER_SUBS_REVISE_ACTION.equalsIgnoreCase(REVISE_ACTION_MOVE_ALL) ||
                    USER_SUBS_REVISE_ACTION.equalsIgnoreCase(REVISE_ACTION_MOVE_NEW_VERSION) ||
                    USER_SUBS_REVISE_ACTION.equalsIgnoreCase(REVISE_ACTION_NONE) ||
                    USER_SUBS_REVISE_ACTION.equalsIgnoreCase(REVISE_ACTION_DEFAULT))) {
                if (DEBUG_LOGGER_ENABLED) {
                    NOTIFY_LOGGER.debug("StandardNotificationManager - Static Initalizer: The value \"" + USER_SUBS_REVISE_ACTION +
                            "\" is not valid for the property wt.notify.User_Subscriptions.reviseAction. The value \"" +
                            REVISE_ACTION_DEFAULT + "\" has been assigned to the property.");
                }
                USER_SUBS_REVISE_ACTION = REVISE_ACTION_DEFAULT;
            }
            if (!(WFSYNCHROBOT_SUBS_REVISE_ACTION.equalsIgnoreCase(REVISE_ACTION_MOVE_ALL) ||
                    WFSYNCHROBOT_SUBS_REVISE_ACTION.equalsIgnoreCase(REVISE_ACTION_MOVE_NEW_VERSION) ||
                    WFSYNCHROBOT_SUBS_REVISE_ACTION.equalsIgnoreCase(REVISE_ACTION_NONE) ||
                    WFSYNCHROBOT_SUBS_REVISE_ACTION.equalsIgnoreCase(REVISE_ACTION_DEFAULT))) {
                if (DEBUG_LOGGER_ENABLED) {
                    NOTIFY_LOGGER.debug("StandardNotificationManager - Static Initalizer: The value \"" + WFSYNCHROBOT_SUBS_REVISE_ACTION +
                            "\" is not valid for the property wt.notify.Workflow_Synch_Robot_Subscriptions.reviseAction. The value \"" +
                            REVISE_ACTION_DEFAULT + "\" has been assigned to the property.");
                }
                WFSYNCHROBOT_SUBS_REVISE_ACTION = REVISE_ACTION_DEFAULT;
            }

            // Each set is built from one comma-joined string of event keys.
            ALL_CHECKIN_EVENTS_SET = new WTStringSet(CHECKIN_EVENT + "," + CHECKIN_SUMMARY_EVENT);
            ALL_NEW_VERSION_EVENTS_SET = new WTStringSet(NEW_VERSION_EVENT + "," + NEW_VERSION_SUMMARY_EVENT);
            // Events in this set are the ones held back until the object is checked in. The
            // CheckinListener releases them, or discards them on undo-checkout.
            DEFERABLE_EVENTS_SET = new WTStringSet(MODIFY_SUMMARY_EVENT + "," + MODIFY_CONTENT_SUMMARY_EVENT + ","
                    + MARKUP_ANNOTATE_SUMMARY_EVENT + "," + MODIFY_PRODUCT_STRUCTURE_SUMMARY_EVENT);
            IGNORE_WORKING_COPY_TARGETS_FOR_EVENTS_SET = new WTStringSet(MODIFY_SECURITY_LABELS_SUMMARY_EVENT);

            // Initialize the data model manager
            dataModelManager = new NotificationDataModelManager(TRANSFER_ON_REVISE, USER_SUBS_REVISE_ACTION, WFSYNCHROBOT_SUBS_REVISE_ACTION);

            deferredEventManager = new DeferredEventNotificationManager();

        } catch (Throwable t) {
            System.err.println("Error initializing " + StandardNotificationManager.class.getName());
            t.printStackTrace(System.err);
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * Returns the conceptual class name of this manager.
     *
     * @return String
     */
    public String getConceptualClassname() {
        // The class name recorded at load time is returned unchanged.
        return CLASSNAME;
    }

    /**
     * The StandardNotification Manager method, newStandardNotificationManager,
     * constructs a StandardNotificationManager object.
     *
     * @return StandardNotificationManager
     * @exception WTException
     * @see StandardManager#initialize
     *
     */
    public static StandardNotificationManager newStandardNotificationManager()
            throws WTException {
        StandardNotificationManager manager = new StandardNotificationManager();
        // initialize runs before the manager is returned, so callers never receive one that has
        // not been initialized.
        manager.initialize();
        return manager;
    }

    /**
     * The StandardNotification Manager method, performStartupProcess, override
     * method from service.  Starts the notification queues and
     * registers listeners.
     *
     * @exception ManagerException
     * @see StandardManager#performStartupProcess
     *
     */
    protected void performStartupProcess()
            throws ManagerException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> notification manager.performStartupProcess - IN");
        }

        // The context held here is reinstated in the finally block whichever way startup exits.
        // This includes the early return below, so the administrator identity set next does not
        // carry past startup.
        SessionContext backup = SessionContext.newContext();

        try {
            try {
                SessionHelper.manager.setAdministrator();
            } catch (UserNotFoundException unfe) {
                // Intercept and allow for Installation.
                System.err.println("Notification Policy Manager: failed to set Administrator (ok if installation)");
                // When the administrator cannot be set, startup ends here. No queue is started and
                // no listener is registered, yet the manager does not fail.
                return;
            }
            if (WTContainerHelper.service.getExchangeRef() == null) {
                System.err.println("Notification Policy Manager: no site container (ok if installation)");
                return;
            }

            // Turn on delayed (queued) notification processing
            if (USE_QUEUE) {
                // The notification queue depends on the useQueue property. The schedule and digest
                // queues below always start.
                startNotificationQueue();
            }

            // Start the schedule queue
            startScheduleQueue();

            // Start the digest schedule queue
            startDigestScheduleQueue();

            // Listeners are registered last, after every queue has been started.
            registerListeners();
        } catch (Exception wte) {
            throw new ManagerException(this, wte, "Couldn't initialize Notification manager.");
        } finally {
            SessionContext.setContext(backup);
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   performStartupProcess - OUT");
        }
    }

    /**
     * Delete the subscription pointed to by the passed object id
     *
     * @param soid the identifier of the subscription to cancel
     * @param timeToCompare A timestamp against which the expiration time on the specified
     * object subscription will be compared.  If these times match then the object subscription
     * will be deleted.
     *
     * @throws WTException
     */
    public static void expireSubscription(ObjectIdentifier soid, Timestamp timeToCompare) throws WTException {
        ObjectSubscription subscription = null;
        try {
            // A subscription that is already gone is not an error. The method returns before the
            // expired-subscription sweep below, so that sweep only runs when this subscription
            // still exists.
            subscription = (ObjectSubscription) PersistenceServerHelper.manager.restore(soid);
        } catch (ObjectNoLongerExistsException onlee) {
            return; // Found it already deleted
        }

        // Always clean up any older ones to be clean...
        dataModelManager.deleteExpiredSubscriptions(timeToCompare);

        // The current time is used only in the debug output.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (DEBUG_LOGGER_ENABLED) NOTIFY_LOGGER.debug("=> expireSubscription - IN: " + subscription + ", now = " + now);

        // Only an exact match counts. When the subscription's expiration time has been changed
        // since this request was queued, the times differ and the queued request is stale.
        // Returning leaves the subscription in place, so only the newest expiration request can
        // remove it.
        if (!sameTime(timeToCompare, subscription.getExpirationTime())) {
            if (DEBUG_LOGGER_ENABLED)
                NOTIFY_LOGGER.debug("   expireSubscription - OUT - different expiration times: queue = " + timeToCompare + ", subscription = " + subscription.getExpirationTime());
            return; // Expiration time differs -- item in queue is stale
        }

        // The unsubscribe call takes a Vector, so the single subscription is wrapped in a
        // one-element Vector.
        Vector vector = new Vector();
        vector.addElement(subscription);
        NotificationServerHelper.manager.unsubscribeToObject(vector, false);

        if (DEBUG_LOGGER_ENABLED) NOTIFY_LOGGER.debug("   expireSubscription - OUT");
    }

    /**
     * Copies a set of subscriptions from one object to another. Each
     * subscription that has <code>sourceIdentifier</code> as its target is
     * modified to the target of <code>targetIdentifier</code>. All
     * event notifications for <code>sourceIdentifier</code> are
     * added to the event set for <code>targetIdentifier</code>.
     *
     * @param targetIdentifier the object identifier of the target object
     * @param sourceIdentifier the object identifier of the source object
     * @throws WTException if there is a query related exception thrown
     *                     from a <code>PersistenceServerHelper</code> method.
     */
    public static void moveSubscriptions(ObjectIdentifier targetIdentifier,
                                         ObjectIdentifier sourceIdentifier) throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> moveSubscriptions - IN: target = " + targetIdentifier + ", source = " + sourceIdentifier);
        }
        Notifiable source =
                (Notifiable) PersistenceServerHelper.manager.restore(sourceIdentifier);
        // A source with no event set has nothing to move. The method returns before any
        // transaction is started, and its subscriptions are left pointing at the source.
        if (source.getEventSet() == null) {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   moveSubscriptions - OUT: no event to copy");
            }
            return;
        }
        Notifiable target =
                (Notifiable) PersistenceServerHelper.manager.restore(targetIdentifier);

        Transaction tr = new Transaction();
        try {
            tr.start();

            // All subscriptions are re-pointed to the target inside one transaction with the
            // event-set change. A failure leaves both the subscriptions and the target as they
            // were.
            Enumeration subscriptions = getSubscriptions(sourceIdentifier, null);
            while (subscriptions.hasMoreElements()) {
                ObjectSubscription sub =
                        (ObjectSubscription) subscriptions.nextElement();
                sub.setTarget(target);
                PersistenceServerHelper.manager.update(sub, false);
            }
            //
            // Put the source events into the target set if they
            // aren't already there.
            //
            WTStringSet targetEventSet = target.getEventSet();
            // The target's event set is touched only when it is null or lacks some of the source's
            // events. An existing superset is left unchanged.
            if (targetEventSet == null ||
                    !targetEventSet.includes(source.getEventSet())) {
                // The target is restored again before its event set is changed, so the union is
                // applied to a freshly restored copy and not to the instance restored at the top
                // of the method.
                target = (Notifiable) PersistenceServerHelper.manager.restore(
                        (Persistable) target,
                        false, true,
                        false, true);
                if (target.getEventSet() == null) {
                    // The new set is built from the source set's string form, so the target does
                    // not hold the source's set instance.
                    target.setEventSet(
                            new WTStringSet(source.getEventSet().toString()));
                } else {
                    target.getEventSet().union(source.getEventSet());
                }
                PersistenceServerHelper.manager.update((Persistable) target, false);
                if (DEBUG_LOGGER_ENABLED) {
                    NOTIFY_LOGGER.debug("   moveSubscriptions - target event set updated");
                }
            }
            tr.commit();
            // The transaction is cleared after the commit, so the finally block rolls back only
            // when an exception escaped before the commit.
            tr = null;
        } finally {
            if (tr != null) {
                tr.rollback();
            }
        }
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   moveSubscriptions - OUT");
        }
    }

    /**
     * Performs subscription notifications for object and event.
     *
     * @param event      the event key
     * @param identifier the identifier for the object
     *
     * @throws WTException
     */
    public static void notifyObjectEvent(ObjectIdentifier identifier,
                                         String event)
            throws WTException {
        // A null rule-set argument is passed through to the three-argument overload.
        notifyObjectEvent(identifier, event, null);
    }

    /**
     * Performs object subscription notification for a subscription, and
     * invokes <code>ObjectSubscriptionListener.notifyObjectEvent()</code>
     * on the subscriber.
     *
     * @param identifier The object identifier of the subscription.
     *
     * @throws WTException
     */
    public static void notifyObjectSubscription(ObjectIdentifier identifier)
            throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> notifyObjectSubscription - IN: " + identifier);
        }

        ObjectSubscription subscription =
                (ObjectSubscription) PersistenceServerHelper.manager.restore(identifier);
        ObjectIdentifier targetIdentifier = (ObjectIdentifier) subscription.getTargetRef().getKey();

        //
        // Try to get the subscriber - it may already have been
        // deleted.
        //
        Persistable subscriber = null;
        try {
            subscriber = subscription.getSubscriberRef().getObject();
        } catch (WTRuntimeException e) {
            Throwable t = e.getNestedThrowable();
            // The exception is unwrapped so that only ObjectNoLongerExistsException is tolerated.
            // Any other nested exception, or a missing or non-Exception cause, is rethrown as
            // NotificationException. Only a tolerated deletion leaves subscriber null.
            if (t == null || !(t instanceof Exception)) {
                throw new NotificationException(e);
            } else if (!(t instanceof ObjectNoLongerExistsException)) {
                //
                // Any error other than the deletion of the listener should be
                // thrown up immediately.
                //
                throw new NotificationException((Exception) t);
            }
        }
        // The subscriber is gone, so the subscription is deleted instead of being delivered.
        if (subscriber == null) {
            //
            // It has already been deleted, nuke the subscription.
            //
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   notifyObjectSubscription - OUT: listener deleted");
            }

            PersistenceHelper.manager.delete(subscription);
            return;
        }
        //
        // Invoke event specific listener method.
        //
        if (subscriber instanceof ObjectSubscriptionListener) {
            ((ObjectSubscriptionListener) subscriber).
                    notifyObjectEvent(targetIdentifier, subscription.getEventKey());
        } else {
            // A subscriber that exists but does not implement ObjectSubscriptionListener is an
            // error, and its subscription is not removed.
            throw new WTRuntimeException("Subscriber is not an instance of ObjectSubscriptionListener.");
        }
        //
        // If new versions only are selected then clear out
        // the subscription
        //
        if (subscription.getEventKey().equals("*/wt.vc.VersionControlServiceEvent/NEW_VERSION")) {
            try {
                DeleteBatchSpec batchSpec = new DeleteBatchSpec();
                batchSpec.setTarget(
                        new ClassTableExpression(ObjectSubscription.class));
                batchSpec.setWhere(
                        new SearchCondition(
                                ObjectSubscription.class,
                                "thePersistInfo.theObjectIdentifier", "=",
                                PersistenceHelper.getObjectIdentifier(subscription)
                        )
                );
                PersistenceServerHelper.manager.execute(batchSpec);
            } catch (WTPropertyVetoException e) {
                throw new NotificationException(e);
            }
        }
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   notifyObjectSubscription - OUT");
        }

    }

    /**
     * Performs policy subscription notification for a notification set.
     *
     * @param obj        the persistable object involved in the event.
     * @param event      the event key
     * @param rule_set_str a <code>String</code> specifying rule sets.
     *
     * @throws WTException
     */
    public static void notifyPolicyEvent(ObjectIdentifier obj,
                                         String event,
                                         String rule_set_str)
            throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> notifyPolicyEvent IN:\n      Event Key: " + event +
                    "\n      Object: " + obj +
                    "\n      Rule Set String: " + rule_set_str);
        }
        if (rule_set_str != null) {
            // A non-null rule-set string is parsed into a WTStringSet. A null string ends the call
            // with no notification.
            notifyPolicyEvent(obj, event, new WTStringSet(rule_set_str));
        } else {
            NOTIFY_LOGGER.debug("   notifyPolicyEvent - OUT: rule_set_str is null, nothing to process.");
        }
    }

    /**
     * Performs policy subscription notification for a notification set.
     *
     * @param obj        the persistable object involved in the event.
     * @param event      the event key
     * @param rule_sets  a <code>WTStringSet</code> specifying rule sets.
     *
     * @throws WTException
     */
    public static void notifyPolicyEvent(ObjectIdentifier obj,
                                         String event,
                                         WTStringSet rule_sets)
            throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> notifyPolicyEvent IN:\n      Event Key: " + event +
                    "\n      Object: " + obj +
                    "\n      Rule Set: " + rule_sets);
        }
        Enumeration notification_sets =
                NotificationServerHelper.manager.
                        getNotificationSets(rule_sets, obj);


        // No matching notification set means nothing is sent and no listener work is queued.
        if (notification_sets.hasMoreElements() == false) {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   notifyPolicyEvent - OUT: no matching");
            }
            return;
        }

        NotificationSet ns;
        Enumeration e;

        Vector notification_set_vec = new Vector();

        // merge notification sets
        notification_set_vec.addElement(notification_sets.nextElement());
        // The first set seeds the list. Each later set is merged into every equivalent set already
        // in the list, and it is appended only if none matched. This way each distinct recipient
        // grouping is notified once per event.
        while (notification_sets.hasMoreElements()) {
            ns = (NotificationSet) notification_sets.nextElement();

            e = notification_set_vec.elements();

            boolean ns_not_elem = true;
            while (e.hasMoreElements()) {
                NotificationSet elem = (NotificationSet) e.nextElement();

                if (ns.isEquivalent(elem)) {
                    elem.merge(ns);
                    ns_not_elem = false;
                }
            }
            if (ns_not_elem == true) {
                notification_set_vec.addElement(ns);
            }
        }

        e = notification_set_vec.elements();

        while (e.hasMoreElements()) {
            ns = (NotificationSet) e.nextElement();
            // Each merged set gets both an email notification and a queued listener notification.
            sendPolicyNotification(obj, event, ns);
            NotificationServerHelper.manager.
                    queuePolicyListenerNotification(obj, event, ns);
        }
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   notifyPolicyEvent - OUT");
        }
    }

    /**
     * Performs policy notification for listeners.
     *
     * @param obj          the identifier of the object with notifiable policy attributes.
     * @param event        the event key
     * @param listener_id  the identifier of the <code>ObjectSubscriptionListener</code>
     * @throws WTException
     */
    public static void notifyPolicyListener(ObjectIdentifier obj,
                                            String event,
                                            ObjectIdentifier listener_id)
            throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> notifyPolicyListener - IN: " + obj +
                    ", event = " + eventToString(event) + ", listener = " + listener_id);
        }
        //
        // Try to get the listener - it may already have been
        // deleted.
        //
        Persistable listener = PersistenceServerHelper.manager.restore(listener_id);
        // Unlike notifyObjectSubscription, a missing listener is an error here and nothing is
        // cleaned up.
        if (listener == null) {
            throw new WTRuntimeException("Listener has been deleted.");
        }
        //
        // Invoke event specific listener method.
        //
        if (listener instanceof ObjectSubscriptionListener) {
            ((ObjectSubscriptionListener) listener).notifyObjectEvent(obj, event);
        } else {
            throw new WTRuntimeException("Listener is not an instance of ObjectSubscriptionListener.");
        }
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   notifyPolicyListener - OUT");
        }
    }

    public static void processSend(Notification notification_object)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> StandardNotificationManager.processSend - IN: " + notification_object);
        }
        try {
            notification_object.send();
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   processSend - OUT: message sent");
            }
        } catch (WTException e) {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   processSend - OUT: message not sent: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
            // The exception is always rethrown. The stack trace is printed only when debug logging
            // is enabled.
            throw e;
        }
    }

    public static void addToDigest(NotificationSubscription subscription,
                                   ArrayList<StandardEventNotificationDelegate> event_delegates,
                                   DistributionList to, DistributionList cc, DistributionList bcc)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> addToDigest - IN");
        }

        Vector userList = new Vector();

        // The recipients from to, cc and bcc are pooled, and each user in the pool gets a digest
        // entry.
        flattenRecipients(to, userList);
        flattenRecipients(cc, userList);
        flattenRecipients(bcc, userList);

        DigestNotificationData dnd;

        Transaction tr = new Transaction();
        try {
            tr.start();

            // One data record is shared by all recipients, and each user gets a DigestNotification
            // linking them to it. These are saved together, so either all of them exist or none
            // do.
            dnd = DigestNotificationData.newDigestNotificationData();
            dnd.setEventDelegateList(event_delegates);
            dnd.setSubscription(subscription);

            PersistenceHelper.manager.save(dnd);

            DigestNotification dn;
            for (int i = 0; i < userList.size(); i++) {

                dn = DigestNotification.newDigestNotification((WTUser) userList.elementAt(i), dnd);
                PersistenceHelper.manager.save(dn);
            }

            tr.commit();
            tr = null;

        } finally {
            if (tr != null) {
                tr.rollback();
            }
        }


        // Send the digest right away for users whose pending entries reached the limit
        for (int i = 0; i < userList.size(); i++) {
            WTUser user = (WTUser) userList.elementAt(i);

            QueryResult rs;
            rs = PersistenceHelper.manager.navigate(user, "Notification", DigestNotification.class, false);
            Integer maxCount = null;
            WTOrganization org = user.getOrganization();
            OrgContainer container = null;
            if (org != null) {
                // The limit is looked up in three steps. First comes the user's organization
                // container, then the site level, then the preference definition's default. A
                // level's limit is read only if that level has a non-blank digest schedule. A
                // limit of 0 counts as unset.
                container = WTContainerHelper.service.getOrgContainer(org);

                String digestCron = (String) PreferenceHelper.service.getValue(DIGEST_SCHEDULE, "WINDCHILL", container);

                if (digestCron != null && digestCron.trim().length() != 0) {
                    maxCount = (Integer) PreferenceHelper.service.getValue(DIGEST_LIMITATION, "WINDCHILL", container);
                }
            }
            if (maxCount == null || maxCount.intValue() == 0) {

                String digestCron = (String) PreferenceHelper.service.getValue(DIGEST_SCHEDULE, "WINDCHILL");

                if (digestCron != null && digestCron.trim().length() != 0) {
                    maxCount = (Integer) PreferenceHelper.service.getValue(DIGEST_LIMITATION, "WINDCHILL");
                }
            }
            if (maxCount == null || maxCount.intValue() == 0) {
                // This final fallback parses the definition's default value as an integer. A
                // non-numeric default throws NumberFormatException.
                maxCount = Integer.valueOf(PreferenceHelper.service
                        .getPreferenceDefinition(DIGEST_LIMITATION).getDefaultValue());
            }

            // The count is taken after the transaction above has committed, so it already includes
            // the entry just saved. For example, with a limit of 10 and 9 older entries, this call
            // brings the count to 10 and sends the digest right away.
            if (rs.size() >= maxCount.intValue()) {
                processSendDigestNotification(user, null, null, "");
            }
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> addToDigest - OUT");
        }
    }

    public static void removeDigestNotificationData(java.util.Vector digestNotifications, java.util.Vector userList) throws WTException {
        try {
            for (int i = 0; i < digestNotifications.size(); i++) {
                Notification notification = (Notification) digestNotifications.elementAt(i);
                Object templateProcessor = null;
                if (notification instanceof TemplateNotification) {
                    templateProcessor =
                            ((TemplateNotification) notification).getTemplateProcessor();
                } else {
                    // Anything that is not a TemplateNotification is cast to
                    // TemplateEmailNotification. Any other Notification type ends in a
                    // ClassCastException, which is swallowed below.
                    templateProcessor =
                            ((TemplateEmailNotification) notification).getTemplateProcessor();
                }

                if (templateProcessor instanceof DigestNotificationProcessor) {
                    Vector dataObjs = (Vector) ((DigestNotificationProcessor) templateProcessor).getContextObj();

                    for (int j = 0; j < dataObjs.size(); j++) {
                        DigestNotificationData tmp_dnd =
                                (DigestNotificationData) ((ObjectReference) dataObjs.elementAt(j)).getObject();
                        // Each data object gets its own transaction. A failure rolls back only
                        // that object, and the deletions already committed for earlier ones are
                        // kept.
                        Transaction trx = new Transaction();
                        try {
                            trx.start();
                            QueryResult rt = PersistenceHelper.manager.
                                    navigate(tmp_dnd, "Recipient", DigestNotification.class, false);
                            int size = rt.size();
                            while (rt.hasMoreElements()) {
                                DigestNotification tmp_dn =
                                        (DigestNotification) rt.nextElement();
                                WTUser tmp_user = (WTUser) tmp_dn.getRecipient();
                                boolean found = false;
                                for (int k = 0; k < userList.size(); k++) {
                                    if (((WTUser) userList.elementAt(k)).equals(tmp_user)) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (found == true) {
                                    PersistenceHelper.manager.delete(tmp_dn);
                                    // The size is captured before any deletion. The data object is
                                    // deleted only when it had exactly one recipient link to begin
                                    // with. If it had several, it stays even after every listed
                                    // user's link is removed here.
                                    if (size == 1) {
                                        PersistenceHelper.manager.delete(tmp_dnd);
                                    }
                                }
                            }
                            trx.commit();
                            trx = null;
                        } finally {
                            if (trx != null) {
                                trx.rollback();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void processSendDigestNotification(ObjectReference containerRef, String scheduleName, String subject,
                                                     String message) throws WTException {
        QuerySpec qs = new QuerySpec(DigestNotification.class);
        QueryResult rs = PersistenceServerHelper.manager.query(qs);
        Vector userList = new Vector();
        while (rs.hasMoreElements()) {
            WTUser user = (WTUser) ((DigestNotification) rs.nextElement()).getRecipient();
            boolean exist = false;
            // Recipients are de-duplicated with equals, so a user with several pending entries
            // gets a single digest.
            for (int i = 0; i < userList.size(); i++) {
                if (((WTUser) userList.elementAt(i)).equals(user)) {
                    exist = true;
                    break;
                }
            }
            if (exist == false) {
                WTOrganization userOrg = user.getOrganization();
                OrgContainer userContainer = null;
                if (userOrg != null) {
                    userContainer = WTContainerHelper.service.getOrgContainer(userOrg);

                }
                OrgContainer inputContainer = null;
                if (containerRef != null) {
                    inputContainer = (OrgContainer) containerRef.getObject();
                }

                if (inputContainer != null) {
                    // With a container given, users match on container name, not on object
                    // identity. Users without an organization container are never included.
                    if (userContainer != null &&
                            userContainer.getName().compareTo(inputContainer.getName()) == 0) {
                        userList.addElement(user);
                    }
                } else {
                    PreferenceInstance instance = PreferenceHelper.service.getPreferenceInstance(DIGEST_SCHEDULE, "WINDCHILL",
                            userContainer);
                    if (instance == null) {
                        userList.addElement(user);
                    } else {
                        // With no container given, a user is included if there is no schedule
                        // preference instance in their organization container, or if that instance
                        // has instance type 2. Users with any other instance type are left to a
                        // container-specific run.
                        if (instance.getInstanceType().intValue() == 2) {
                            userList.addElement(user);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < userList.size(); i++) {
            processSendDigestNotification((WTUser) userList.elementAt(i),
                    scheduleName, subject, message);
        }

    }

    public static boolean processSendDigestNotification(WTUser user, String scheduleName, String subject,
                                                        String message) throws WTException {
        // Navigating from the user yields the DigestNotificationData entries. References to these
        // become the processor's context object, which removeDigestNotificationData later reads
        // back as a Vector of ObjectReference.
        QueryResult rs = PersistenceHelper.manager.navigate(user, "Notification", DigestNotification.class);
        Vector digestNotificationList = new Vector();
        while (rs.hasMoreElements()) {
            DigestNotificationData data = (DigestNotificationData) rs.nextElement();
            ObjectReference ref =
                    ObjectReference.newObjectReference(data);
            digestNotificationList.addElement(ref);
        }
        if (digestNotificationList.size() > 0) {
            WTDistributionList wdl = new WTDistributionList();
            wdl.addUser(user);
            TemplateEmailNotification notification =
                    new TemplateEmailNotification(wdl);

            DigestNotificationProcessor dnp = new DigestNotificationProcessor();
            dnp.setSubject(subject);
            dnp.setMessage(message);
            dnp.setContextObj(digestNotificationList);
            dnp.setFrequency(scheduleName);

            // The subject resource and inserts are set only when a subject is supplied. Otherwise
            // the notification keeps its default subject.
            if (subject != null) {
                Object[] o = {subject};
                notification.setSubjectResource("wt.notify.templateProcessor.templateProcessorResource");
                notification.setSubjectMessageKey("22");
                notification.setSubjectInserts(o);
            }

            notification.setTemplateProcessor(dnp);
            notification.setTemplate("templates/PolicyNotification/digestNotification");
            notification.setSender(SENDER_EMAIL);

            // Send failures are printed and swallowed. The method still returns true, so true
            // means a digest was built and handed off, not that it was delivered.
            try {
                NotificationHelper.manager.send(notification);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
        return false;
    }

    //
    // Implementation of the notification rules services
    //

    /**
     * Create and persist a new notification rule.
     * Equivalent to createNotificationRule(domain_ref, type_name, event_key, null, principal_refs)
     *
     * @param domain_ref     the administrative domain of the rule.
     * @param type_name      the type name of the object affected.
     * @param event_key      the event of interest.
     * @param principal_refs the members to be notified.
     * @throws WTException
     * @see #createNotificationRule(AdminDomainRef, String, String, Hashtable, Vector)
     */
    @Override
    public void createNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key, Vector principal_refs)
            throws WTException {
        // A null attribute table means the rule is qualified only by domain, type and event.
        createNotificationRule(domain_ref, type_name, event_key, null, principal_refs);
    }

    /**
     * Create and persist a new notification rule.
     *
     * @param domain_ref     the administrative domain of the rule.
     * @param type_name      the type name of the object affected.
     * @param event_key      the event of interest.
     * @param attributes     type-specific constraints to be met for notifications to be sent.
     * @param principal_refs the members to be notified.
     * @throws WTException
     */
    @Override
    public void createNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key,
                                       Hashtable attributes, Vector principal_refs)
            throws WTException {

        // A null list and an empty list are rejected with different resource messages, 19 and 18.
        if (principal_refs == null) {
            Object[] objs = {"principal_refs"};
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", adminResource.NULL_PARAMETER, objs);
        }

        if (principal_refs.size() == 0) {
            Object[] objs = {"principal_refs", ""};
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", adminResource.INVALID_PARAMETER, objs);
        }

        AttributeValueSelector selector = getRuleSelector(domain_ref, type_name, event_key, attributes);
        Transaction tr = new Transaction();
        try {
            tr.start();

            NotificationRule nr = NotificationRule.newNotificationRule(selector);

            NotificationSet notification_set =
                    NotificationSet.newNotificationSet();

            WTPrincipalReference prin_ref;
            for (Enumeration e = principal_refs.elements(); e.hasMoreElements(); ) {
                prin_ref = (WTPrincipalReference) e.nextElement();
                // If every principal is disabled, the rule is still stored with an empty
                // notification set. Only the null and empty checks above reject the input.
                if (prin_ref.isDisabled()) {
                    // Disabled accounts are not added as recipients.
                    continue;
                }
                notification_set.addRecipient(prin_ref);
            }

            nr.setNotificationSet(notification_set);
            // The stored instance returned by store is what gets logged.
            NotificationRule stored_rule = (NotificationRule) PersistenceHelper.manager.store(nr);
            // The rule and the derived notification lists are updated in the same transaction, so
            // they commit or roll back together.
            if (POLICY_LOGGER.isDebugEnabled()) {
                POLICY_LOGGER.debug("createNotificationRule: created NotificationRule " + stored_rule);
            }
            updateNotificationLists(selector);

            tr.commit();
            tr = null;
        } catch (UniquenessException e) {
            // A duplicate rule is reported with the recipients of the existing rule. If the
            // re-query finds nothing, the original UniquenessException is rethrown unchanged.
            QuerySpec qs = selector.getQuerySpec(NotificationRule.class);
            QueryResult qr = PersistenceServerHelper.manager.query(qs);
            if (qr.size() > 0) {
                NotificationRule nr = (NotificationRule) qr.nextElement();
                Object[] objs = {AdministrativeDomainHelper.manager.getDisplayDomainPath(domain_ref),
                        TypedUtility.getExternalTypeIdentifier(selector.getTypeId()),
                        new WTMessage(AdministrativeDomainHelper.EVENT_RESOURCE, selector.getEventKey(), null),
                        recipientsToString(nr.getNotificationSet().getRecipients())};
                throw new PolicyRuleAlreadyExistsException("wt.notify.notifyResource", "62", objs);
            }
            throw e;
        } finally {
            if (tr != null) tr.rollback();
        }
    }

    /**
     * Deletes any existing notification rule.
     * Equivalent to deleteNotificationRule(domain_ref, type_name, event_key, null)
     *
     * @param domain_ref the administrative domain of the rule.
     * @param type_name  the type name of the object affected.
     * @param event_key  the event of interest.
     * @throws WTException
     * @see #deleteNotificationRule(AdminDomainRef, String, String, Hashtable)
     */
    @Override
    public void deleteNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key)
            throws WTException {
        // A null attribute table selects the rule that has no extra attribute constraints.
        deleteNotificationRule(domain_ref, type_name, event_key, null);
    }

    /**
     * Deletes any existing notification rule.
     *
     * @param domain_ref the administrative domain of the rule.
     * @param type_name  the type name of the object affected.
     * @param event_key  the event of interest.
     * @param attributes additional attributes for rule qualification.
     * @throws WTException
     */
    @Override
    public void deleteNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key,
                                       Hashtable attributes)
            throws WTException {
        AttributeValueSelector selector = getRuleSelector(domain_ref, type_name, event_key, attributes);
        // The lookup happens outside the transaction. A missing rule is reported before anything
        // is deleted.
        NotificationRule nr = getNotificationRule(selector);
        if (nr == null) {
            Object[] objs = {AdministrativeDomainHelper.manager.getDisplayDomainPath(domain_ref),
                    TypedUtility.getExternalTypeIdentifier(selector.getTypeId()),
                    new WTMessage(AdministrativeDomainHelper.EVENT_RESOURCE, selector.getEventKey(), null)};
            throw new PolicyRuleDoesNotExistException("wt.notify.notifyResource", "63", objs);
        }
        if (POLICY_LOGGER.isDebugEnabled()) {
            POLICY_LOGGER.debug("deleteNotificationRule: deleting NotificationRule " + nr);
        }

        Transaction tr = new Transaction();
        try {
            tr.start();
            PersistenceHelper.manager.delete(nr);
            updateNotificationLists(selector);
            tr.commit();
            tr = null;
        } finally {
            if (tr != null) tr.rollback();
        }
    }

    /**
     * Deletes all notification rules in the specified administrative domain.
     *
     * @param domain_ref the administrative domain.
     * @throws WTException if the caller does not have
     *                     <code>DELETE</code> access to the domain.
     */
    @Override
    public void deleteNotificationRules(AdminDomainRef domain_ref) throws WTException {
        // The null check comes before the access check, because the access check needs the domain
        // reference.
        if (domain_ref == null) {
            Object[] objs = {"domain_ref"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, objs);
        }
        AccessControlHelper.manager.checkAccess(domain_ref,
                NotificationRule.class.getName(),
                AccessPermission.DELETE);

        // Only rules whose selector is owned by this domain are matched, and they are removed one
        // at a time. The domain's notification lists are deleted afterwards.
        QuerySpec qs = new QuerySpec(NotificationRule.class);
        qs.appendWhere(new SearchCondition(NotificationRule.class,
                "selector.ownerRef.key", "=",
                (ObjectIdentifier) domain_ref.getKey()),
                new int[]{0});
        QueryResult qr = PersistenceServerHelper.manager.query(qs);
        NotificationRule rule;
        while (qr.hasMoreElements()) {
            rule = (NotificationRule) qr.nextElement();
            PersistenceServerHelper.manager.remove(rule);
        }

        deleteNotificationLists(domain_ref);
    }

    /**
     * Updates a notification rule.
     * Equivalent to updateNotificationRule(domain_ref, type_name, event_key, null, new_principal_refs)
     *
     * @see #updateNotificationRule(AdminDomainRef, String, String, Hashtable, Vector)
     */
    @Override
    public void updateNotificationRule(AdminDomainRef domain_ref, String type_name, String event_key,
                                       Vector new_principal_refs)
            throws WTException {
        // A null attribute table selects the rule that has no extra attribute constraints.
        updateNotificationRule(domain_ref, type_name, event_key, null, new_principal_refs);
    }

  public void updateNotificationRule(AdminDomainRef ref, String event, String typeIdentifier, Hashtable attributes, Vector recipients) throws WTException
  {
    // A null recipient vector and an empty one are rejected with different messages, both before
    // any query.
    if ( recipients == null )
    {
      Object[] args = new Object[] { "principal_refs" };
      throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.NULL_PARAMETER, args);
    }
    if ( recipients.size() == 0 )
    {
      Object[] args = new Object[] { "principal_refs", "" };
      throw new WTInvalidParameterException(null, "wt.admin.adminResource", adminResource.INVALID_PARAMETER, args);
    }

    AttributeValueSelector selector = getRuleSelector(ref, event, typeIdentifier, attributes);
    QuerySpec qs = selector.getQuerySpec(NotificationRule.class);
    // Matching rule rows are read with a lock, so a concurrent update of the same rule waits until
    // this transaction ends.
    qs.setLock(true);

    NotificationRule rule;
    QueryResult results;

    Transaction transaction = new Transaction();
    try
    {
      transaction.start();

      results = PersistenceServerHelper.manager.query(qs);
      
      if ( results.size() == 0 )
      {
        Object[] args = {AdministrativeDomainHelper.manager.getDisplayDomainPath(ref),
                         TypedUtility.getExternalTypeIdentifier(selector.getTypeId()),
                         new WTMessage(AdministrativeDomainHelper.EVENT_RESOURCE, selector.getEventKey(), null)};
        throw new PolicyRuleDoesNotExistException("wt.notify.notifyResource", "63", args);
      }
      rule = (NotificationRule)results.nextElement();

      NotificationSet set = NotificationSet.newNotificationSet();
      Enumeration enm = recipients.elements();
      // pref.isDisabled() runs with the administrator as effective principal. The finally block
      // restores the caller's principal even when a cast or lookup throws partway through the
      // recipients.
      WTPrincipal oldEffectivePrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
      try
      {
        while ( enm.hasMoreElements() )
        {
          WTPrincipalReference pref = (WTPrincipalReference)enm.nextElement();
          //filter out disabled users from notificationSet
          if ( !pref.isDisabled() )
          {
            set.addRecipient(pref);
          }
        }
      }
      finally
      {
        SessionContext.setEffectivePrincipal(oldEffectivePrincipal);
      }

      rule.setNotificationSet(set);
      rule = (NotificationRule)PersistenceHelper.manager.modify(rule);
      // The dependent lists are refreshed before commit. If that refresh fails, the exception
      // reaches the finally block, which rolls back the modified rule as well.
      updateNotificationLists(selector);

      transaction.commit();
      // Clearing the reference marks success. The finally block rolls back only while it is still
      // set, that is, when the try was left by an exception. The same pattern is used in every
      // method below.
      transaction = null;
    }
    finally
    {
      if ( transaction != null )
      {
        transaction.rollback();
      }
    }
  }

  public NotificationList getNotificationList(Selector selector) throws WTException
  {
    if (DEBUG_LOGGER_ENABLED)
    {
      NOTIFY_LOGGER.debug("=> getNotificationList - IN: " + selector);
    }
    // Cache first. On a miss the database is queried, and if no list exists one is created. In
    // every case the result is cached under the selector, so the next call for it skips the query.
    NotificationListCache notifyCache = getNotifyCache();
    NotificationList list = (NotificationList)notifyCache.get(selector);
    if (list != null)
    {
      if (DEBUG_LOGGER_ENABLED)
      {
        NOTIFY_LOGGER.debug("<= getNotificationList - OUT - list from cache: " + list);
      }
      return list;
    }
    // look in database
    QuerySpec qs = selector.getQuerySpec(NotificationList.class);
    QueryResult results = PersistenceServerHelper.manager.query(qs);
    
    // When several lists match, the first one the query returns is used and cached.
    if (results.hasMoreElements())
    {
      list = (NotificationList)results.nextElement();
      if (results.hasMoreElements())
      {
        System.out.println("WARNING: getNotificationList found more than one NotificationList for selector " + selector);
      }
      if (DEBUG_LOGGER_ENABLED)
      {
        NOTIFY_LOGGER.debug("<= getNotificationList - OUT - list from database: " + list);
      }
    }
    else
    {
      // Create a new one
      list = createNotificationList(selector);
      if (DEBUG_LOGGER_ENABLED)
      {
        NOTIFY_LOGGER.debug("<= getNotificationList - OUT - created list: " + list);
      }
    }
    
    notifyCache.put(selector, list);
    return list;
  }

  public void updateNotificationLists(Selector selector) throws WTException
  {
    if (POLICY_LOGGER.isDebugEnabled())
    {
      POLICY_LOGGER.debug("=> updateNotificationLists - IN: " + selector);
    }
    selector = Selector.newSelector(selector);
    QuerySpec qs = new QuerySpec(NotificationList.class);
    // Lists are fetched from the selector's owner domain and every descendant domain, and are
    // locked for the rest of the transaction.
    SearchCondition sc = new SearchCondition(NotificationList.class,
                                             "selector.ownerRef.key.id",
                                             AdministrativeDomainServerHelper.manager.
                                                            getDescendentDomainIds(selector.getOwnerRef()));
    qs.appendWhere(sc,new int[] {0});
    qs.setLock(true);

    NotificationList list;
    Enumeration enm;

    Transaction transaction = new Transaction();
    try
    {
      transaction.start();

      enm = PersistenceServerHelper.manager.query(qs);
      while ( enm.hasMoreElements() )
      {
        list = (NotificationList)enm.nextElement();
        // Only lists that this selector is more general than are rebuilt. Other lists in the
        // descendant domains are left as they are.
        if (selector.isMoreGeneral(list.getSelector())) {
           if (POLICY_LOGGER.isDebugEnabled())
           {
              POLICY_LOGGER.debug("... child list = " + list);
           }
           updateNotificationList(list);
        }
      }

      transaction.commit();
      transaction = null;
    }
    finally
    {
      if ( transaction != null )
      {
        transaction.rollback();
      }
    }

    if (POLICY_LOGGER.isDebugEnabled())
    {
      POLICY_LOGGER.debug("<= updateNotificationLists - OUT");
    }
  }

  public NotificationRule addNotificationRule(Selector selector, NotificationSet set) throws WTException
  {
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("=> addNotificationRule - IN: " + selector + ", set = " + set);
    }
    if ( !selector.isGoodForRule() )
    {
        throw new NotificationException(null, "wt.notify.notifyResource", "2", null);
    }
    // The lookup runs before the transaction starts. The result only decides whether an old rule
    // must be removed first.
    NotificationRule rule = getNotificationRule(selector);
    NotificationRule savedRule=null;

    Transaction transaction = new Transaction();
    try
    {
      transaction.start();


      // The rule is replaced, not modified. The old row is removed and a fresh rule is built from
      // the selector, so the saved rule has a new identity. Removal and save share one
      // transaction, so a failed save leaves the old rule in place.
      if ( rule != null ) // replace
      {
        PersistenceServerHelper.manager.remove(rule);
      }

      rule = NotificationRule.newNotificationRule(selector);
      rule.setNotificationSet(set);
      savedRule = (NotificationRule) PersistenceHelper.manager.save(rule);

      transaction.commit();
      transaction = null;

      if (DEBUG_LOGGER_ENABLED) {
        NOTIFY_LOGGER.debug("   addNotificationRule - OUT: " + PersistenceHelper.getObjectIdentifier(savedRule));
      }
        
      return savedRule;
    }
    finally
    {
      if ( transaction != null )
      {
        transaction.rollback();
      }
    }
  }

  public NotificationRule getNotificationRule(Selector selector) throws WTException
  {
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("=> StandardNotificationManager.getNotificationRule - IN: " + selector);
    }
    QuerySpec qs = selector.getQuerySpec(NotificationRule.class);
    NotificationRule rule;
    
    Enumeration enm = PersistenceServerHelper.manager.query(qs);
    while ( enm.hasMoreElements() )
    {
      rule = (NotificationRule)enm.nextElement();
      if (DEBUG_LOGGER_ENABLED) {
        NOTIFY_LOGGER.debug("   getNotificationRule - candidate rule = " + rule.getSelector());
      }
      // Only a rule whose selector is equal to the given one is returned. Other query hits are
      // skipped, and null means no exact match.
      if (selector.equals(rule.getSelector())) {
        if (DEBUG_LOGGER_ENABLED) {
          NOTIFY_LOGGER.debug("   getNotificationRule - OUT: " + PersistenceHelper.getObjectIdentifier(rule));
        }
        return rule;
      }
    }
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   getNotificationRule - OUT: not found");
    }
    return null;
  }

  public Enumeration getNotificationRules(AdminDomainRef ref) throws WTException
  {
    QuerySpec qs = new QuerySpec(NotificationRule.class);
    SearchCondition sc;
    // Rules are gathered from the given domain and all of its ancestor domains, so rules defined
    // higher up are included.
    sc = new SearchCondition(NotificationRule.class,
                              "selector.ownerRef.key.id",
                              AdministrativeDomainServerHelper.manager.getAncestorDomainIds(ref));
    qs.appendWhere(sc,new int[] {0});
    return PersistenceHelper.manager.find(qs);
  }

  public String getMessage(WTUser recipient, String templateText, Object data) throws WTException
  {
    Locale locale = recipient.getLocale();
    // A user without a locale falls back to the locale of the current context.
    if ( locale == null )
    {
      locale = WTContext.getContext().getLocale();
    }
    StringBuffer messageBuffer = new StringBuffer();
    ByteArrayOutputStream temp = new ByteArrayOutputStream();
    HTMLTemplate messageHTMLTemplate = new HTMLTemplate(templateText);
    messageHTMLTemplate.init(locale);
    messageHTMLTemplate.process(temp, data);
    // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
    messageBuffer.append(temp.toString());
    return messageBuffer.toString();
  }

  public void send(Notification notification) throws NotificationException, WTException
  {
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("=> StandardNotificationManager.send - IN: ");
    }
    
    // Workflow social-link notifications are replaced by the facade's processed version before
    // dispatch, and only when the facade is installed.
    if( WslFacade.isInstalled() && WslFacade.isWorkflowSocialLinkNotification(notification) ) {
 	   notification = WslFacade.getInstance().processWorkflowNotification(notification);
    }    
    
    // The queued call names processSend by string with a Notification parameter. That string and
    // class array must stay in step with the method's name and signature. Without the queue,
    // processSend runs on the caller's thread.
    if (USE_QUEUE)
    {
      queueNotification("processSend", new Class[] { Notification.class }, new Object[] { notification });
    }
    else
    {
      processSend(notification);
    }
    
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   send - OUT");
    }
  }

  public void subscribeToObject(Vector unresolvedSubscribers, ObjectSubscription subscription) throws WTException
  {
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("=> subscribeToObject - IN: " + unresolvedSubscribers.size() + ", " + subscription);
    }
    
    //if there is subscription passed (ie: trying to modify an existing subscription) owner of subcription should be used, 
    //otherwise subscriber(peron carrying out the action) should be used.
    WTPrincipal subscriptionOwner =  PersistenceHelper.isPersistent(subscription) ? OwnershipHelper.getOwner(subscription) : SessionHelper.manager.getPrincipal();

    int i = 0;
    Vector existingSubscribers;

    Transaction transaction = new Transaction();
    try
    {
      transaction.start();

      // Existing subscriber keys are read inside the transaction. Each key added below is appended
      // to them, so a subscriber resolved more than once, or already subscribed, is added only
      // once.
      existingSubscribers = getExistingSubscribers(subscription);
      for (Enumeration enm = unresolvedSubscribers.elements(); enm.hasMoreElements();)
      {
        Vector v = new Vector();
        resolveSubscriber(enm.nextElement(), v);
        for (Enumeration enm2 = v.elements(); enm2.hasMoreElements();)
        {
          ObjectReference ref = (ObjectReference)enm2.nextElement();
          if (! existingSubscribers.contains(ref.getKey()))
          {
            addSubscriberToObject(ref, subscription, subscriptionOwner);
            existingSubscribers.addElement(ref.getKey());
            ++i;
          }
        }
      }

      // i counts newly added subscribers. The event is written to the target only when i > 0. For
      // example, three requested subscribers who are all already present leave i at 0, and the
      // data model is untouched.
      if (i > 0)
      {
        ObjectIdentifier targetId = (ObjectIdentifier)subscription.getTargetRef().getKey();
        //this is the point where the data model is written.  
        dataModelManager.addEventToObject(targetId, subscription.getEventKey());
      }

      transaction.commit();
      transaction = null;
    }
    finally
    {
      if ( transaction != null )
      {
        transaction.rollback();
      }
    }

    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   subscribeToObject - OUT");
    }
  }

  public void unsubscribeToObject(Vector subscribers) throws WTException
  {
    unsubscribeToObject(subscribers, true);
  }

  public void copyObjectSubscription(CompositeNotificationSubscription compositeNotificationSubscription, WTCollection targetObjects) throws WTException  {
    // The composite's subscription, recipients and event keys are reused for every target.
    // deduceWhereToPersist is passed as false.
    createObjectSubscriptions(compositeNotificationSubscription.getNotificationSubscription(), 
        compositeNotificationSubscription.getNotifySubscriptionRecipients(),
        targetObjects, 
        compositeNotificationSubscription.getConsolidatedTargets().getEventKeysAndAttributeValueMaps(),
        false);
  }

  public void copyTypeBasedContainerSubscription(CompositeNotificationSubscription compositeNotificationSubscription, WTCollection targetContainers) throws WTException  {
    throw new wt.util.WTException("The copyTypeBasedContainerSubscription method is NOT currently supported.");
    
  }

  public void copyTypeBasedFolderSubscription(CompositeNotificationSubscription compositeNotificationSubscription, WTCollection targetFolders) throws WTException  {
    throw new wt.util.WTException("The copyTypeBasedFolderSubscription method is NOT currently supported.");
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      NotifySubscriptionRecipient notifySubscriptionRecipient, WTReference targetRef,
      HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    WTArrayList targetRefList = new WTArrayList(1);
    targetRefList.add(targetRef);
    WTArrayList recipientList = new WTArrayList(1);
    recipientList.add(notifySubscriptionRecipient);
    return createObjectSubscriptions(notificationSubscription, recipientList, targetRefList, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      NotifySubscriptionRecipient notifySubscriptionRecipient, Notifiable targetObject,
      HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    ObjectReference targetRef = null;
    // A null target becomes a null reference passed on to the overload.
    if(targetObject != null)
    {
      targetRef = ObjectReference.newObjectReference((Persistable)targetObject);
    }
    return createObjectSubscription(notificationSubscription, notifySubscriptionRecipient, targetRef, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      NotifySubscriptionRecipient notifySubscriptionRecipient, Notifiable targetObject, boolean applyToTargetChildren, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean dynamicSubscription, boolean deduceWhereToPersist) throws WTException
  {
    WTArrayList notifySubscriptionRecipientList = new WTArrayList(1);
    // A null recipient or target leaves its list empty instead of holding a null entry.
    if(notifySubscriptionRecipient != null)
    {
      notifySubscriptionRecipientList.add(notifySubscriptionRecipient);
    }
    WTArrayList targetObjectList = new WTArrayList(1);
    if(targetObject != null)
    {
      targetObjectList.add(targetObject);
    }
    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipientList, targetObjectList, applyToTargetChildren,
        eventKeysAndAttributeValueMaps, dynamicSubscription, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      WTCollection notifySubscriptionRecipients, Notifiable targetObject, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    WTArrayList targetObjectList = new WTArrayList(1);
    targetObjectList.add(targetObject);
    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipients, targetObjectList, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubscriptionRecipients, WTCollection targetObjects, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipients, targetObjects, eventKeysAndAttributeValueMaps, deduceWhereToPersist, false);
  }

  // not a dynamic subscription
  public CompositeNotificationSubscription createObjectSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubscriptionRecipients, WTCollection targetObjects, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean applyToTargetChildren, boolean deduceWhereToPersist) throws WTException
  {
    // dynamicSubscription is fixed to false. The callee takes applyToTargetChildren before the
    // map, unlike this method's own parameter order.
    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipients, targetObjects, applyToTargetChildren, eventKeysAndAttributeValueMaps, false, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createObjectSubscription(NotificationSubscription notificationSubscription,
      Vector<WTPrincipal> subscribers, WTReference targetRef, String eventKey, int subscriptionType) throws WTException
  {
    // Every subscriber gets the same subscriptionType. An empty vector gives an empty recipient
    // list.
    WTArrayList notifySubscriptionRecipients = new WTArrayList(subscribers.size());
    for(int i=0;i<subscribers.size();i++)
    {
      notifySubscriptionRecipients.add(NotifySubscriptionRecipient.newNotifySubscriptionRecipient(subscribers.get(i), subscriptionType));
    }
    HashMap eventKeysAndAttributeValueMaps = new HashMap();
    // The single event key is mapped to null, so no attribute value map is supplied for it.
    eventKeysAndAttributeValueMaps.put(eventKey, null);
    WTArrayList targetObjects = new WTArrayList(1);
    targetObjects.add(targetRef);

    return createObjectSubscriptions(notificationSubscription, notifySubscriptionRecipients, targetObjects, eventKeysAndAttributeValueMaps, false );
  }

  public void createObjectSubscriptionsMulti(Collection<NotificationSubscriptionComponents> subscriptionComponentsCollection) throws WTException
  {
    Transaction transaction = null;
      transaction = new Transaction();
      try{
        transaction.start();
        // Each persisted subscription has its expiration queued inside the same transaction. A
        // null result skips that step but still commits.
        WTCollection persistedSubscriptions = 
              dataModelManager.createObjectSubscriptionsMulti( subscriptionComponentsCollection);
        if(persistedSubscriptions != null)
        {
          Iterator i = persistedSubscriptions.persistableIterator();
          while(i.hasNext())
          {
            queueSubscriptionExpiration((NotificationSubscription) i.next());
          }
        }
        transaction.commit();
        transaction = null;
      } catch (Exception ex)
      {
        System.out.println("StandardNotificationManager.createObjectSubscriptionsMulti() - caught exception: " + ex);
        ex.printStackTrace();
        throw new wt.util.WTException(ex);
      } finally {
        if (transaction != null) {
          transaction.rollback();
        } 
      }
  }

  public CompositeNotificationSubscription createTypeBasedContainerSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubcriptionRecipients, WTCollection targetContainers,
      ArrayList<String> targetTypes,
      HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps) throws WTException
  {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("=> createTypeBasedContainerSubscriptions() - IN: " 
          + notifySubcriptionRecipients.size() + ", " + notificationSubscription);
    }
  // Each required argument must be non-null and non-empty. The first failed check throws before
  // any transaction starts.
  if (notificationSubscription == null) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO SUBSCRIPTION!!");
  if ((notifySubcriptionRecipients == null) || notifySubcriptionRecipients.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO SUBSCRIBERS!");
  if ((targetContainers == null) || targetContainers.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO TARGET CONTAINERS!");
  if ((targetTypes == null) || targetTypes.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO TYPES!");
  if ((eventKeysAndAttributeValueMaps == null) || eventKeysAndAttributeValueMaps.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedContainerSubscriptions() - NO EVENT KEYS");

    CompositeNotificationSubscription compositeNotificationSubscription = null;
    Transaction transaction = null;
      transaction = new Transaction();
      try{
        transaction.start();
        compositeNotificationSubscription = 
              dataModelManager.createTypeBasedContainerSubscriptions(
              notificationSubscription, notifySubcriptionRecipients, targetContainers,
              targetTypes, eventKeysAndAttributeValueMaps);


        if(compositeNotificationSubscription != null)
        {
          // The expiration is queued before commit, so it shares the transaction's outcome.
          queueSubscriptionExpiration(compositeNotificationSubscription.getNotificationSubscription());
        }

        transaction.commit();
        transaction = null;
      } catch (Exception ex)
      {
        System.out.println("***** createTypeBasedContainerSubscriptions() - caught exception: " + ex);
        ex.printStackTrace();
        throw new wt.util.WTException(ex);
      } finally {
        if (transaction != null) {
          transaction.rollback();
        }
      }
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   createTypeBasedContainerSubscriptions() - OUT");
    }
    
    return compositeNotificationSubscription;
  }

  public CompositeNotificationSubscription createTypeBasedFolderSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubcriptionRecipients, WTReference targetFolderRef,
      String targetType, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException
  {
    // A single folder and a single type are wrapped in one-element lists for the collection
    // overload.
    WTArrayList folderList = new WTArrayList(1);
    folderList.add(targetFolderRef);
    ArrayList typeList = new ArrayList(1);
    typeList.add(targetType);
    return createTypeBasedFolderSubscriptions(notificationSubscription, notifySubcriptionRecipients,
        folderList, typeList, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createTypeBasedFolderSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubcriptionRecipients, Folder targetFolder, String targetType,
      HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps, boolean deduceWhereToPersist) throws WTException {
    ObjectReference targetRef = null;
    // A null folder is passed on as a null reference.
    if(targetFolder != null)
    {
      targetRef = ObjectReference.newObjectReference(targetFolder);
    }
    
    return createTypeBasedFolderSubscriptions(notificationSubscription,
        notifySubcriptionRecipients, targetRef, targetType, eventKeysAndAttributeValueMaps, deduceWhereToPersist);
  }

  public CompositeNotificationSubscription createTypeBasedFolderSubscriptions(NotificationSubscription notificationSubscription,
      WTCollection notifySubcriptionRecipients, WTCollection targetFolders,
      ArrayList<String> targetTypes, HashMap<String, WTStringMap> eventKeysAndAttributeValueMaps,
      boolean deduceWhereToPersist) throws WTException
  {

    if (NOTIFY_LOGGER.isDebugEnabled()) {
      NOTIFY_LOGGER.debug("=> createTypeBasedFolderSubscriptions() - IN: " 
          + notifySubcriptionRecipients.size() + ", " + notificationSubscription);
    }
    // Same checks as the container variant. All of them run before the transaction.
    if (notificationSubscription == null) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO SUBSCRIPTION!!");
    if ((notifySubcriptionRecipients == null) || notifySubcriptionRecipients.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO SUBSCRIBERS!");
    if ((targetFolders == null) || targetFolders.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO TARGET FOLDERS!");
    if ((targetTypes == null) || targetTypes.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO TYPES!");
    if ((eventKeysAndAttributeValueMaps == null) || eventKeysAndAttributeValueMaps.isEmpty()) throw new wt.util.WTException(" **** createTypeBasedFolderSubscriptions() - NO EVENT KEYS!");

    CompositeNotificationSubscription compositeNotificationSubscription = null;
    Transaction transaction = null;
      transaction = new Transaction();
      try{
        transaction.start();
        compositeNotificationSubscription = 
              dataModelManager.createTypeBasedFolderSubscriptions(
              notificationSubscription, notifySubcriptionRecipients, targetFolders,
              targetTypes, eventKeysAndAttributeValueMaps, deduceWhereToPersist);

        if(compositeNotificationSubscription != null)
        {
          queueSubscriptionExpiration(compositeNotificationSubscription.getNotificationSubscription());
        }

        transaction.commit();
        transaction = null;
      } catch (Exception ex)
      {
        System.out.println("***** createTypeBasedFolderSubscriptions() - caught exception: " + ex);
        ex.printStackTrace();
        throw new wt.util.WTException(ex);
      } finally {
        if (transaction != null) {
          transaction.rollback();
        }
      }
    if (DEBUG_LOGGER_ENABLED) {
      NOTIFY_LOGGER.debug("   createTypeBasedFolderSubscriptions() - OUT");
    }
    return compositeNotificationSubscription;
  }

	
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
	public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(Notifiable target, WTPrincipal subscriber, String eventKey) throws WTException {
		return getNotificationSubscriptions(ObjectReference.newObjectReference(subscriber), ObjectReference.newObjectReference(target), eventKey, null);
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

    public QueryResult getNotificationSubscriptionsAsObjectSubscriptions(WTCollection notifiables, Persistable context,
                                                                         String subjectKey, String valueKey)
            throws WTException {
        ObjectReference cref = null;
        if (context != null)
            cref = ObjectReference.newObjectReference(context);
        return dataModelManager.getNotificationSubscriptionsAsObjectSubscriptions(notifiables, cref,
                                                                                 NotificationSubscription.IncludeOwnerRefSubscriber.NO, false, subjectKey, valueKey);
    }

    public QueryResult getNotificationSubscriptionsAsObjectSubscriptions(ObjectReference notifiable, ObjectReference context,
                                                                         String subjectKey, String valueKey)
            throws WTException {
        WTArrayList notifiables = null;
        if (notifiable != null) {
            notifiables = new WTArrayList(1);
            notifiables.add(notifiable);
        }
        return dataModelManager.getNotificationSubscriptionsAsObjectSubscriptions(notifiables, context,
                                                                                 NotificationSubscription.IncludeOwnerRefSubscriber.NO, false, subjectKey, valueKey);
    }

    public Collection<CompositeNotificationSubscription> getSubscriptionsForTarget(Notifiable target, boolean addTargetObjectAttrs)
            throws WTException {
        ObjectReference targetOfrf = null;
        if (target != null)
            targetOfrf = ObjectReference.newObjectReference((Persistable) target);
        return getSubscriptionsForTarget(targetOfrf, addTargetObjectAttrs);
    }

    public Collection<CompositeNotificationSubscription> getSubscriptionsForTarget(ObjectReference target, boolean addTargetObjectAttrs)
            throws WTException {
        // A null target gives null, not an empty collection.
        if (target == null)
            return null;
        return dataModelManager.getSubscriptionsForTarget(target, addTargetObjectAttrs, true);
    }

    public boolean hasNotificationSubscriptions(Notifiable notifiable, String subjectKey, Persistable context,
                                                NotificationSubscription.IncludeOwnerRefSubscriber includeOwner,
                                                NotificationSubscription.IncludeSubscribersParentGroups includeGroups)
            throws WTException {
        ObjectReference objref = null;
        if (notifiable != null)
            objref = ObjectReference.newObjectReference((Persistable) notifiable);

        ObjectReference cref = null;
        if (context != null)
            cref = ObjectReference.newObjectReference(context);
        return hasNotificationSubscriptions(objref, subjectKey, cref, includeOwner, includeGroups);
    }

    public boolean hasNotificationSubscriptions(ObjectReference notifiable, String subjectKey, ObjectReference context,
                                                NotificationSubscription.IncludeOwnerRefSubscriber includeOwner,
                                                NotificationSubscription.IncludeSubscribersParentGroups includeGroups)
            throws WTException {
        return dataModelManager.hasNotificationSubscriptions(notifiable, subjectKey, context, includeOwner, includeGroups);
    }

    public void createDigestSchedule(String digestSchedule, ObjectReference adminPartOrgContRef, String queueName, String queueHelperClass)
            throws WTException {
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("StandardNotificationManager.createDigestSchedule - IN.");
        // With no digest queue the method returns without scheduling or removing anything.
        if (digestNotificationScheduleQueue == null) {
            if (DEBUG_LOGGER_ENABLED)
                NOTIFY_LOGGER.debug("    createDigestSchedule - OUT - no digest queue exists");
            return;
        }
        String itemName;
        OrgContainer contRef = null;
        if (adminPartOrgContRef != null) {
            // A reference that is present has to point to an OrgContainer, otherwise this cast
            // fails. A null reference gives a site-level item.
            contRef = (OrgContainer) adminPartOrgContRef.getObject();
        }
        // Each site or organization gets its own item name for each schedule string, for example
        // "site_2,09:15" or "org_<name>_2,09:15". This is the name that addItemUnique and the
        // validation call work with.
        if (contRef == null)
            itemName = "site_" + digestSchedule;
        else
            itemName = "org_" + contRef.getName() + "_" + digestSchedule;
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("    createDigestSchedule - itemName: " + itemName);
        // A null or blank schedule means the preference was removed. No new item is built and only
        // the item name is validated.
        if (digestSchedule == null || digestSchedule.trim().length() == 0) {
            if (DEBUG_LOGGER_ENABLED)
                NOTIFY_LOGGER.debug("    createDigestSchedule - preference removed; removing schedule item: " + itemName);
            _validateCreateDigestScheduleItem(itemName);
        } else {
            // The pattern is "<day>,<hour>:<minute>". Day is 0 to 7, the hour is 00 to 23 and the
            // minute is 00, 15, 30 or 45. Because the string matched here, the "," and ":"
            // searched for below are always present and the parsed numbers stay in those ranges.
            if (!(digestSchedule.matches("[0-7]" + "," + "(([0-1][0-9])|([2][0-3]))" + ":" + "(00|15|30|45)"))) {
                throw new WTException("Invalid format " + digestSchedule);
            }
            long millisPerMinute = 1000L * 60L;
            long millisPerHour = millisPerMinute * 60L;
            long millisPerDay = millisPerHour * 24L;
            long millisPerWeek = millisPerDay * 7L;
            // All day and time arithmetic uses the time zone of the current WTContext, not the
            // server default.
            Calendar calendar = Calendar.getInstance(WTContext.getContext().getTimeZone());
            long currentTimeInMillis = calendar.getTimeInMillis();
            int todayDay = calendar.get(Calendar.DAY_OF_WEEK);
            int todayHour = calendar.get(Calendar.HOUR_OF_DAY);
            int todayMinute = calendar.get(Calendar.MINUTE);
            int todaySecond = calendar.get(Calendar.SECOND);
            // The seconds are left out here and subtracted when the start date is built. Because
            // of this, the deltas above are computed in whole minutes.
            long todayTimeInMillis = todayHour * millisPerHour + todayMinute * millisPerMinute;
            int day;
            int hour;
            int minute;
            // schedule format is "<day>,<hour>:<minute>", day 0 meaning every day
            int head = 0;
            int tail = digestSchedule.indexOf(",");
            day = Integer.parseInt(digestSchedule.substring(head, tail).trim());
            head = tail + 1;
            tail = digestSchedule.indexOf(":");
            hour = Integer.parseInt(digestSchedule.substring(head, tail).trim());
            head = tail + 1;
            tail = digestSchedule.length();
            minute = Integer.parseInt(digestSchedule.substring(head, tail).trim());
            long timeDeltaInMillis;
            long scheduledTimeInMillis = hour * millisPerHour + minute * millisPerMinute;
            // Day 0 means every day. Days 1 to 7 are compared with Calendar.DAY_OF_WEEK, which
            // runs from Sunday = 1 to Saturday = 7, so the same numbering applies to the weekday.
            if (day == 0) {
                if (scheduledTimeInMillis > todayTimeInMillis) {
                    timeDeltaInMillis = scheduledTimeInMillis - todayTimeInMillis;
                } else {
                    // If the scheduled time of day has passed or equals the current minute, the
                    // run goes to tomorrow. For example, "0,08:00" at 10:20 gives 24h + (8:00 -
                    // 10:20) = 21h40m.
                    timeDeltaInMillis = millisPerDay + (scheduledTimeInMillis - todayTimeInMillis);
                }
            } else {
                if (day > todayDay) {
                    timeDeltaInMillis = (day - todayDay) * millisPerDay + (scheduledTimeInMillis - todayTimeInMillis);
                } else if (day < todayDay) {
                    // This wraps into next week. For example, on Wednesday (4) at 10:20, "2,09:15"
                    // gives (2 + 7 - 4) = 5 days + (9:15 - 10:20) = 5 days - 65 min, which lands
                    // on Monday at 09:15.
                    timeDeltaInMillis = (day + 7 - todayDay) * millisPerDay + (scheduledTimeInMillis - todayTimeInMillis);
                } else {
                    if (scheduledTimeInMillis > todayTimeInMillis) {
                        timeDeltaInMillis = scheduledTimeInMillis - todayTimeInMillis;
                    } else {
                        // On the scheduled weekday at or after the scheduled minute, the run goes
                        // a full week ahead. The comparison is strict, so an exact minute match
                        // also waits 7 days.
                        timeDeltaInMillis = millisPerWeek + (scheduledTimeInMillis - todayTimeInMillis);
                    }
                }
            }
            // Subtracting the current seconds moves the start back to the scheduled minute. For
            // example, at 10:20:30 a delta of 21h40m would land at 08:00:30, and taking away 30 s
            // gives 08:00:00.
            Timestamp startDate = new Timestamp(currentTimeInMillis + (timeDeltaInMillis - todaySecond * 1000));
            if (DEBUG_LOGGER_ENABLED)
                NOTIFY_LOGGER.debug("    createDigestSchedule - startDate: " + startDate);

            if (_validateCreateDigestScheduleItem(itemName)) {
                ScheduleItem scheduleitem;
                // The sequence numbers 0 to 3 fix the order of the arguments passed to
                // processSendDigestNotification: the container reference, the schedule string, the
                // queue name and the helper class name.
                ScheduleMethodArg args[] = new ScheduleMethodArg[4];
                try {
                    PrimitiveArg primArg = PrimitiveArg.newPrimitiveArg();
                    MethodArgument methodArg = new MethodArgument(ObjectReference.class, adminPartOrgContRef);
                    primArg.setArgVal(methodArg);
                    primArg.setSequenceNumber(0);
                    args[0] = primArg;
                    primArg = PrimitiveArg.newPrimitiveArg();
                    methodArg = new MethodArgument(String.class, digestSchedule);
                    primArg.setArgVal(methodArg);
                    primArg.setSequenceNumber(1);
                    args[1] = primArg;
                    primArg = PrimitiveArg.newPrimitiveArg();
                    methodArg = new MethodArgument(String.class, queueName);
                    primArg.setArgVal(methodArg);
                    primArg.setSequenceNumber(2);
                    args[2] = primArg;
                    primArg = PrimitiveArg.newPrimitiveArg();
                    methodArg = new MethodArgument(String.class, queueHelperClass);
                    primArg.setArgVal(methodArg);
                    primArg.setSequenceNumber(3);
                    args[3] = primArg;
                } catch (Exception e) {
                    throw new WTException(e);
                }

                // The scheduling calls run with the administrator as the effective principal. The
                // previous principal is kept so that the finally block below restores it, even
                // when adding the item fails.
                wt.org.WTPrincipal currentUser = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
                try {
                    scheduleitem = ScheduleItem.newScheduleItem();
                    scheduleitem.setQueueName("DigestNotificationQueue");
                    scheduleitem.setMethod(CLASSNAME, "processSendDigestNotification");
                    scheduleitem.setItemName(itemName);
                    scheduleitem.setMeasurementUnit(3);
                    if (day == 0) {
                        // The periodicity is 1 for daily items and 7 for weekly items, in the
                        // measurement unit set above.
                        scheduleitem.setPeriodicity(1L);
                        scheduleitem.setItemDescription("Daily Digest Notification Schedule Item");
                    } else {
                        scheduleitem.setPeriodicity(7L);
                        scheduleitem.setItemDescription("Weekly Digest Notification Schedule Item");
                    }
                    scheduleitem.setStartDate(startDate);
                    scheduleitem.setImmediateMode(true);
                    scheduleitem.setToBeRun(-1L);
                    // This principal reference is read while the administrator is the effective
                    // principal.
                    scheduleitem.setPrincipalRef(SessionHelper.manager.getPrincipalReference());

                    StandardSchedulingService.addItemUnique(scheduleitem, args, null);
                    if (DEBUG_LOGGER_ENABLED)
                        NOTIFY_LOGGER.debug("    createDigestSchedule - new schedule item added");
                } catch (Exception exp) {
                    throw new WTException(exp);
                } finally {
                    SessionContext.setEffectivePrincipal(currentUser);
                }
            } // end if (_validateCreateDigestScheduleItem(itemName))
        } // end else (digestSchedule != null && digestSchedule.trim().length() != 0)
        if (DEBUG_LOGGER_ENABLED)
            NOTIFY_LOGGER.debug("StandardNotificationManager.createDigestSchedule - OUT.");
    }

    public CompositeNotificationSubscription getNotificationSubscription(ObjectIdentifier oid)
            throws WTException {
        // A null OID gives null without any lookup or access check.
        if (oid == null)
            return null;
        return getNotificationSubscription(oid, (NotificationSubscription.CheckAccess) null);
    }

    public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(Notifiable notifiable,
                                                                                      Persistable context, String subjectKey)
            throws WTException {
        ObjectReference objectRef = null, context_ref = null;
        if (notifiable != null)
            objectRef = ObjectReference.newObjectReference((Persistable) notifiable);
        if (context != null)
            context_ref = ObjectReference.newObjectReference(context);
        return getNotificationSubscriptions(objectRef, context_ref, subjectKey);
    }

    public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(ObjectReference notifiable,
                                                                                      ObjectReference context, String subjectKey)
            throws WTException {
        return getNotificationSubscriptions(notifiable, context, subjectKey, (String) null);
    }

    public Collection<CompositeNotificationSubscription> getSubscriptionsForTarget(Notifiable target)
            throws WTException {
        ObjectReference targetOfrf = null;
        if (target != null)
            targetOfrf = ObjectReference.newObjectReference((Persistable) target);
        return getSubscriptionsForTarget(targetOfrf);
    }

    public Collection<CompositeNotificationSubscription> getSubscriptionsForTarget(ObjectReference target)
            throws WTException {
        // A null target gives null. Otherwise the target metadata is always requested.
        if (target == null)
            return null;
        return getSubscriptionsForTarget(target, true);
    }

    public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(Notifiable notifiable,
                                                                                      String subjectKey, Persistable context, SubscriberRole subscriberRole,
                                                                                      IncludeOwnerRefSubscriber includeOwner, IncludeSubscribersParentGroups includeGroups,
                                                                                      SubscriberType subscriberType, DeliveryMethod deliveryMethod, String targetTypeKey,
                                                                                      AddTargetMetaData addTargetAttrs) throws WTException {
        return getNotificationSubscriptions(notifiable, subjectKey, context, subscriberRole,
                                            includeOwner, includeGroups,
                                            subscriberType, deliveryMethod, targetTypeKey,
                                            addTargetAttrs, (NotificationSubscription.CheckAccess) null);
    }

    public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(ObjectReference notifiable,
                                                                                      String subjectKey, ObjectReference context, SubscriberRole subscriberRole,
                                                                                      IncludeOwnerRefSubscriber includeOwner, IncludeSubscribersParentGroups includeGroups,
                                                                                      SubscriberType subscriberType, DeliveryMethod deliveryMethod, String targetTypeKey,
                                                                                      AddTargetMetaData addTargetAttrs)
            throws WTException {
        return getNotificationSubscriptions(notifiable, subjectKey, context, subscriberRole,
                                            includeOwner, includeGroups,
                                            subscriberType, deliveryMethod, targetTypeKey,
                                            addTargetAttrs, (NotificationSubscription.CheckAccess) null);
    }

    public Collection<CompositeNotificationSubscription> getNotificationSubscriptions(String subjectKey)
            throws WTException {
        return getNotificationSubscriptions(subjectKey, (NotificationSubscription.CheckAccess) null);
    }

    public void reassignOwnerSubscriptions(WTCollection context, WTPrincipal currentUser, WTPrincipal newUser)
            throws WTException {
        if (DEBUG_LOGGER_ENABLED) NOTIFY_LOGGER.debug("=> reassignOwnerSubscriptions - IN for objects:" +
                                                      context + " and currentUser: " + currentUser);
        // This finds the subscriptions on the given objects in which currentUser holds the "OWNER"
        // role, then hands them to newUser.
        Collection<CompositeNotificationSubscription> subscriptions = getNotificationSubscriptions(context, currentUser,
                                                                                                   null, "OWNER");

        replaceSubscriber(subscriptions, currentUser, newUser);
        if (DEBUG_LOGGER_ENABLED) NOTIFY_LOGGER.debug("=> reassignOwnerSubscriptions - Out for newUser: " + newUser);
    }

    public void changeNotificationSubscriptionOwner(Collection<CompositeNotificationSubscription> subscriptions,
                                                    WTPrincipal oldPrincipal)
            throws WTException {

        // Null or empty subscriptions, or a null old principal, make this a no-op.
        if (subscriptions == null || subscriptions.isEmpty()) return;
        else {
            if (oldPrincipal == null) return;
            else dataModelManager.changeNotificationSubscriptionOwner(subscriptions, oldPrincipal);
        }
    }

    public String getEventResource(String key) {
        return (EventAndCategoryConfiguration.getInstance().getEventResource(key));
    }

    public String getLocalizedEventResourceKey(String key, Locale locale) {
        return (EventAndCategoryConfiguration.getInstance().getLocalizedEventResourceKey(key, locale));
    }

    public String getLocalizedEvent(String key, Locale locale) {
        return (EventAndCategoryConfiguration.getInstance().getLocalizedEvent(key, locale));
    }

    /**
     * Collects the notification sets of the <code>NotificationRule</code>s referenced by the
     * given keys whose selectors accept the given notifiable object.
     *
     * @param contextKeys   Set of reference strings, each identifying a <code>NotificationRule</code>.
     * @param notifiableOID Identifier of the <code>Notifiable</code> object that is the event target.
     * @return Enumeration of the matching <code>NotificationSet</code>s.
     * @throws WTException
     */
    public Enumeration getNotificationSets(WTStringSet contextKeys, ObjectIdentifier notifiableOID)
            throws WTException {
        if (DEBUG_LOGGER_ENABLED) NOTIFY_LOGGER.debug("=> getNotificationSets - IN: " + notifiableOID);
        EnumeratorVector nsETour = new EnumeratorVector();
        // restore the 'Notifiable' object checked by the AttributeValueSelectors
        Notifiable notifiable = (Notifiable) PersistenceServerHelper.manager.restore(notifiableOID);
        Enumeration ctkE = contextKeys.elements();
        // Each key correlates to a reference to a NotificationRule
        ReferenceFactory rfm = new ReferenceFactory();
        while (ctkE.hasMoreElements()) {
            String contextKey = (String) ctkE.nextElement();
            // restore rule corresponding to the 'contextKey'(ReferenceId)
            NotificationRule notRule = (NotificationRule) rfm.getReference(contextKey).getObject();
            AttributeValueSelector avs = notRule.getSelector();
            // call defined selector criteria if needed(i.e. LifecycleStateSelector)
            if (notifiable == null || avs.checkAttributeValues(notifiable)) {
                NotificationSet ns = notRule.getNotificationSet();
                if (ns != null) nsETour.addElement(ns);
            }
        } // end while -- Iterate through ns rules
        if (DEBUG_LOGGER_ENABLED) NOTIFY_LOGGER.debug("   getNotificationSets - OUT");
        return nsETour;
    }

    public boolean hasAccessForSubscriptionObject(WTPrincipal principal, NotificationSubscription subscription,
                                                  SubscriptionPermission accessPermission)
            throws WTException {
        boolean hasAccess = false;
        // Any null argument gives false. Permissions that are not listed in the switch also leave
        // the result false.
        if (principal == null || subscription == null || accessPermission == null) {
            return hasAccess;
        }
        switch (accessPermission) {
            case CREATE:
            case EDIT:
            case DELETE:
                hasAccess = AccessControlHelper.manager.hasAccess(principal, subscription, NotificationSubscription.getAccessPermission(accessPermission));
                break;
            case READ:
                hasAccess = AccessControlHelper.manager.hasAccess(principal, subscription, NotificationSubscription.getAccessPermission(accessPermission));
                // READ access is granted either through the access control check or, if that
                // fails, by being a subscriber of the subscription.
                if (!hasAccess) {
                    hasAccess = dataModelManager.isSubscriber(WTPrincipalReference.newWTPrincipalReference(principal),
                                                              ObjectReference.newObjectReference(subscription));
                }
                break;
            case UNSUBSCRIBE:
                // A subscriber always gets a READ and UNSUBSCRIBE permission on a given subscription.
                hasAccess = dataModelManager.isSubscriber(WTPrincipalReference.newWTPrincipalReference(principal),
                                                          ObjectReference.newObjectReference(subscription));
                break;
        }
        return hasAccess;
    }

    public boolean hasAccessForNotificationSubscriptions(WTPrincipal principal, SubscriptionPermission accessPermission)
            throws WTException {
        boolean hasAccess = false;
        if (principal == null || accessPermission == null) {
            return hasAccess;
        }

        AdminDomainRef adminDomainRef = AdministrativeDomainHelper.getGlobalDomainRef(AdministrativeDomainHelper.SYSTEM_DOMAIN);
        String typeString = TypedUtility.getPersistedType(NotificationSubscription.class.getName());
        // This is a type-level check against the system domain with no lifecycle state.
        // UNSUBSCRIBE is not handled, so it always returns false here.
        switch (accessPermission) {
            case CREATE:
            case EDIT:
            case DELETE:
            case READ:
                hasAccess = AccessControlHelper.manager.hasAccess(principal, typeString, adminDomainRef, (State) null,
                                          NotificationSubscription.getAccessPermission(accessPermission));
                break;
        }
        return hasAccess;
    }

    /******************************************************************************************
     * Entry point method for Object Contextual Notifications: notifications issued for
     * objects in relation to a given context type.
     *
     * @param objectDelegates An array of StandardEventNotificationDelegate object(s) whose
     *                        Notifiable objects represent the objects for which the notifications
     *                        are to be issued.
     * @param events          An array of Strings indicating the Event(s) for which the notification
     *                        has been issued.
     * @param contextType     A String value that indicates the current context of the objects
     *                        for which the notifications are being issued.
     * @see StandardEventNotificationDelegate
     *****************************************************************************************/
    public void processContextNotifications(StandardEventNotificationDelegate[] objectDelegates, String[] events,
                                            String contextType)
            throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> processContextNotifications (IN):" +
                                "\n      contextType: " + contextType +
                                "\n      eventKeys: " + events +
                                "\n      objectDelegates: " + objectDelegates);
        }

        // Nothing is sent when there are no events or no delegates.
        if (events == null || events.length == 0 ||
            objectDelegates == null || objectDelegates.length == 0) return;

        // retrieve the object contextual subscriptions located in the given object context
        Collection contextSubsAndDelegates = genContextSubscriptionEventsAndDelegates(objectDelegates, events, contextType);
        if (contextSubsAndDelegates == null || contextSubsAndDelegates.isEmpty()) return;

        // The map is keyed by subscription OID. A subscription returned for more than one
        // events-and-delegates entry therefore builds up its delegates in a single entry.
        HashMap subscriptionDelegatesAndSubscribers = new HashMap();

        for (Iterator iterator = contextSubsAndDelegates.iterator(); iterator.hasNext(); ) {
            ContextSubscriptionEventsAndDelegates eventsAndDelegatesCompanion = (ContextSubscriptionEventsAndDelegates) iterator.next();

            if (eventsAndDelegatesCompanion.subscribedToEvents == null ||
                eventsAndDelegatesCompanion.subscribedToEvents.isEmpty()) continue;

            // Grabs matched Persistable delegate targets and sorts them by Notifiable type
            WTStringSet types = new WTStringSet("ALL_TYPES");
            Collection typesToDelegates = sortDelegatesByType(eventsAndDelegatesCompanion.targetObjectDelegates, types, true);

            Collection subscriptions = getContextSubscriptions(eventsAndDelegatesCompanion, types);
            if (subscriptions == null || subscriptions.isEmpty()) continue;

            for (Iterator iterator2 = subscriptions.iterator(); iterator2.hasNext(); ) {
                CompositeNotificationSubscription contextSubscription = (CompositeNotificationSubscription) iterator2.next();

                WTCollection subTargets = contextSubscription.getNotifySubscriptionTargets();
                // A subscription without targets is skipped before it gets a map entry.
                if (subTargets == null || subTargets.isEmpty()) continue;

                // map key is the subscription OID
                ObjectIdentifier objectIdentifier = contextSubscription.getNotificationSubscriptionOID();

                SubscriptionDelegatesAndSubscribers subscriptionDelegatesAndSubscribersCompanion =
                        (SubscriptionDelegatesAndSubscribers) subscriptionDelegatesAndSubscribers.get(objectIdentifier);
                // The entry is created before any delegate matches. Because of this, a
                // subscription can reach the distribution step with no delegates.
                if (subscriptionDelegatesAndSubscribersCompanion == null) {
                    subscriptionDelegatesAndSubscribersCompanion = new SubscriptionDelegatesAndSubscribers();
                    subscriptionDelegatesAndSubscribersCompanion.compositeSub = contextSubscription;
                    subscriptionDelegatesAndSubscribers.put(objectIdentifier, subscriptionDelegatesAndSubscribersCompanion);
                }

                // iterate the NotifySubscriptionTargets
                for (Iterator subTargetIter = subTargets.persistableIterator(); subTargetIter.hasNext(); ) {
                    NotifySubscriptionTarget target = (NotifySubscriptionTarget) subTargetIter.next();
                    String targetType = target.getTargetType();

                    // This list is rebuilt for each target, so it only holds delegates whose type
                    // that particular target accepts.
                    ArrayList validDelegates = new ArrayList();
                    for (Iterator iterator3 = typesToDelegates.iterator(); iterator3.hasNext(); ) {
                        TypesToDelegatesMap typesToDelegatesMap = (TypesToDelegatesMap) iterator3.next();
                        if (typesToDelegatesMap.containsType(targetType)) {
                            validDelegates.addAll(typesToDelegatesMap.getDelegateList());
                        }
                    }

                    for (Iterator iterator3 = validDelegates.iterator(); iterator3.hasNext(); ) {
                        StandardEventNotificationDelegate delegate = (StandardEventNotificationDelegate) iterator3.next();
                        // keep only delegates whose attribute values match the target
                        if (target.attributeValuesMatch(delegate)) {
                            subscriptionDelegatesAndSubscribersCompanion.subscriptionTargetObjectDelegates.add(delegate);
                        }
                    }
                }
            }
        }

        // Create distribution lists
        HashMap distributionLists = genSubscriptionsDistributionLists(subscriptionDelegatesAndSubscribers);
        // Delivery happens only when at least one distribution list was produced.
        if (!distributionLists.isEmpty()) {
            deliverSubscriptionNotifications(distributionLists.values());
        }

        if (DEBUG_LOGGER_ENABLED) NOTIFY_LOGGER.debug("   processContextNotifications - OUT");
    }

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
    }

 // processSubscriptionListenerNotifications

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
                            for (int refIndex = 0; refIndex < recipientRefs.size(); refIndex++) {
                                debugMsg.append("      Recipient Ref: " + recipientRefs.get(refIndex) + "\n");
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
                                                  adminResource.NULL_PARAMETER,
                                                  messageArgs);
        }
        if (type_id == null) {
            Object[] messageArgs = {"type_id"};
            throw new WTInvalidParameterException(null, "wt.admin.adminResource",
                                                  adminResource.NULL_PARAMETER, messageArgs);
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
                                                  adminResource.INVALID_PARAMETER, messageArgs);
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

    /**
     * Creates and persists the notification list for a selector, or returns the one that already
     * exists. Throws a NotificationException when the selector cannot back a list.
     */
    private NotificationList createNotificationList(Selector selector) throws WTException {
    	if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> createNotificationList - IN: " + selector);
        }

        if (!selector.isGoodForList()) {
            throw new NotificationException(null, "wt.notify.notifyResource", "1", null);
        }

        NotificationList list = null;

        try {
            list = NotificationList.newNotificationList(selector);
            constructRuleSet(list, selector);
            PersistenceServerHelper.manager.insert(list);
        } catch (UniquenessException e) {
            QuerySpec qs = selector.getQuerySpec(NotificationList.class);
            QueryResult qr = PersistenceServerHelper.manager.query(qs);

            if (qr.size() == 1) {
                list = (NotificationList) qr.nextElement();
            } else {
                throw e;
            }
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("<= createNotificationList - OUT: " + list);
        }

        return list;
    }

    
    /**
     * Removes every notification list whose selector is owned by the given domain. When nothing
     * matches, nothing is removed.
     */
    private void deleteNotificationLists(AdminDomainRef domain_ref) throws WTException {
        QuerySpec qs = new QuerySpec(NotificationList.class);
		qs.appendWhere(new SearchCondition(NotificationList.class, "selector.ownerRef.key", "=", (ObjectIdentifier)domain_ref.getKey()), new int[]{ 0 });
		QueryResult qr = PersistenceServerHelper.manager.query(qs);
		
		while( qr.hasMoreElements() ) {
			NotificationList notificationList = (NotificationList)qr.nextElement();
            PersistenceServerHelper.manager.remove(notificationList);
        }
    }

    private void updateNotificationList(NotificationList list) throws WTException {
    	if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> updateNotificationList - IN: " + list);
        }

        // Rules are cleared first so that constructRuleSet rebuilds the set rather than adding to
        // the old rules.
        list.resetRules();
        constructRuleSet(list, list.getSelector());
        PersistenceServerHelper.manager.update(list);
        // The cache is refreshed only after the update succeeds, so it never holds a list that
        // failed to persist.
        getNotifyCache().put(list.getSelector(), list);

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("<= updateNotificationList - OUT: " + list);
        }
    }

    /**
		Transfers all qualified subscriptions from the source object to the
		destination (target) object. It also sets the destination to contain
		all event keys from the source.
	**/
    public static void moveQualifiedSubscriptions(ObjectIdentifier target_oid, ObjectIdentifier source_oid) throws WTException {
    	// The behaviour depends on WFSYNCHROBOT_SUBS_REVISE_ACTION, which is trimmed and compared
    	// without regard to case. "none" moves every subscription not held by a WfSynchRobot.
    	// "moveNewVersion" also moves robot subscriptions on NEW_VERSION events. Any other value
    	// moves all subscriptions.
    	if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> moveQualifiedSubscriptions - IN: target = " + target_oid + ", source = " + source_oid);
        }

        Notifiable source_obj = (Notifiable) PersistenceServerHelper.manager.restore(source_oid);
        // A source with no event set ends the call early, before the target is restored or a
        // transaction is opened.
        if (source_obj.getEventSet() == null) {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   moveQualifiedSubscriptions - OUT: no event to copy");
            }

            return;
        }
        Notifiable target_obj = (Notifiable) PersistenceServerHelper.manager.restore(target_oid);

        // trs is set to null only after commit, so the finally block rolls back whenever commit
        // was not reached.
        Transaction trs = new Transaction();
        try {
            trs.start();
            Enumeration results = null;
            if (WFSYNCHROBOT_SUBS_REVISE_ACTION.trim().equalsIgnoreCase("none") == true) {
                QuerySpec qs = new QuerySpec(ObjectSubscription.class);
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "targetRef.key", "=", source_oid));
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "subscriberRef.key.classname", "<>", wt.workflow.robots.WfSynchRobot.class.getName()));
                results = PersistenceHelper.manager.find(qs);
                //transfer i.e. anything but workflow auto subscriptions
            } else if (WFSYNCHROBOT_SUBS_REVISE_ACTION.trim().equalsIgnoreCase("moveNewVersion") == true) {
                QuerySpec qs = new QuerySpec(ObjectSubscription.class);
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "targetRef.key", "=", source_oid));
                qs.appendAnd();
                qs.appendOpenParen();
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "eventKey", "=", "*/wt.vc.VersionControlServiceEvent/NEW_VERSION"));
                qs.appendOr();
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "subscriberRef.key.classname", "<>", wt.workflow.robots.WfSynchRobot.class.getName()));
                qs.appendCloseParen();
                results = PersistenceHelper.manager.find(qs);
                //transfer i.e. anything but workflow auto subscriptions, except those on new version events
            } else {
                results = getSubscriptions(source_oid, null);
                //transfer all
            }

            while (results.hasMoreElements()) {
                ObjectSubscription subs = (ObjectSubscription) results.nextElement();
                subs.setTarget(target_obj);
                PersistenceServerHelper.manager.update(subs);
            }

            WTStringSet target_event_set = target_obj.getEventSet();
            // The target is updated only when its event set is missing or lacks some of the
            // source's keys. This avoids a lock and a write when nothing would change.
            if (target_event_set == null || target_event_set.includes(source_obj.getEventSet()) == false) {
                // The target is locked and then restored again so the union is applied to the
                // current stored row, not to the copy restored before the transaction.
                PersistenceServerHelper.manager.lock((Persistable) target_obj, true);
                Notifiable update_target = (Notifiable) PersistenceServerHelper.manager.restore((Persistable) target_obj);
                if (update_target.getEventSet() == null) {
                    update_target.setEventSet(new WTStringSet(source_obj.getEventSet().toString()));
                } else {
                    update_target.getEventSet().union(source_obj.getEventSet());
                }
                PersistenceServerHelper.manager.update((Persistable) update_target);
                if (DEBUG_LOGGER_ENABLED) {
                    NOTIFY_LOGGER.debug("   moveQualifiedSubscriptions - target event set updated");
                }
            }

            trs.commit();
            trs = null;
        } finally {
            if (trs != null) {
                trs.rollback();
            }
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   moveQualifiedSubscriptions - OUT");
        }

        return;
    }

    
    /**
     * True only for a Versioned object whose predecessor exists and has a different version
     * identifier. A.3 following A.2 is a new iteration and gives false; B.1 following A.3 gives
     * true.
     */
    private static boolean isNewVersion(Object obj) throws WTException {
        if (obj instanceof Versioned == false) {
            return false;
        }
        Versioned new_versioned = (Versioned) obj;
        IterationInfo iteration_info = new_versioned.getIterationInfo();
        if (new_versioned.getIterationInfo() == null) {
            return false;
        }

        ObjectReference predecessorRef = iteration_info.getPredecessor();
        if (predecessorRef == null) {
            return false;
        }
        // Access checks are turned off so the predecessor can be read whatever the session's
        // rights are. The previous setting is restored in the finally block.
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {

            Versioned predecessor = (Versioned) predecessorRef.getObject();
            if (predecessor == null) {
                return false;
            }
            String base_vid = VersionControlHelper.getVersionIdentifier(new_versioned).getValue();
            String prev_vid = VersionControlHelper.getVersionIdentifier(predecessor).getValue();
            return (base_vid.equals(prev_vid) == false);

        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    
    /**
		Transfers all qualified subscriptions from the prior version of an object
		to the latest version of the object.
	**/
    public static void moveNewVersionSubscription(ObjectIdentifier target_oid, ObjectIdentifier old_oid) throws WTException {
    	// Here the action values mean something else. "moveAll" moves NEW_VERSION subscriptions
    	// and all WfSynchRobot subscriptions. "none" moves only NEW_VERSION subscriptions not held
    	// by a robot. Any other value moves every NEW_VERSION subscription. Unlike
    	// moveQualifiedSubscriptions, the target's event set is left unchanged.
    	if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> moveNewVersionSubscription - IN: target_id = " + target_oid + ", predecessor id = " + old_oid);
        }

        Notifiable predecessor = (Notifiable) PersistenceServerHelper.manager.restore(old_oid);
        if (predecessor.getEventSet() == null) {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   moveNewVersionSubscription - OUT: no event to copy");
            }

            return;
        }
        Notifiable target = (Notifiable) PersistenceServerHelper.manager.restore(target_oid);

        // Same commit-then-null pattern: any exception before commit leads to a rollback.
        Transaction trs = new Transaction();
        try {
            trs.start();
            Enumeration results = null;
            if (WFSYNCHROBOT_SUBS_REVISE_ACTION.trim().equalsIgnoreCase("moveAll") == true) {
                QuerySpec qs = new QuerySpec(ObjectSubscription.class);
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "targetRef.key", "=", old_oid));
                qs.appendAnd();
                qs.appendOpenParen();
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "eventKey", "=", "*/wt.vc.VersionControlServiceEvent/NEW_VERSION"));
                qs.appendOr();
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "subscriberRef.key.classname", "=", wt.workflow.robots.WfSynchRobot.class.getName()));
                qs.appendCloseParen();
                results = PersistenceHelper.manager.find(qs);
                //transfer i.e. all workflow auto subscriptions
            } else if (WFSYNCHROBOT_SUBS_REVISE_ACTION.trim().equalsIgnoreCase("none") == true) {
                QuerySpec qs = new QuerySpec(ObjectSubscription.class);
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "targetRef.key", "=", old_oid));
                qs.appendAnd();
                qs.appendOpenParen();
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "eventKey", "=", "*/wt.vc.VersionControlServiceEvent/NEW_VERSION"));
                qs.appendAnd();
                qs.appendWhere(new SearchCondition(ObjectSubscription.class, "subscriberRef.key.classname", "<>", wt.workflow.robots.WfSynchRobot.class.getName()));
                qs.appendCloseParen();
                results = PersistenceHelper.manager.find(qs);
            } else {
                results = getSubscriptions(old_oid, "*/wt.vc.VersionControlServiceEvent/NEW_VERSION");
                //transfer all subscription on new_version events
            }

            while (results.hasMoreElements()) {
                ObjectSubscription subs = (ObjectSubscription) results.nextElement();
                subs.setTarget(target);
                PersistenceServerHelper.manager.update(subs, false);
            }

            trs.commit();
            trs = null;
        } finally {
            if (trs != null) {
                trs.rollback();
            }
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   moveNewVersionSubscription - OUT");
        }

        return;
    }

    
    /**
     * Flattens a subscriber into principal or object references appended to subscribers.
     * Duplicates are not removed, so a user reached through several groups or teams is added once
     * per path. An unsupported type throws a NotificationException naming its class.
     */
    protected static void resolveSubscriber(Object subscriber, Vector subscribers) throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> resolveSubscriber - IN: " + subscriber.getClass().getName() + ", subscribers = " + subscribers);
        }

        if (subscriber instanceof wt.org.WTUser) {
            subscribers.addElement(WTPrincipalReference.newWTPrincipalReference((wt.org.WTUser) subscriber));
        } else if (subscriber instanceof wt.org.WTGroup) {
            Enumeration members = ((wt.org.WTGroup) subscriber).members();
            while (members.hasMoreElements()) {
                subscribers.addElement(WTPrincipalReference.newWTPrincipalReference((wt.org.WTUser) members.nextElement()));
            }
        } else if (subscriber instanceof wt.team.Team) {
            // Team members may themselves be groups, teams or references, so each member is
            // resolved recursively.
            Enumeration users = ((wt.team.Team) subscriber).getMembers().elements();

            while (users.hasMoreElements()) {
                resolveSubscriber(users.nextElement(), subscribers);
            }
        } else if (subscriber instanceof wt.team.TeamTemplate) {
            Enumeration users = ((wt.team.TeamTemplate) subscriber).getMembers().elements();

            while (users.hasMoreElements()) {
                resolveSubscriber(users.nextElement(), subscribers);
            }
        } else if (subscriber instanceof wt.team.TeamDistributionList) {
            Enumeration users = ((wt.team.Team) subscriber).getMembers().elements();

            while (users.hasMoreElements()) {
                resolveSubscriber(users.nextElement(), subscribers);
            }
        } else if (subscriber instanceof wt.fc.WTReference) {
            // References are resolved to their object and then handled by the same rules.
            resolveSubscriber(((wt.fc.WTReference) subscriber).getObject(), subscribers);
        } else if (subscriber instanceof ObjectSubscriptionListener) {
            subscribers.addElement(ObjectReference.newObjectReference((wt.fc.Persistable) subscriber));
        } else {
            Object[] args = { subscriber.getClass().getName() };
            throw new NotificationException(null, "wt.notify.notifyResource", "22", args);
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   resolveSubscriber - OUT: " + subscribers);
        }
    }

    /**
     * Builds a subscription from the template for one subscriber. Ad hoc rights are set before the
     * save so that they are stored with the new subscription.
     */
    protected void addSubscriberToObject(ObjectReference subscriber, ObjectSubscription template, WTPrincipal owner) throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> addSubscriberToObject - IN: " + subscriber.getKey());
        }

        ObjectSubscription current = ObjectSubscription.newObjectSubscription(template);
        current.setSubscriberRef((ObjectReference) subscriber);
        wt.ownership.OwnershipHelper.setOwner(current, owner);
        current = (ObjectSubscription) setAdhocRights(current, owner);
        current = (ObjectSubscription) PersistenceHelper.manager.save(current);
        // The expiration is queued only after the save, so it refers to the persisted
        // subscription.
        queueSubscriptionExpiration(current);

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   addSubscriberToObject - OUT");
        }
    }

    
    //Adds read, modify and delete permissions on the subscription to
    //   1) the owner, and 2) the subscriber, when it is a user.
    protected ObjectSubscription setAdhocRights(ObjectSubscription current, WTPrincipal owner) throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> setAdhocRights - IN");
        }

        // Permissions are granted as the administrator so the grant does not depend on the
        // caller's rights. The caller's principal is restored in the finally block even when a
        // grant fails.
        WTPrincipal originalPrincipal = SessionContext.setEffectivePrincipal(SessionHelper.manager.getAdministrator());
        try {
            Vector permissions = new Vector(3);
            permissions.add(AccessPermission.READ);
            permissions.add(AccessPermission.MODIFY);
            permissions.add(AccessPermission.DELETE);

            WTPrincipalReference aclEntry = WTPrincipalReference.newWTPrincipalReference(owner);
            current = (ObjectSubscription) AccessControlHelper.manager.addPermissions(current, aclEntry, permissions, AdHocAccessKey.WNC_NOTIFY);

            ObjectReference ref = current.getSubscriberRef();
            // Only a reference to a WTUser gets its own rights; groups and non-principal
            // subscribers get none.
            if ((ref instanceof WTPrincipalReference) && ((WTPrincipal) ((WTPrincipalReference) ref).getObject()) instanceof WTUser) {
                WTPrincipalReference userPrincipalRef = (WTPrincipalReference) ref;
                current = (ObjectSubscription) AccessControlHelper.manager.addPermissions(current, userPrincipalRef, permissions, AdHocAccessKey.WNC_NOTIFY);
            }
        } finally {
            SessionContext.setEffectivePrincipal(originalPrincipal);
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   setAdhocRights - OUT");
        }

        return current;
    }

    protected void registerListeners() throws WTException {
        DomainListener dl = new DomainListener(this.getConceptualClassname());
        // The domain listener is told about domain changes and deletes, and the checkin listener
        // about checkins and undone checkouts.
        getManagerService().addEventListener(dl, AdministrativeDomainManagerEvent.generateEventKey("POST_CHANGE_DOMAIN"));
        getManagerService().addEventListener(dl, PersistenceManagerEvent.generateEventKey("POST_DELETE"));
        
        CheckinListener cil = new CheckinListener(this.getConceptualClassname());
        getManagerService().addEventListener(cil, WorkInProgressServiceEvent.generateEventKey("POST_CHECKIN"));
        getManagerService().addEventListener(cil, WorkInProgressServiceEvent.generateEventKey("POST_UNDO_CHECKOUT"));
        
        NotificationEventListener eventListener = new NotificationEventListener(this.getConceptualClassname());
        registerListenerForAllEvents(eventListener);
        DeletionListener deletionListener = new DeletionListener(this.getConceptualClassname());
        // Deletion is handled both before delete and before remove, and for delete summary events.
        getManagerService().addEventListener(deletionListener, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
        getManagerService().addEventListener(deletionListener, PersistenceManagerEvent.generateEventKey("PRE_REMOVE"));
        // add listener for subject delete summary events. 
        getManagerService().addEventListener(deletionListener, "*/wt.events.summary.DeleteSummaryEvent/");
        PreferenceListener prefListener = new PreferenceListener(this.getConceptualClassname());
        getManagerService().addEventListener(prefListener, PreferenceServiceEvent.generateEventKey("POST_UPDATE"));
    }

    /**
     * Finds or creates the NotificationQueue with access checks turned off.
     */
    protected void startNotificationQueue() throws WTException {
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            notificationQueue = QueueHelper.manager.getQueue("NotificationQueue");
            if (notificationQueue == null) {
                notificationQueue = QueueHelper.manager.createQueue("NotificationQueue");
                // The interval is applied only when the queue is created here; an existing queue
                // keeps its own interval.
                QueueHelper.manager.setInterval(notificationQueue, QUEUE_INTERVAL);

                ObjectIdentifier domRefValue = (ObjectIdentifier) notificationQueue.getDomainRef().getKey();
                // A domain reference id of 0 means no domain was assigned, and the queue is not
                // saved in that state.
                if (domRefValue.getId() == 0) {
                    throw new WTException("Error initializing domain reference in NotificationQueue");
                }

                notificationQueue = (ProcessingQueue) PersistenceHelper.manager.save(notificationQueue);
            }
        } catch (wt.pom.ObjectIsStaleException e) {
            notificationQueue = QueueHelper.manager.getQueue("NotificationQueue");
        } catch (wt.pom.UniquenessException e) {
            notificationQueue = QueueHelper.manager.getQueue("NotificationQueue");
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * Same find-or-create pattern as startNotificationQueue, with no interval or domain check.
     */
    protected void startScheduleQueue() throws WTException {
        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            notificationScheduleQueue = (ScheduleQueue) QueueHelper.manager.getQueue("NotificationScheduleQueue", ScheduleQueue.class);
            if (notificationScheduleQueue == null) {
                notificationScheduleQueue = QueueHelper.manager.createScheduleQueue("NotificationScheduleQueue");
            }
        } catch (wt.pom.ObjectIsStaleException e) {
            notificationScheduleQueue = (ScheduleQueue) QueueHelper.manager.getQueue("NotificationScheduleQueue", ScheduleQueue.class);
        } catch (wt.pom.UniquenessException e) {
            notificationScheduleQueue = (ScheduleQueue) QueueHelper.manager.getQueue("NotificationScheduleQueue", ScheduleQueue.class);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * Same find-or-create pattern. Creation goes through the StandardQueueService obtained from
     * the default manager factory instead of QueueHelper.
     */
    protected void startDigestScheduleQueue() throws WTException {
    	if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("StandardNotificationManager.startDigestScheduleQueue - IN");
        }

        boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            digestNotificationScheduleQueue = (ScheduleQueue) QueueHelper.manager.getQueue( "DigestNotificationQueue",
            		ScheduleQueue.class);
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("    startDigestScheduleQueue - digestNotificationScheduleQueue: " + digestNotificationScheduleQueue);
            }
            if (digestNotificationScheduleQueue == null) {
            	StandardQueueService queueService = (StandardQueueService)ManagerServiceFactory.getDefault().getManager(StandardQueueService.class);
            	if (DEBUG_LOGGER_ENABLED) {
                    NOTIFY_LOGGER.debug("    startDigestScheduleQueue - creating queue");
                }
            	digestNotificationScheduleQueue = queueService.createScheduleQueue("DigestNotificationQueue");
            }
        } catch (wt.pom.ObjectIsStaleException e) {
        	digestNotificationScheduleQueue = (ScheduleQueue) QueueHelper.manager.getQueue("DigestNotificationQueue", ScheduleQueue.class);
        } catch (wt.pom.UniquenessException e) {
        	digestNotificationScheduleQueue = (ScheduleQueue) QueueHelper.manager.getQueue("DigestNotificationQueue", ScheduleQueue.class);
        } finally {
            SessionServerHelper.manager.setAccessEnforced(enforce);
        }
    }

    /**
     * Acts only for the queue named DigestNotificationQueue; any other queue is logged and left
     * alone.
     */
    public static void initialize(WtQueue wtQueue) throws WTException {
    	if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("StandardNotificationManager.initialize - queue: " + wtQueue);
        }
        
         // if WtQueue is notification digest q, call initialize.
        if ("DigestNotificationQueue".equals(wtQueue.getName())){
        	initializeNotficationDigestScheduleQueue();
        }else {
        	NOTIFY_LOGGER.debug ("   initialize(queue) - The input queue is not the notification digest schedule queue. No action taken.");
        }
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   initialize(queue) - OUT.");
        }
    }

    /**
     * <p>
     * Creates the digest notification schedules from the system preference and from the
     * preferences set at organization level.
     * <p>
     *
     * @throws WTException
     */
    protected static void initializeNotficationDigestScheduleQueue() throws WTException {
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("StandardNotificationManager.initializeNotficationDigestScheduleQueue - IN");
        }

        // Access checks are turned off so that every organization container and its preference can
        // be read whatever the current user may see; the previous state is kept in priv and put
        // back in the finally block, even when a step fails.
        boolean priv = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   initializeNotficationDigestScheduleQueue - adding digest queue entries");
            }

            // process system preferences first
            String queue = (String) PreferenceHelper.service.getValue(DIGEST_SCHEDULE,
                    "WINDCHILL");
            // A null or blank preference value creates no schedule. The system-level schedule has
            // no organization reference.
            if (queue != null && queue.trim().length() != 0) {
                NotificationHelper.manager.createDigestSchedule(queue, null, null, null);
            }

            // process org containers
            QuerySpec qs = new QuerySpec(OrgContainer.class);
            QueryResult qr = PersistenceHelper.manager.find(qs);
            while (qr.hasMoreElements()) {
                OrgContainer orgCont = (OrgContainer) qr.nextElement();

                PreferenceInstance inst = PreferenceHelper.service.getPreferenceInstance(DIGEST_SCHEDULE,
                        "WINDCHILL", orgCont);
                // instance type 4: value set at organization level
                if (inst != null && inst.getInstanceType().intValue() == 4) {
                    queue = inst.getValue();
                    if (queue != null && queue.trim().length() != 0) {
                        NotificationHelper.manager.createDigestSchedule(queue,
                                ObjectReference.newObjectReference(orgCont),
                                null, null);
                    }
                }
            }

        } catch (Exception e) {
            // Failures are printed and not rethrown, so this method never throws for them;
            // schedules already created stay in place and the containers after the failing one are
            // skipped.
            System.out.println("   initializeNotficationDigestScheduleQueue - caught exception: "
                    + e.getLocalizedMessage());
            e.printStackTrace();

        } finally {
            SessionServerHelper.manager.setAccessEnforced(priv);
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   initializeNotficationDigestScheduleQueue - OUT.");
        }
    }

    /**
     * @param eventKey: eventKey
     * @param obj: subject being inspected
     * @exception wt.util.WTException
     */
    protected NotificationList getNotificationList(String eventKey, Object obj)
            throws WTException {

        // Objects that are not domain administered have no notification list, so callers must
        // handle a null result.
        if (!(obj instanceof DomainAdministered)) {
            return null;
        }

        AttributeValueSelector selector = AttributeValueSelector.newAttributeValueSelector();
        AdminDomainRef domainRef = DomainAdministeredHelper.getAdminDomainRef((DomainAdministered) obj);
        // A domain administered object without a domain reference is an error, raised unchecked
        // rather than as WTException.
        if (domainRef == null) {
            throw new WTRuntimeException("wt.admin.adminResource", adminResource.MISSING_DOMAIN, null);
        }
        selector.setOwnerRef(domainRef);
        selector.setTypeId(TypedUtility.getPersistedType(obj));
        selector.setEventKey(eventKey);

        return getNotificationList(selector);
    }

    /**
     * Remove object event from the notfiy set for an object instance.
     *
     * @param oid : if supplied, notification will be removed from this object.
     * @exception wt.util.WTException
     */
    protected static void removeObjectEvent(ObjectIdentifier oid, String eventKey)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> removeObjectEvent - IN: " + oid + ", event = " + eventToString(eventKey));
        }

        // verify object event first
        Notifiable notifyObj = (Notifiable) PersistenceServerHelper.manager.restore(oid);
        WTStringSet objEvents = notifyObj.getEventSet();
        if (objEvents != null && !objEvents.isEmpty() && objEvents.contains(eventKey)) {
            Transaction trx = new Transaction();
            try {
                trx.start();
                // The object is restored again inside the transaction, and its event set is
                // changed on that copy. The first restore outside the transaction only decides
                // whether any update is needed.
                Notifiable notifyObjToUpdate = (Notifiable) PersistenceServerHelper.manager.restore((Persistable) notifyObj, false, true, false, true);
                notifyObjToUpdate.getEventSet().remove(eventKey);
                PersistenceServerHelper.manager.update((Persistable) notifyObjToUpdate, false);
                trx.commit();
                // Clearing trx after commit means the finally block rolls back only when start,
                // restore, update or commit threw.
                trx = null;

            } finally {
                if (trx != null) {
                    trx.rollback();
                }
            }
        } else {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug ("   removeObjectEvent - OUT: nothing to remove");
            }
            // If the event set is null or empty, or lacks the key, nothing is written and no
            // transaction is opened.
            return; // nothing to remove
        }

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug ("   removeObjectEvent - OUT");
        }
    }

    /**
     * The cache is created on first use rather than at class load.
     */
    private static NotificationListCache getNotifyCache() {
        if (notifyCache == null) {
            createNotifyCache();
        }
        return notifyCache;
    }

    /**
     * The check is repeated under the class lock, so callers that race on first use create only
     * one cache. A RemoteException from the constructor surfaces as an unchecked
     * MethodServerException.
     */
    private static synchronized void createNotifyCache() {
        if (notifyCache == null) {
            try {
                notifyCache = new NotificationListCache();
            } catch (RemoteException e) {
                throw new MethodServerException("Unable to create notify cache", e);
            }
        }
    }

    /**
     * Get all user subscriptions for specified object and event.
     *
     * @param oid the object oid
     * @param eventKey the notify event key
     * @return Enumeration of ObjectSubscription
     *
     */
    protected static Enumeration getSubscriptions(ObjectIdentifier oid, String eventKey)
            throws WTException {

        QuerySpec qs = new QuerySpec(ObjectSubscription.class);

        // targetRef.key == oid
        qs.appendWhere(new SearchCondition(ObjectSubscription.class, "targetRef.key", "=", oid), new int[] {0});

        // eventKey == eventKey
        if (eventKey != null) {
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(ObjectSubscription.class, "eventKey", "=", eventKey), new int[] {0});
        }
        return PersistenceHelper.manager.find(qs);
    }

    /**
     * Add a equivSubscription to list of existing equivSubscriptions.
     *
     * @param subscription user subscription to be added
     * @param equivSubs object of a global equiv subscriptions
     * @param wtDL the distribution lists
     * @exception WTException
     */
    protected static void addUserSubscription(ObjectSubscription subscription,
            Vector equivSubs, Vector wtDL) throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> addSubscription - IN: equiv subs = " + equivSubs + ", distribution lists = " + wtDL);
        }

        // The two vectors grow in step. The subscription at each index in equivSubs matches a
        // distribution list holding only its own subscriber at the same index in wtDL.
        equivSubs.addElement(subscription);

        // The subscriber key is cast to ObjectIdentifier and then wrapped as a principal
        // reference.
        WTPrincipalReference principalRef = WTPrincipalReference.newWTPrincipalReference(
                (ObjectIdentifier) subscription.getSubscriberRef().getKey());
        WTDistributionList wtDist = new WTDistributionList();
        wtDist.addPrincipal(principalRef);
        wtDL.addElement(wtDist);

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   addSubscription - OUT: created new message: equiv subs = " + equivSubs + ", distribution lists = " + wtDL);
        }
    }

    /**
     * Send user object notification.
     *
     * @param objectSubscription store subscription message and object
     * @param recipients principal references
     * @exception WTException
     */
    protected static void sendObjectNotification(ObjectSubscription objectSubscription,
            DistributionList recipients)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> sendObjectNotification - IN: subscription: " + objectSubscription + ", subscribers = " + recipients + ", use template = " + USE_TEMPLATE);
        }

        Notification notification = null;
        // When templates are off, a plain text mail is built from the subscription's target, event
        // key and message body.
        if (USE_TEMPLATE == false) {
            notification = new SimpleEmailNotification(recipients);
            ((SimpleEmailNotification) notification).setSubject("Object notification: " + objectSubscription.getSubject());

            notification.setBody(
                    new StringBuilder()
                    .append("obj = ").append(targetToString(objectSubscription.getTargetRef())).append("\n")
                    .append("event = ").append(objectSubscription.getEventKey()).append("\n")
                    .append("message = ").append(objectSubscription.getMessageBody())
                    .toString());

        } else {
            notification = createNotification(objectSubscription, recipients);
        }
        NotificationHelper.manager.send(notification);
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   sendObjectNotification - OUT");
        }
    }

    /**
     * The method used to send a folder object notification.
     *
     * @param objectSubscription store subscription message and object
     * @param recipients principal references
     * @param changeSet one of the notifiable, a collection of notifiables or null
     * @exception WTException
     */
    protected static void x05Folder_sendObjectNotification(ObjectSubscription objectSubscription,
            DistributionList recipients,
            Serializable changeSet)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> x05Folder_sendObjectNotification - IN: subscription: " + objectSubscription + ", subscribers = " + recipients + ", use template = " + USE_TEMPLATE);
        }

        Notification notification = null;
        // With templates on, the change set decides between a single-object and a grouped folder
        // notification.
        if (USE_TEMPLATE == true) {
            notification = x05Folder_createNotification(objectSubscription, recipients, changeSet);
        } else {
            notification = new SimpleEmailNotification(recipients);
            ((SimpleEmailNotification) notification).setSubject("Object notification: " + objectSubscription.getSubject());
            notification.setBody(
                    new StringBuilder()
                    .append("obj = ").append(targetToString(objectSubscription.getTargetRef())).append("\n")
                    .append("event = ").append(objectSubscription.getEventKey()).append("\n")
                    .append("message = ").append(objectSubscription.getMessageBody())
                    .toString());
        }
        NotificationHelper.manager.send(notification);
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   x05Folder_sendObjectNotification - OUT");
        }
    }

    protected static Notification x05Folder_createNotification(ObjectSubscription objectSubscription,
            DistributionList recipients,
            Serializable changeSet)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("--> x05Folder_createNotification - IN\n"
                + "      subscription: " + objectSubscription + "\n"
                + "      recipients = " + recipients);
        }

        objectSubscription.getEventKey();
        Folder containerFolder = null;
        Foldered foldered = null;

        String srcEvent_POST_CREATE_IN_FOLDER = "*/wt.folder.FolderSubscriptionEvent/POST_CREATE_IN_FOLDER";
        String srcEvent_CHECK_IN_IN_FOLDER = "*/wt.folder.FolderSubscriptionEvent/CHECK_IN_IN_FOLDER";
        String srcEvent_STATE_CHANGE_IN_FOLDER = "*/wt.folder.FolderSubscriptionEvent/STATE_CHANGE_IN_FOLDER";

        // A folder or object that no longer exists is tolerated here and leaves the variable null.
        // Any other nested cause is rethrown as a WTException.
        try {
            containerFolder = (Folder) objectSubscription.getTarget();

            // Only an ObjectIdentifier change set loads a single Foldered object. A List change
            // set is handed to the template whole and takes the grouped templates below.
            if (changeSet instanceof ObjectIdentifier) {

                ObjectIdentifier objectOid = (ObjectIdentifier) changeSet;
                foldered = (Foldered) PersistenceHelper.manager.refresh(objectOid);
            }
        } catch (WTRuntimeException e) {
            Throwable cause = e.getNestedThrowable();
            if (!(cause instanceof ObjectNoLongerExistsException)) {
                throw new WTException (cause);
            }
        }

        // proceed with email notification

        try {

            X05_FolderNotificationProcessor template = new X05_FolderNotificationProcessor();

            template.setEventFolderOid(containerFolder.getPersistInfo().getObjectIdentifier());

            // if changeSet is a Foldered we want this single object to notification event
            // trigger email, If is a list of changeSets
            // go for multi-notification (grouped)
            if (foldered != null) {
                template.setEventObjectOid(foldered.getPersistInfo().getObjectIdentifier());
            }
            if (changeSet instanceof List) {
                template.setEventObjects((List) changeSet);
            }
            template.setContextObj(objectSubscription);

            TemplateEmailNotification notification = new TemplateEmailNotification(recipients);
            notification.setTemplateProcessor(template);

            String templateName = null;
            String subjectKey = null;
            Object[] subjectInserts = null;
            // Get subject provided at create an folder-subscription via subscribeEvent API.
            String customSubject = objectSubscription.getSubject();

            // if changeSet is a Foldered we want this single object to notification event trigger
            // email, If is a list of changeSets go for multi-notification (grouped)
            if (foldered != null) {

                if (objectSubscription.getEventKey().equals(srcEvent_POST_CREATE_IN_FOLDER)) {
                    templateName = "templates/PolicyNotification/x05_createInFolderNotification";
                    subjectKey = getSubjectKey(containerFolder.getContainer(), "CREATE_IN_FOLDER");
                    // The order of the inserts must match the message placeholders: object name,
                    // then folder name, then container name.
                    subjectInserts = new Object[3];
                    subjectInserts[0] = foldered.getName();
                    subjectInserts[1] = containerFolder.getName();
                    subjectInserts[2] = containerFolder.getContainer().getName();

                } else if (objectSubscription.getEventKey().equals(srcEvent_CHECK_IN_IN_FOLDER)) {
                    templateName = "templates/PolicyNotification/x05_checkInInFolderNotification";
                    subjectKey = getSubjectKey(containerFolder.getContainer(), "CHECK_IN_IN_FOLDER");
                    subjectInserts = new Object[3];
                    subjectInserts[0] = foldered.getName();
                    subjectInserts[1] = containerFolder.getName();
                    subjectInserts[2] = containerFolder.getContainer().getName();

                } else if (objectSubscription.getEventKey().equals(srcEvent_STATE_CHANGE_IN_FOLDER)) {
                    templateName = "templates/PolicyNotification/x05_stateChangeInFolderNotification";
                    subjectKey = getSubjectKey(containerFolder.getContainer(), "STATE_CHANGE_IN_FOLDER");
                    subjectInserts = new Object[4];
                    subjectInserts[0] = foldered.getName();
                    // For the state change event the changed object is cast to LifeCycleManaged,
                    // so that event expects life cycle managed objects. Its display state is the
                    // second of four inserts.
                    subjectInserts[1] = ((LifeCycleManaged) foldered).getState().getState().getDisplay();
                    subjectInserts[2] = containerFolder.getName();
                    subjectInserts[3] = containerFolder.getContainer().getName();
                }
            } else if (changeSet instanceof List) {

                if (objectSubscription.getEventKey().equals(srcEvent_POST_CREATE_IN_FOLDER)) {
                    templateName = "templates/PolicyNotification/x05_multiCreateInFolderNotification";
                    subjectKey = getSubjectKey(containerFolder.getContainer(), "MULTI_CREATE_IN_FOLDER");

                } else if (objectSubscription.getEventKey().equals(srcEvent_CHECK_IN_IN_FOLDER)) {
                    templateName = "templates/PolicyNotification/x05_multiCheckInInFolderNotification";
                    subjectKey = getSubjectKey(containerFolder.getContainer(), "MULTI_CHECK_IN_IN_FOLDER");

                } else if (objectSubscription.getEventKey().equals(srcEvent_STATE_CHANGE_IN_FOLDER)) {
                    templateName = "templates/PolicyNotification/x05_multiStateChangeInFolderNotification";
                    subjectKey = getSubjectKey(containerFolder.getContainer(), "MULTI_STATE_CHANGE_IN_FOLDER");
                }
                // Grouped notifications carry only the folder and container names, and they get
                // these whatever the event key is.
                subjectInserts = new Object[2];
                subjectInserts[0] = containerFolder.getName();
                subjectInserts[1] = containerFolder.getContainer().getName();
            }

            notification.setTemplate(templateName);
            // a subject given with the subscription replaces the event specific subject
            if (customSubject != null && customSubject.trim().length() != 0) {
                subjectInserts = new Object[1];
                subjectInserts[0] = customSubject.trim();
                // A non-blank subject from the subscription replaces the event-specific key and
                // inserts. Key "20" of the folder resource takes the trimmed subject as its only
                // insert.
                subjectKey = "20";
            }

            // This one resource serves both the event-specific keys and key "20", so all of them
            // must exist in X05FolderSubscriptionResource.
            notification.setSubjectResource("wt.notify.templateProcessor.X05FolderSubscriptionResource");
            notification.setSubjectMessageKey(subjectKey);
            notification.setSubjectInserts(subjectInserts);
            notification.setSender(SENDER_EMAIL);

            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("<-- x05Folder_createNotification - OUT");
            }

            return notification;

        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    /**
     *
     * Get the subject key for email notification.
     *
     * @param container, current container
     * @param folderEvent, key for folder event.
     *
     * @return String containing the email notification subject key.
     *
     */
    private static String getSubjectKey(WTContainer container, String folderEvent) {

        // The subject key is read by reflection from a public static field of the resource class.
        // The field name is the folder event plus a suffix for the container type. For example,
        // "CHECK_IN_IN_FOLDER" in a product reads CHECK_IN_IN_FOLDER_SUBJECT_FOR_PRODUCT.
        Class<?> resourceClass = X05FolderSubscriptionResource.class;
        Field attribsField = null;
        String subjectKey = null;

        try {
            if (container instanceof Project2) {
                attribsField = resourceClass.getField(folderEvent + "_SUBJECT_FOR_PROJECT");
                subjectKey = (String) attribsField.get(null);

            } else if (container instanceof PDMLinkProduct) {
                attribsField = resourceClass.getField(folderEvent + "_SUBJECT_FOR_PRODUCT");
                subjectKey = (String) attribsField.get(null);

            } else if (container instanceof WTLibrary) {
                attribsField = resourceClass.getField(folderEvent + "_SUBJECT_FOR_LIBRARY");
                subjectKey = (String) attribsField.get(null);

            } else {
                // Containers other than a project, product or library do not throw here. A missing
                // field or any other reflection failure does not throw either. In each case the
                // text "Error obtaining subject key" is returned and later used as the message
                // key.
                return "Error obtaining subject key";
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "Error obtaining subject key";
        }

        return subjectKey;
    }

    public static Notification createNotification(ObjectSubscription objectSubscription,
            DistributionList recipients)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> createNotification - IN: subscription = " + objectSubscription + ", subscribers = " + recipients);
        }

        // proceed with email notification

        Notification notification = new TemplateEmailNotification(recipients);
        ObjectIdentifier oid = (ObjectIdentifier) objectSubscription.getTargetRef().getKey();

        objectSubscription.getTarget();
        objectSubscription.getEventKey();
        String subject = objectSubscription.getSubject();
        // A null subject leaves the subject resource unset. An empty or blank subject is still
        // passed as the single insert of key "22".
        if (subject != null) {
            Object[] subjectInserts = new Object[] {subject};
            ((TemplateEmailNotification) notification).setSubjectResource("wt.notify.templateProcessor.templateProcessorResource");
            ((TemplateEmailNotification) notification).setSubjectMessageKey("22");
            ((TemplateEmailNotification) notification).setSubjectInserts(subjectInserts);
        }

        BasicNotificationTemplateProcessor template = new X05_ObjectNotificationProcessor();
        template.setContextObj(objectSubscription);
        ((TemplateEmailNotification) notification).setTemplateProcessor(template);
        ((TemplateEmailNotification) notification).setTemplate(new StringBuilder().append("templates/PolicyNotification/")
        														.append("subscriptionNotification").toString());

        notification.setSender(SENDER_EMAIL);


        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   createNotification - OUT");
        }
        return notification;
    }

    /**
     * Send an policy notification.
     *
     * @param oid the subject's object-identifier
     * @param eventKey the notify event key
     * @param notificationSet the NotificationSet containing the principals and distribution list
     * @exception WTException
     */
    protected static void sendPolicyNotification(ObjectIdentifier oid, String eventKey, NotificationSet notificationSet)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> sendPolicyNotification - IN: obj_id = " + oid + ", event key = " + eventToString(eventKey) + ", set = " + notificationSet);
        }

        // keep only the principal references of the recipient list
        WTDistributionList distributionList = new WTDistributionList();
        // Only principal references become recipients. Any other kind of reference in the set is
        // silently dropped.
        Enumeration recipients = notificationSet.getRecipients();

        while (recipients.hasMoreElements()) {
            WTReference wtRef = (WTReference) recipients.nextElement();
            if (!(wtRef instanceof WTPrincipalReference)) {
                continue;
            } else {
                distributionList.addRecipient(wtRef);
            }
        }

        Notification notification = null;

        if (USE_TEMPLATE == false) {  // plain text message implementation

            notification = new SimpleEmailNotification(distributionList);
            ((SimpleEmailNotification) notification).setSubject("Policy notification: " + notificationSet.getSubject());

            notification.setBody(
                    new StringBuilder()
                    .append("obj = ").append(oid).append("\n")
                    .append("event = ").append(eventKey).append("\n")
                    .append("message = ").append(notificationSet.getMessageBody())
                    .toString());

        } else {     // generic template driven implementation

            TemplateEmailNotification etnf = new TemplateEmailNotification(distributionList);
            notification = etnf;
            String subject = notificationSet.getSubject();
            // Without a subject, key "251" is built from the localized event name, looked up by
            // event key, and the subject's class name. Otherwise key "22" takes the given subject
            // as its only insert.
            if (subject == null) {
                Object[] subjectInserts = new Object[] {new WTMessage(AdministrativeDomainHelper.EVENT_RESOURCE, eventKey, null), oid.getClassname()};
                etnf.setSubjectResource("wt.notify.templateProcessor.templateProcessorResource");
                etnf.setSubjectMessageKey("251");
                etnf.setSubjectInserts(subjectInserts);

            } else {
                Object[] subjectInserts = new Object[] {subject};
                etnf.setSubjectResource("wt.notify.templateProcessor.templateProcessorResource");
                etnf.setSubjectMessageKey("22");
                etnf.setSubjectInserts(subjectInserts);
            }

            wt.notify.templateProcessor.PolicyNotificationProcessor template = new wt.notify.templateProcessor.PolicyNotificationProcessor();
            template.setEventSourceId(oid);
            template.setEvent(eventKey);
            template.setMessage(notificationSet.getMessageBody());
            etnf.setTemplateProcessor(template);

            // set the sub-templates
            String shortTemplateName = notificationSet.getTemplateName();
            // A template name that already starts with the policy notification path is used
            // unchanged. A short name, or the default when none is given, is resolved through
            // TemplateName.getPolicyNotification.
            boolean includePrefix = false;
            if (shortTemplateName == null) {
                shortTemplateName = "policyNotificationTemplate";
            } else {
                if (shortTemplateName.startsWith("templates/PolicyNotification/")) {
                    includePrefix = true;
                }
            }
            if (includePrefix) {
                etnf.setTemplate(shortTemplateName);
            } else {
                etnf.setTemplate(TemplateName.getPolicyNotification(shortTemplateName));
            }
        }

        // The sender is set here for both the plain text and the template notification.
        notification.setSender(SENDER_EMAIL);
        NotificationHelper.manager.send(notification);
        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("   sendPolicyNotification - OUT");
        }
    }

    /**
     * Test whether an object has been modeified within a second of another.
     * @param oldTime timestamp of earlier event
     * @param newTime timestamp of later event
     * @return whether difference between old and new timestamps is less than one second.
     */
    protected static boolean sameTime(Timestamp oldTime, Timestamp newTime)
            throws WTException {

        boolean retVal = false;

        // If either timestamp is null, the result is false.
        if (oldTime != null && newTime != null) {

            // The absolute difference is in milliseconds and must be below 1000. For example,
            // times of 1,000,400 ms and 1,001,300 ms differ by 900, which gives true. A difference
            // of exactly 1000 gives false.
            long difference = oldTime.getTime() - newTime.getTime();

            if (difference < 0) {
                difference = -difference;
            }
            retVal = difference < 1000;
        }

        return retVal;
    }

    /**
     * filterSubscription returns true for those subscriptions that either have no attribute name or have acceptable attribute values.
     *
     * @param oid the object the attribute is to be found in.
     * @param subscription the subscription that may have specified attribute values
     * @exception WTException
     */
    protected static boolean filterSubscription(ObjectIdentifier oid, ObjectSubscription subscription)
            throws WTException {

        if (DEBUG_LOGGER_ENABLED) {
            NOTIFY_LOGGER.debug("=> filterSubscription - IN: " + oid + ", " + subscription);
        }

        // Subscriptions without attribute conditions pass without loading the target.
        if (!subscription.hasAttributes()) {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   filterSubscription - OUT: true (no attribute name)");
            }
            return true;
        }

        Notifiable target = null;
        try {
            target = (Notifiable) PersistenceServerHelper.manager.restore(oid);

        } catch (ObjectNoLongerExistsException e) {
        } catch (WTRuntimeException e) {
            Throwable cause = e.getNestedThrowable();
            // A wrapper with no cause, or a cause that is not an Exception, is rethrown as a
            // whole. Any cause other than a missing object is rethrown unwrapped into a
            // NotificationException.
            if (cause == null || !(cause instanceof Exception)) {
                throw new NotificationException(e);
            }
            if (!(cause instanceof ObjectNoLongerExistsException)) {
                throw new NotificationException((Exception) cause);
            }
        }

        if (target == null) {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   filterSubscription - OUT: false (target no longer exists)");
            }
            return false;
        }

        if (subscription.checkAttributeValues(target)) {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   filterSubscription - OUT: true (checked true)");
            }
            return true;
        } else {
            if (DEBUG_LOGGER_ENABLED) {
                NOTIFY_LOGGER.debug("   filterSubscription - OUT: false (checked false)");
            }
            return false;
        }
    }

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
    }

/**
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

	private static boolean equivalent(String first, String second)
	{
		// A null string and an empty string are treated as equal: (null, "") and ("", null) match,
		// while (null, "x") does not.
		if (first == null)
		{
			if (second == null || second.length() == 0)
			{
				return true;
			}
			return false;
		}
		if (second == null)
		{
			if (first.length() == 0)
			{
				return true;
			}
			return false;
		}
		return first.equals(second);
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
	}

/**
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
	}

public static void notifyFolderEvent(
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

	protected void deliverSubscriptionNotifications(Collection<SubscriptionDelegatesAndSubscribers> subscriptionInformation) throws WTException {
		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("==>  deliverSubscriptionNotifications - IN: \n" + "   subscriptionInformation.size(): " + subscriptionInformation.size());
		// An empty collection is a no-op.
		if(subscriptionInformation.isEmpty())
			return;

		//For each subscription queue objectListener notification if any exists,
		//then send (or add to digest) the email notifications of each principal
		//with their aggregated target objects
		for(SubscriptionDelegatesAndSubscribers si : subscriptionInformation) {
			HashSet<ObjectReference> objectListenerSubscriberRefs = si.objectListenerSubscriberRefs;

			// Listener notification is queued once per subscription, independent of how many
			// principal entries follow.
			if (!objectListenerSubscriberRefs.isEmpty()) { //objectListener notification; queue
				ObjectIdentifier notificationSubscriptionOID = si.compositeSub.getNotificationSubscriptionOID();
				StandardEventNotificationDelegate[] delegate = new StandardEventNotificationDelegate[si.subscriptionTargetObjectDelegates.size()];
				queueSubscriptionListenerNotification(notificationSubscriptionOID, objectListenerSubscriberRefs, si.subscriptionTargetObjectDelegates.toArray(delegate));
			}

			NotificationSubscription sub = si.compositeSub.getNotificationSubscription();

			for(NotifyEmailDistlistsAndDelegates ndl : si.principalSubscriberDistListsAndDelegates) {
				DistributionList toUserDistListImpl = ndl.toDistList;
				DistributionList ccUserDistListImpl = ndl.ccDistList;
				DistributionList bccUserDistListImpl = ndl.bccDistList;

				//Only notify when at least one recipient list resolves to users
				if ((( toUserDistListImpl != null &&
						toUserDistListImpl.getResolvedUsers().hasMoreElements()) ||
						( ccUserDistListImpl != null &&
								ccUserDistListImpl.getResolvedUsers().hasMoreElements()) ||
								( bccUserDistListImpl != null &&
										bccUserDistListImpl.getResolvedUsers().hasMoreElements()) )	  ) {

					// Callees get their own copy of the delegate list rather than the entry's
					// list.
					ArrayList<StandardEventNotificationDelegate> targetObjectDelegates = new ArrayList<StandardEventNotificationDelegate>(ndl.targetObjectDelegates);

					// Subscriptions not marked send-immediate are added to a digest instead of
					// being mailed now.
					if(!sub.isSendImmediate()) {
						addToDigest(sub, targetObjectDelegates,	toUserDistListImpl, ccUserDistListImpl, bccUserDistListImpl);
					} else {
						// The facade may return a different To list. CC and BCC are passed through
						// unchanged.
						if (WslFacade.isInstalled()) {
							toUserDistListImpl = WslFacade.getInstance().processSubscriptionNotification(sub, targetObjectDelegates, toUserDistListImpl, 
									ccUserDistListImpl, bccUserDistListImpl);
						}
						sendSubscriptionNotification(sub, targetObjectDelegates, toUserDistListImpl, ccUserDistListImpl, bccUserDistListImpl);
					}
				}
			}
		}
	}

	protected void sendSubscriptionNotification(NotificationSubscription subscription, ArrayList<StandardEventNotificationDelegate> multiTargetObjectDelegate, DistributionList theToUserDistList, DistributionList theCCUserDistList, DistributionList theBCCUserDistList) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug("==>  sendSubscriptionNotification - IN: \n" +
					"   Subscription: " + subscription + "\n" +
					"   Delegate: " + multiTargetObjectDelegate + "\n" +
					"   ToRecipients: " + theToUserDistList + "\n" +
					"   CcRecipients: " + theCCUserDistList + "\n" +
					"   BccRecipients: " + theBCCUserDistList );
		}

		Notification notification = new TemplateEmailNotification(theToUserDistList, theCCUserDistList, theBCCUserDistList);
		((TemplateEmailNotification)notification).setSubjectResource("wt.notify.templateProcessor.templateProcessorResource");

		WTContext.getContext().getLocale();

		String subMsg = subscription.getSubject();
		// Only a non-null subject is passed, as the single insert of the subject message.
		if (subMsg != null) {
			Object[] objArray = {subMsg};
			((TemplateEmailNotification)notification).setSubjectMessageKey("22");
			((TemplateEmailNotification)notification).setSubjectInserts(objArray);
		}

		String templateName = null;
		BasicNotificationTemplateProcessor proc = null;
		// Exactly one delegate selects the single-object processor and template, and more than one
		// selects the multi-object ones. The list must not be empty, since proc would stay null.
		if( multiTargetObjectDelegate.size() == 1 ) {
			proc = new wt.notify.templateProcessor.ObjectNotificationProcessor();
			proc.setContextObj((StandardEventNotificationDelegate) multiTargetObjectDelegate.get(0));
			templateName = "subscriptionNotification";
		} else if(multiTargetObjectDelegate.size() > 1) {
			proc = new MultiObjectNotificationProcessor();
			proc.setContextObj(multiTargetObjectDelegate);
			templateName = "multiObjectNotification";
		}
		proc.setSubscription(subscription);
		((TemplateEmailNotification)notification).setTemplateProcessor(proc);
		((TemplateEmailNotification)notification).setTemplate("templates/PolicyNotification/"+templateName);

		// The sender defaults to SENDER_EMAIL. A from-user value of 1 switches it to the
		// subscription owner's email address.
		String fromUser = SENDER_EMAIL;
		// 1: send from the subscription owner
		if (subscription.getFromUser() == 1 ) {
			fromUser = subscription.getOwnership().getOwner().getEMail();
		}
		notification.setSender(fromUser);
		NotificationHelper.manager.send(notification);

		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   sendSubscriptionNotification - OUT");
	}

	/*====================================================================
	 *   Queuing methods
	 *====================================================================
	 */

	protected void queueObjectNotification(StandardEventNotificationDelegate[] targetDelegates, String[] eventKeys) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("=> queueObjectNotification - IN: \n");
			buf.append("     Event Keys = " + eventKeys + "\n");
			buf.append("     targetDelegates.length = " + targetDelegates.length + "\n");
			for(int i=0;i<targetDelegates.length;i++){
				buf.append("      Target Delegate = " + targetDelegates[i] + "\n");
			}
			NOTIFY_LOGGER.debug(buf);
		}
		// Without the queue the event is handled at once in the calling thread. With it, the
		// target method is named and its argument types must match that method's signature
		// exactly, in order.
		if(!USE_QUEUE) {
			notifyObjectEvent(targetDelegates, eventKeys);
		} else {
			Class[] argTypes = { StandardEventNotificationDelegate[].class, String[].class };
			Object[] args = { targetDelegates, eventKeys };
			queueNotification("notifyObjectEvent", argTypes, args);
		}
		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueObjectNotification - OUT");
	}

	protected void queueContainerNotification(StandardEventNotificationDelegate[] targetDelegates, String[] eventKeys) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("=> queueContainerNotification - IN: \n");
			buf.append("      Event Keys = " + eventKeys + "\n");
			for(int i=0;i<targetDelegates.length;i++)
				buf.append("      Target Delegate = " + targetDelegates[i] + "\n");
			NOTIFY_LOGGER.debug(buf);
		}

		if(!USE_QUEUE) {
			notifyContainerEvent(targetDelegates, eventKeys, CONTAINER_CONTEXT);
		} else {
			Class[] argTypes = { StandardEventNotificationDelegate[].class, String[].class, String.class  };
			Object[] args = { targetDelegates, eventKeys, CONTAINER_CONTEXT };
			queueNotification("notifyContainerEvent", argTypes, args);
		}

		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueContainerNotification - OUT");
	}

	protected void queueContainerNotification (ArrayList list) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug("=> queueContainerNotification - IN: ");
		}
		if(list == null || list.isEmpty())
			return;

		if(USE_QUEUE) {
			Class[] argTypes = { StandardEventNotificationDelegate[].class, String[].class, String.class  };
			// The whole list is handed over as the argument array, matched against the three
			// argument types.
			queueNotification("notifyContainerEvent", argTypes, list);
		} else {
			// The list is flat triples: delegate array, event key array, context string, repeated.
			// Each pass reads three entries, so the size must be a multiple of three. With seven
			// entries the third pass reads index 6 and then fails on index 7.
			for(int i=0;i<list.size();) {
				StandardEventNotificationDelegate[] targetDelegates = (StandardEventNotificationDelegate[])list.get(i++);
				String[] eventKeys = (String[]) list.get(i++);
				String context = (String) list.get(i++);
				notifyContainerEvent(targetDelegates, eventKeys, context);
			}
		}

		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueContainerNotification - OUT");
	}

	protected void queueFolderNotification(StandardEventNotificationDelegate[] targetDelegates, String[] eventKeys) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("=> queueFolderNotification - IN: \n");
			buf.append("      Event Key = " + eventKeys + "\n");
			for(int i=0;i<targetDelegates.length;i++) {
				buf.append("      Target Delegate = " + targetDelegates[i] + "\n");
			}
			NOTIFY_LOGGER.debug(buf);
		}

		if(!USE_QUEUE) {
			notifyFolderEvent(targetDelegates, eventKeys, FOLDER_CONTEXT);
		} else {
			Class[] argTypes = { StandardEventNotificationDelegate[].class, String[].class, String.class  };
			Object[] args = { targetDelegates, eventKeys, FOLDER_CONTEXT };
			queueNotification("notifyFolderEvent", argTypes, args);
		}
		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueFolderNotification - OUT");
	}

	protected void queueFolderNotification (ArrayList list) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug("=> queueFolderNotification - IN: ");
		}
		if(list == null || list.isEmpty())
			return;

		if(USE_QUEUE) {
			Class[] argTypes = { StandardEventNotificationDelegate[].class, String[].class, String.class  };
			queueNotification("notifyFolderEvent", argTypes, list);
		} else {
			// Same flat triple layout as the container variant: delegates, event keys, context, so
			// the size must be a multiple of three.
			for(int i=0;i<list.size();) {
				StandardEventNotificationDelegate[] targetDelegates = (StandardEventNotificationDelegate[])list.get(i++);
				String[] eventKeys = (String[]) list.get(i++);
				String context = (String) list.get(i++);
				notifyFolderEvent(targetDelegates, eventKeys, context);
			}
		}

		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueFolderNotification - OUT");
	}

	protected void queueCleanupDeferredNotificationEventTargets(WTCollection targetWorkingCopyOIDs) throws WTException {
		// Every element must be a QueryKey, or the typed toArray throws ArrayStoreException.
		QueryKey[] queryKeys = (QueryKey[]) targetWorkingCopyOIDs.toArray(new QueryKey[targetWorkingCopyOIDs.size()]);
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("=> queueCleanupDeferredNotificationEventTargets - IN: \n");
			buf.append("     targetWorkingCopyOIDs.length = " + queryKeys.length + "\n");
			for(int i=0;i<queryKeys.length;i++) {
				buf.append("      targetWorkingCopyOID: " + queryKeys[i] + "\n");
			}
			NOTIFY_LOGGER.debug(buf);
		}

		if(!USE_QUEUE) {
			cleanupDeferredNotificationEventTargets(queryKeys);
		} else {
			Class[] argTypes = { QueryKey[].class };
			Object[] args = { queryKeys };
			queueNotification("cleanupDeferredNotificationEventTargets", argTypes, args);
		}
		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueCleanupDeferredNotificationEventTargets - OUT");
	}

	protected void queueNotifyDeferredNotificationEventTargets(WTCollection targetWorkingCopyOIDs) throws WTException {
		QueryKey[] queryKeys = (QueryKey[]) targetWorkingCopyOIDs.toArray(new QueryKey[targetWorkingCopyOIDs.size()]);
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("=> queueNotifyDeferredNotificationEventTargets - IN: \n");
			buf.append("     targetWorkingCopyOIDs.length = " + queryKeys.length + "\n");
			for(int i=0;i<queryKeys.length;i++){
				buf.append("      targetWorkingCopyOID: " + queryKeys[i] + "\n");
			}
			NOTIFY_LOGGER.debug(buf);
		}

		if(!USE_QUEUE) {
			notifyDeferredNotificationEventTargets(queryKeys);
		} else {
			Class[] argTypes = { QueryKey[].class };
			Object[] args = { queryKeys };
			queueNotification("notifyDeferredNotificationEventTargets", argTypes, args);
		}
		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueNotifyDeferredNotificationEventTargets - OUT");
	}

	protected void queueDeferNotificationEventTargets(StandardEventNotificationDelegate[] targetDelegates, String eventKey) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("=> queueDeferredNotificationEventTargets - IN: \n");
			buf.append("      Event Key = " + eventKey + "\n");
			buf.append("     targetDelegates.length = " + targetDelegates.length + "\n");
			for(int i=0;i<targetDelegates.length;i++){
				buf.append("      Target Delegate = " + targetDelegates[i] + "\n");
			}
			NOTIFY_LOGGER.debug(buf);
		}

		if(!USE_QUEUE) {
			deferNotificationEventTargets(targetDelegates, eventKey);
		} else {
			Class[] argTypes = { StandardEventNotificationDelegate[].class, String.class };
			Object[] args = { targetDelegates, eventKey };
			queueNotification("deferNotificationEventTargets", argTypes, args);
		}
		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueDeferredNotificationEventTargets - OUT");
	}

	protected void queueDeferCheckinEventTargets(ArrayList<StandardEventNotificationDelegate> deferBaseEventTargets, ArrayList<StandardEventNotificationDelegate> deferNewObjectTargets, ArrayList<StandardEventNotificationDelegate> deferMoveObjectEventWithNewObject,String eventKey) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			NOTIFY_LOGGER.debug("=> queueDeferCheckinEventTargets - IN: ");
			NOTIFY_LOGGER.debug("      Event Key = " + eventKey);
		}
		StandardEventNotificationDelegate[] deferBaseEventTargetsArray = null;
		// Empty lists become zero-length arrays, never null, so deferCheckinEventTargets always
		// gets three non-null arrays.
		if(!deferBaseEventTargets.isEmpty())
			deferBaseEventTargetsArray = (StandardEventNotificationDelegate[]) deferBaseEventTargets.toArray(new StandardEventNotificationDelegate[deferBaseEventTargets.size()]);
		else
			deferBaseEventTargetsArray = new StandardEventNotificationDelegate [0];

		StandardEventNotificationDelegate[] deferNewObjectTargetsArray = null;
		if(!deferNewObjectTargets.isEmpty())
			deferNewObjectTargetsArray = (StandardEventNotificationDelegate[]) deferNewObjectTargets.toArray(new StandardEventNotificationDelegate[deferNewObjectTargets.size()]);
		else
			deferNewObjectTargetsArray = new StandardEventNotificationDelegate [0];

		StandardEventNotificationDelegate[] deferMoveObjectEventWithNewObjectArray = null;
		if(!deferMoveObjectEventWithNewObject.isEmpty())
			deferMoveObjectEventWithNewObjectArray = (StandardEventNotificationDelegate[]) deferMoveObjectEventWithNewObject.toArray(new StandardEventNotificationDelegate[deferMoveObjectEventWithNewObject.size()]);
		else
			deferMoveObjectEventWithNewObjectArray = new StandardEventNotificationDelegate [0];

		if(!USE_QUEUE) {
			deferCheckinEventTargets(deferBaseEventTargetsArray,deferNewObjectTargetsArray, deferMoveObjectEventWithNewObjectArray, eventKey);
		} else {
			Class[] argTypes = { 	StandardEventNotificationDelegate[].class, 
					StandardEventNotificationDelegate[].class,
					StandardEventNotificationDelegate[].class, String.class };
			Object[] args = { deferBaseEventTargetsArray, deferNewObjectTargetsArray , deferMoveObjectEventWithNewObjectArray, eventKey };
			queueNotification("deferCheckinEventTargets", argTypes, args);
		}
		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueDeferCheckinEventTargets - OUT");
	}

	protected void queueSubscriptionListenerNotification(ObjectIdentifier notificationSubscriptionOID, HashSet<ObjectReference> listenerRefs, StandardEventNotificationDelegate[] targetDelegate) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("=> queueSubscriptionListenerNotification - IN: \n");
			buf.append("      notificationSubscriptionOID = " + notificationSubscriptionOID + "\n");
			buf.append("      listenerRefs = " + listenerRefs + "\n");
			for(int i=0;i<targetDelegate.length;i++){
				buf.append("      Target Delegate = " + targetDelegate[i] + "\n");
			}
			NOTIFY_LOGGER.debug(buf);
		}

		if(!USE_QUEUE) {
			// One call, or one queue entry, per listener, each receiving the same delegate array.
			for(ObjectReference listenerRef : listenerRefs) {
				notifySubscriptionListeners(notificationSubscriptionOID, listenerRef, targetDelegate);
			}
		} else {
			Class[] argTypes = { ObjectIdentifier.class, ObjectReference.class, StandardEventNotificationDelegate[].class };
			for(ObjectReference listenerRef : listenerRefs) {
				Object[] args = { notificationSubscriptionOID, listenerRef, targetDelegate };
				queueNotification("notifySubscriptionListeners", argTypes, args);
			}
		}
		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueSubscriptionListenerNotification - OUT");
	}

	protected void queueRemoveSubscriptionTargets(StandardEventNotificationDelegate[] targetDelegates) throws WTException {
		if (DEBUG_LOGGER_ENABLED) {
			StringBuffer buf = new StringBuffer();
			buf.append("=> queueRemoveSubscriptionTargets - IN: \n");
			for(int i=0;i<targetDelegates.length;i++) {
				buf.append("      Target Delegate = " + targetDelegates[i] + "\n");
			}
			NOTIFY_LOGGER.debug(buf);
		}

		if(!USE_QUEUE) {
			removeSubscriptionTargets(targetDelegates);
		} else {
			Class[] argTypes = { StandardEventNotificationDelegate[].class };
			Object[] args = { targetDelegates };
			queueNotification("removeSubscriptionTargets", argTypes, args);
		}

		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueRemoveSubscriptionTargets - OUT");
	}

	protected void queueSubscriptionExpiration(NotificationSubscription sub) throws WTException {
		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("=> Notification.queueSubscriptionExpiration, subscription = " + sub);
		// No subscription or no expiration time means nothing is scheduled.
		if(sub == null)
			return;
		Timestamp expireTime = sub.getExpirationTime();
		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("calling getExpirationTime: " + expireTime);
		if(expireTime == null)
			return;

		Class[] argTypes = { ObjectIdentifier.class, Timestamp.class };
		Object[] args = { PersistenceHelper.getObjectIdentifier(sub), expireTime  };

		// The schedule entry is added as the administrator with access enforcement off. The
		// previous principal and enforcement flag are restored in the finally block even if
		// addEntry throws.
		WTPrincipal admin = SessionHelper.manager.getAdministrator();
		WTPrincipal principal = SessionContext.setEffectivePrincipal(admin);
		boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			notificationScheduleQueue.addEntry(admin, "expireNotificationSubscription", CLASSNAME, argTypes, args, expireTime);
		} finally {
			SessionContext.setEffectivePrincipal(principal);
			SessionServerHelper.manager.setAccessEnforced(enforce);
		}

		if(DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   queueSubscriptionExpiration - OUT");
	}

	/**
	 * Public and static because queueSubscriptionExpiration schedules it by method name on this
	 * class, with an ObjectIdentifier and a Timestamp as arguments.
	 */
	public static void expireNotificationSubscription(ObjectIdentifier subscriptionOID, Timestamp expireTime) throws WTException {
		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("=> expireNotificationSubscription() - Subscription OID: " + subscriptionOID + "; expireTime: " + expireTime);
		NotificationSubscription sub = null;
		try {
			sub = (NotificationSubscription) PersistenceServerHelper.manager.restore(subscriptionOID);
		} catch (ObjectNoLongerExistsException e) {
			return;
		}
		// Deletes only when the queued time equals the subscription's current expiration time. An
		// entry queued before the expiration was changed or cleared therefore leaves the
		// subscription alone, and the entry for the new time does the deletion.
		if (sub.getExpirationTime() != null && sameTime(expireTime, sub.getExpirationTime())) {
			ObjectReference subRef = ObjectReference.newObjectReference(sub);
			WTHashSet subScriptionssForDeletion = new WTHashSet();
			subScriptionssForDeletion.add(subRef);
			NotificationServerHelper.manager.deleteSubscriptions(subScriptionssForDeletion, false);
		} else {
			if (DEBUG_LOGGER_ENABLED)
				NOTIFY_LOGGER.debug("   expireNotificationSubscription() - different expiration times: queue = " + expireTime + ", subscription = " + sub.getExpirationTime());
		}

		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   expireNotificationSubscription() - OUT");
	}

	/**
	 * Filter the specified target object delegate by checking if it matches the target object attribute
	 * values.
	 * @param subscription CompositeNotificationSubscription to examine
	 * @param targetObjectDelegate The target object delegate to examine
	 * @param checkApplyToLatestIterationOnly If false then don't check to see if the subscription
	 * target is applied to the latest iteration only.  Otherwise, check for that attribute of the
	 * subscription target.
	 * @return true iff the target object delegate matches the target object attribute values
	 */
	protected boolean filterNotificationSubscriptionTargets(CompositeNotificationSubscription subscription, StandardEventNotificationDelegate targetObjectDelegate, boolean checkApplyToLatestIterationOnly) throws WTException {
		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("filterNotificationSubscriptionTargets - IN" +
					"  subscription: " + subscription + "; targetObjectDelegate: " + targetObjectDelegate +
					"; checkApplyToLatestIterationOnly: " + checkApplyToLatestIterationOnly);
		// Stays false when the delegate is null or the subscription has no targets. The loop stops
		// at the first matching target.
		boolean attrValuesMatch = false; // Find if there is a target object whose attribute values match
		if (targetObjectDelegate != null) {
			Iterator i = subscription.getNotifySubscriptionTargets().persistableIterator();
			while (i.hasNext() && !attrValuesMatch) {
				NotifySubscriptionTarget nst = (NotifySubscriptionTarget) i.next();
				// A latest-iteration-only target matches only when the delegate is the latest
				// iteration of its branch. When the flag passed in is false, that restriction is
				// ignored.
				if(checkApplyToLatestIterationOnly) {
					if(nst.isApplyToLatestIterationOnly()) {
						attrValuesMatch = targetObjectDelegate.isLatestIterationForBranch() &&
						nst.attributeValuesMatch(targetObjectDelegate);
					} else {
						attrValuesMatch = nst.attributeValuesMatch(targetObjectDelegate);
					}
				} else {
					attrValuesMatch = nst.attributeValuesMatch(targetObjectDelegate);
				}
			}
		}
		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("   filterNotificationSubscriptionTargets - OUT: " + attrValuesMatch);
		return attrValuesMatch;
	}

	/**
	 * @param eventKey a keyed eventKey.
	 * @param eventKeysAndCategories a collection of keyed event keys associated with @eventKey.
	 * @return a string array composed of eventKey and any additional keyed event keys.
	 * @exception WTException
	 */
	String[] getEventKeysAndCategories(String eventKey, WTStringSet eventKeysAndCategories) throws WTException {
		// The caller's set is changed in place: it receives the event key and its categories. The
		// returned array holds only the primary event keys, not the categories.
		eventKeysAndCategories.add(eventKey);

		eventKeysAndCategories.union(EventAndCategoryConfiguration.getInstance().getEventCategories(eventKey));
		String[] eventKeys = null;
		// A markup-annotate summary event is also treated as a modify summary event. Its keys and
		// categories are added to the set, and the result is {markup key, modify key}. Any other
		// key returns a one-element array.
		if(eventKey.equals("*/wt.events.summary.MarkupAnnotateSummaryEvent/")) {
			eventKeysAndCategories.add("*/wt.events.summary.ModifySummaryEvent/");
			eventKeysAndCategories.union(EventAndCategoryConfiguration.getInstance().getEventCategories("*/wt.events.summary.ModifySummaryEvent/"));
			eventKeys = new String[2];
			eventKeys[0] = eventKey;
			eventKeys[1] = "*/wt.events.summary.ModifySummaryEvent/";
		} else {
			eventKeys = new String[1];
			eventKeys[0] = eventKey;
		}
		if (DEBUG_LOGGER_ENABLED)
			NOTIFY_LOGGER.debug("getEventKeysAndCategorie - eventKeysAndCategories: " + SubscriptionTargetKey.displayWTStringSet(eventKeysAndCategories));
		return eventKeys;
	}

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
	}

	// _validateCreateDigestScheduleItem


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
	}

	// getDigestScheduleItem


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
	
	}

	// class NotificationTargets
	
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
	}

	// class SubscriberInformation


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
	
	}

	// class UserSubscriberInformationMap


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

	}

	// class NotifyEmailDistlistsAndDelegates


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

	}

	// class TypesToDelegatesMap 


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

	}

	// SubscriptionDelegatesAndSubscribers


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
	}
}
