package wt.notify;
import com.ptc.core.meta.type.runtime.server.TypeModel;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import wt.admin.AdministrativeDomainHelper;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.summary.DeleteSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTStringSet;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.org.UserNotFoundException;
import wt.preference.PreferenceInstance;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.services.applicationcontext.implementation.DefaultServiceProvider;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTProperties;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServiceEvent;
import wt.vc.wip.Workable;

/**
 * <PRE>
 * StandardNotificationManager
 * The Standard Notification Service Manager supports object subscription
 * and policy based notifications.  The Manager also listens for particular
 * events and processes the affected notification targets.
 *
 * </PRE>
 */

public class StandardNotificationManager extends StandardManager implements NotificationManager, NotificationManagerSvr, Serializable {

    private static final String CLASSNAME =
            StandardNotificationManager.class.getName();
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

    private static String CONTAINER_CONTEXT = "CONTAINER";
    private static String FROM_CONTAINER_CONTEXT = "FROM_CONTAINER";
    private static String FOLDER_CONTEXT = "FOLDER";
    private static String FROM_FOLDER_CONTEXT = "FROM_FOLDER";
    private static String SHARE_TO_FOLDER_CONTEXT = "SHARE_TO_FOLDER";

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

    private static boolean DEBUG_LOGGER_ENABLED = false;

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

    private static final Logger POLICY_LOGGER = LogR.getLogger("wt.notify.policy");
    private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");
    private static WTProperties notifyProperties = null;

    private static NotificationDataModelManager dataModelManager;
    private static DeferredEventNotificationManager deferredEventManager;

    /**
     * Event keys of the check-in events
     */
    static final WTStringSet ALL_CHECKIN_EVENTS_SET;

    /**
     * Event keys of the new version events
     */
    static final WTStringSet ALL_NEW_VERSION_EVENTS_SET;

    /**
     * List of events that should be deferred until the object is checked in
     */
    static final WTStringSet DEFERABLE_EVENTS_SET;

    // Event types for which working copy targets are ignored
    static final WTStringSet IGNORE_WORKING_COPY_TARGETS_FOR_EVENTS_SET;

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
            // The file name is opened as given. A relative name is resolved against the process
            // working directory. A missing or unreadable file ends class loading through the catch
            // block below.
            String notify_props = p.getProperty("wt.notify.properties", "notify.properties");
            notifyProperties.load(new BufferedInputStream(new FileInputStream(notify_props)));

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

}
