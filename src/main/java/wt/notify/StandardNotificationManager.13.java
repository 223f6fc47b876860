package wt.notify;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import org.apache.log4j.Logger;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.facade.wsl.WslFacade;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryKey;
import wt.fc.WTStringSet;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.notify.templateProcessor.BasicNotificationTemplateProcessor;
import wt.notify.templateProcessor.MultiObjectNotificationProcessor;
import wt.org.WTPrincipal;
import wt.queue.ScheduleQueue;
import wt.services.StandardManager;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTContext;
import wt.util.WTException;

/**
 * Delivers subscription email and listener notifications. Each notify, defer and cleanup step
 * either runs directly or is queued by method name, depending on USE_QUEUE.
 */
public class StandardNotificationManager extends StandardManager implements NotificationManager, NotificationManagerSvr, Serializable {

	//    ============================= PRIVATE/PROTECTED FIELDS ==============================================
	private static final String CLASSNAME = StandardNotificationManager.class.getName();

	/**
	 * Used to schedule subscription expiration at the subscription's expiration time.
	 */
	private ScheduleQueue notificationScheduleQueue;

	private static String CONTAINER_CONTEXT = "CONTAINER";
	private static String FOLDER_CONTEXT = "FOLDER";

	private static boolean DEBUG_LOGGER_ENABLED;
	private static boolean USE_QUEUE;
	private static String SENDER_EMAIL;

	private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");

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
}
