package wt.notify;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AdHocAccessKey;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainManagerEvent;
import wt.admin.Selector;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTStringSet;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.preference.PreferenceServiceEvent;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.queue.ProcessingQueue;
import wt.queue.QueueHelper;
import wt.queue.ScheduleQueue;
import wt.queue.StandardQueueService;
import wt.queue.WtQueue;
import wt.services.ManagerServiceFactory;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.IterationInfo;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressServiceEvent;

/**
 * Notification manager service. It keeps notification lists per selector, moves subscriptions
 * between versions of an object, grants ad hoc rights on subscriptions and owns the notification,
 * schedule and digest queues.
 */
public class StandardNotificationManager extends StandardManager implements NotificationManager, NotificationManagerSvr, Serializable {
    private ProcessingQueue notificationQueue;
    private ScheduleQueue notificationScheduleQueue;
    private ScheduleQueue digestNotificationScheduleQueue;
    private static boolean DEBUG_LOGGER_ENABLED;
    private static long QUEUE_INTERVAL;
    private static final Logger NOTIFY_LOGGER = wt.log4j.LogR.getLogger("wt.notify.notification");

    private static String WFSYNCHROBOT_SUBS_REVISE_ACTION;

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

}
