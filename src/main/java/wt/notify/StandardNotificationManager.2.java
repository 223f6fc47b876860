package wt.notify;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import wt.events.KeyedEvent;
import wt.events.eventNotificationDelegates.NewShareEventNotificationDelegate;
import wt.events.eventNotificationDelegates.StandardEventNotificationDelegate;
import wt.events.summary.DeleteSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectNoLongerExistsException;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTStringSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.Foldered;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerHelper;
import wt.log4j.LogR;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTRuntimeException;
import wt.vc.wip.WorkInProgressServiceEvent;

public class StandardNotificationManager extends StandardManager
implements NotificationManager, NotificationManagerSvr, Serializable {

   /**
    * Selects which pair of EventTargetSubscriptionTypes flags a folder check sets.
    * SHARE_TO_FOLDER_SUBS sets only the folder flag.
    */
   enum FolderSubscriptionQualifier {
       FOLDER_SUBS,
       FROM_FOLDER_SUBS,
       TO_FOLDER_SUBS,
       SHARE_TO_FOLDER_SUBS
   }

   /**
    * Context tags placed third in each queue-args triple to say which route the delegates came
    * from.
    */
   private static String CONTAINER_CONTEXT = "CONTAINER";
   private static String FOLDER_CONTEXT = "FOLDER";
   private static String FROM_FOLDER_CONTEXT = "FROM_FOLDER";
   private static String SHARE_TO_FOLDER_CONTEXT = "SHARE_TO_FOLDER";

   private static boolean DEBUG_LOGGER_ENABLED;

   /**
    * The logger
    */
   private static final Logger NOTIFY_LOGGER = LogR.getLogger("wt.notify.notification");

   /**
    * Event keys looked up once per event in EventInformation to set isDeferableSummaryEvent and
    * ignoreWorkingCopyTargets.
    */
   static final WTStringSet DEFERABLE_EVENTS_SET;
   static final WTStringSet IGNORE_WORKING_COPY_TARGETS_FOR_EVENTS_SET;

   class NotificationEventListener extends ServiceEventListenerAdapter {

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
        * Per-target record of which subscription routes matched. It starts all false and is only
        * ever switched on.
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

           EventTargetSubscriptionTypes() {}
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
}
