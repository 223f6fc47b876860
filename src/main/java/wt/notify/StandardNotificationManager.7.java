package wt.notify;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.admin.AdminDomainRef;
import wt.admin.AdministrativeDomainHelper;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTStringSet;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.inf.container.OrgContainer;
import wt.lifecycle.State;
import wt.log4j.LogR;
import wt.notify.NotificationSubscription.AddTargetMetaData;
import wt.notify.NotificationSubscription.DeliveryMethod;
import wt.notify.NotificationSubscription.IncludeOwnerRefSubscriber;
import wt.notify.NotificationSubscription.IncludeSubscribersParentGroups;
import wt.notify.NotificationSubscription.SubscriberRole;
import wt.notify.NotificationSubscription.SubscriberType;
import wt.notify.NotificationSubscription.SubscriptionPermission;
import wt.org.WTPrincipal;
import wt.org.WTPrincipalReference;
import wt.queue.MethodArgument;
import wt.queue.ScheduleQueue;
import wt.scheduler.PrimitiveArg;
import wt.scheduler.ScheduleItem;
import wt.scheduler.ScheduleMethodArg;
import wt.scheduler.StandardSchedulingService;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.type.TypedUtility;
import wt.util.EnumeratorVector;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * Most subscription queries here turn their Persistable arguments into ObjectReferences and pass
 * them on to dataModelManager. Null arguments stay null rather than being rejected.
 */
public class StandardNotificationManager extends StandardManager
        implements NotificationManager, NotificationManagerSvr, java.io.Serializable {
    private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");
    /**
     * This flag guards every debug call, so that the log strings are only built when it is set.
     */
    private static boolean DEBUG_LOGGER_ENABLED;
    private static NotificationDataModelManager dataModelManager;
    private static final String CLASSNAME = StandardNotificationManager.class.getName();
    private ScheduleQueue digestNotificationScheduleQueue;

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
                for (Iterator i3 = subTargets.persistableIterator(); i3.hasNext(); ) {
                    NotifySubscriptionTarget target = (NotifySubscriptionTarget) i3.next();
                    String targetType = target.getTargetType();

                    // This list is rebuilt for each target, so it only holds delegates whose type
                    // that particular target accepts.
                    ArrayList validDelegates = new ArrayList();
                    for (Iterator iterator3 = typesToDelegates.iterator(); iterator3.hasNext(); ) {
                        TypesToDelegatesMap localComp = (TypesToDelegatesMap) iterator3.next();
                        if (localComp.containsType(targetType)) {
                            validDelegates.addAll(localComp.getDelegateList());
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

}
