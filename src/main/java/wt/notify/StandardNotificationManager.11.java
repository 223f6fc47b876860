package wt.notify;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.DomainAdministered;
import wt.admin.DomainAdministeredHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.WTStringSet;
import wt.folder.Folder;
import wt.folder.Foldered;
import wt.htmlutil.TemplateName;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainer;
import wt.inf.library.WTLibrary;
import wt.lifecycle.LifeCycleManaged;
import wt.log4j.LogR;
import wt.method.MethodServerException;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.notify.templateProcessor.X05FolderSubscriptionResource;
import wt.notify.templateProcessor.X05_FolderNotificationProcessor;
import wt.notify.templateProcessor.X05_ObjectNotificationProcessor;
import wt.org.WTPrincipalReference;
import wt.pdmlink.PDMLinkProduct;
import wt.pom.Transaction;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.projmgmt.admin.Project2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

/**
 * Implements {@link wt.notify.NotificationManager}
 */
public class StandardNotificationManager extends StandardManager implements
        NotificationManager, NotificationManagerSvr, java.io.Serializable {

    private static NotificationListCache notifyCache = null;

    private static boolean DEBUG_LOGGER_ENABLED;
    private static boolean USE_TEMPLATE;
    private static String SENDER_EMAIL;
    private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");

    // constants
    private static String DIGEST_SCHEDULE = "digestNotificationSchedule";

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
            throw new WTRuntimeException("wt.admin.adminResource", "3", null);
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

}
