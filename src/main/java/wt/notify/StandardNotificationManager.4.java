package wt.notify;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.admin.PolicyRuleAlreadyExistsException;
import wt.admin.PolicyRuleDoesNotExistException;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTStringSet;
import wt.fc.batch.DeleteBatchSpec;
import wt.inf.container.OrgContainer;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.notify.templateProcessor.DigestNotification;
import wt.notify.templateProcessor.DigestNotificationData;
import wt.notify.templateProcessor.DigestNotificationProcessor;
import wt.org.WTOrganization;
import wt.org.WTPrincipalReference;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.pom.UniquenessException;
import wt.preference.PreferenceHelper;
import wt.preference.PreferenceInstance;
import wt.query.ClassTableExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.type.TypedUtility;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class StandardNotificationManager extends StandardManager
        implements NotificationManager, NotificationManagerSvr, java.io.Serializable {

    /**
     * Gates the debug-level log calls on NOTIFY_LOGGER throughout this class.
     */
    private static boolean DEBUG_LOGGER_ENABLED;

    /**
     * Used as the sender address for every digest email built here.
     */
    private static String SENDER_EMAIL;
    /**
     * Preference keys. The schedule decides whether a limit is read at a given level, and the
     * limit is the number of pending entries that triggers an immediate digest.
     */
    private static String DIGEST_SCHEDULE = "digestNotificationSchedule";
    private static String DIGEST_LIMITATION = "digestEntriesSizeLimitation";

    // separate logging for policy-related events
    private static final Logger POLICY_LOGGER = LogR.getLogger("wt.notify.policy");
    /**
     * Notification delivery and digest tracing go to this logger. Rule create and delete go to
     * POLICY_LOGGER.
     */
    private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");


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
                    "wt.admin.adminResource", "19", objs);
        }

        if (principal_refs.size() == 0) {
            Object[] objs = {"principal_refs", ""};
            throw new WTInvalidParameterException(null,
                    "wt.admin.adminResource", "18", objs);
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
            throw new WTInvalidParameterException(null, "wt.admin.adminResource", "19", objs);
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


}
