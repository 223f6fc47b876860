/*
 * Listens for folder, lifecycle, content, identity, data sharing and sandbox events and sends the
 * objects they touch to the index manager. eventsToListenTo registers the event keys.
 * getTargetCollection turns each event's payload into a WTArrayList of targets. performAction
 * passes a non-empty collection to IndexPolicyHelper.manager.index. The event types checked in the
 * three methods must match, or an event is either never received or gives no targets.
 */
package wt.index;

import java.beans.PropertyVetoException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import wt.content.ContentServiceEvent;
import wt.events.KeyedEvent;
import wt.fc.IdentityServiceEvent;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.FolderServiceEvent;
import wt.inf.sharing.DataSharingServiceEvent;
import wt.inf.sharing.SharedContainerMap;
import wt.lifecycle.LifeCycleServiceEvent;
import wt.log4j.LogR;
import wt.sandbox.SandboxServiceAbandonedEvent;
import wt.sandbox.SandboxServiceCheckinEvent;
import wt.sandbox.SandboxServiceCheckoutEvent;
import wt.sandbox.SandboxServiceUndoCheckoutEvent;
import wt.services.Manager;
import wt.util.WTException;

public class GenericIndexEventListener extends IndexEventListener {


	private static final Logger indexLogger = LogR.getLogger(GenericIndexEventListener.class
			.getName());



	public GenericIndexEventListener(String name, Manager manager) {
		super(name, manager);
	}

	protected WTCollection getTargetCollection(KeyedEvent event) throws WTException {		 
		try{
			String eventType=event.getEventType();

			// Stays null for an event type matched below by no branch, and performAction skips a
			// null collection.
			WTArrayList targets=null;

			// For these events the target is already a WTCollection, which is copied into a new
			// list.
			if (eventType.equals("STATE_CHANGE")||eventType.equals("REASSIGN")){
				targets=new WTArrayList((WTCollection)event.getEventTarget());
			}else if(eventType.equals("POST_SB_ABANDONED_EVENT")||eventType.equals("POST_SB_CHECKOUT_EVENT")||eventType.equals("PRE_SB_CHECKOUT_EVENT")||eventType.equals("POST_SB_UNDO_CHECKOUT_EVENT")){
				targets=new WTArrayList((WTCollection)event.getEventTarget());
			}else if (eventType.equals("POST_SB_CHECKIN_EVENT")){
				//collect info about working copies and deprecated copies here
				SandboxServiceCheckinEvent checkInEvent=(SandboxServiceCheckinEvent) event;
				// Working copies come first; deprecated copies are appended after them.
				targets=new WTArrayList(checkInEvent.getWorkingCopies());	

				//Forcing objects to get re-indexed once it is no longer working copy...
				WTCollection deprecatedCopies=checkInEvent.getDeprecatedCopies();
				if (deprecatedCopies!=null && deprecatedCopies.size() > 0){
					targets.addAll(deprecatedCopies);
					if(indexLogger.isDebugEnabled()){
						indexLogger.debug("Indexing deprecated copies : "+deprecatedCopies.size());
					}
				}

			}else if(eventType.equals("POST_CHANGE_FOLDER")){	
				// Index the moved objects themselves so their folder path is refreshed
				WTValuedMap targetsToSources=((FolderServiceEvent)event).getTargetsToSources();
				targets = new WTArrayList(targetsToSources.wtKeySet());

			}else if(eventType.equals("POST_UPLOAD")){
				WTKeyedHashMap keyedMap = ((WTKeyedHashMap)event.getEventTarget());
				// The upload target is a keyed map, and only its keys are indexed.
				targets=new WTArrayList(keyedMap.keySet());
			}else if(eventType.equals("POST_CHANGE_IDENTITY")){
				WTKeyedHashMap keyedMap = ((WTKeyedHashMap)event.getEventTarget());
				targets=new WTArrayList(keyedMap.keySet());
				// The inherited helper is handed the same list before it is returned, so any
				// objects it adds are indexed too.
				addAllVersionsOfMasteredObjects(targets);
			}
			else if(eventType.equals("ADD_SHARE")||eventType.equals("REMOVE_SHARE")||eventType.equals("DISABLE_SHARE")||eventType.equals("ENABLE_SHARE")){

				WTCollection sharedContainerMapCollection=(WTCollection) event.getEventTarget();
				targets=new WTArrayList();

				// Each element references a SharedContainerMap. A shared object that is not
				// Indexable is dropped, so a share event can give an empty list.
				for(ObjectReference ref : (Iterable<ObjectReference>) sharedContainerMapCollection) {
					SharedContainerMap map=(SharedContainerMap)ref.getObject();
					Persistable persistable=map.getShared();
					if (persistable instanceof Indexable){
						targets.add(persistable);
					}
				}
			}else if (eventType.equals("SWITCH_SHARE")){

				WTCollection sharedContainerMapCollection=(WTCollection) event.getEventTarget();
				// As with the other share events, only the shared objects that are Indexable are
				// queued.
				targets=new WTArrayList();
				for(ObjectReference ref : (Iterable<ObjectReference>) sharedContainerMapCollection) {
					Persistable persistable=((SharedContainerMap)ref.getObject()).getShared();
					if (persistable instanceof Indexable){
						targets.add(persistable);
					}
				}
			}
			return targets;
		}
		catch(Exception e){
			// Any failure is logged at debug level and rethrown wrapped, including a
			// ClassCastException from a payload of another type.
			indexLogger.debug("****************** Indexing Event Failed to add item to the queues ******************", e);
			throw new WTException(e);
		}
	}

	protected void performAction(KeyedEvent event, WTCollection target) throws WTException, PropertyVetoException {			
		String eventType=event.getEventType();

		// A null or empty collection does nothing, so the events that end up with no Indexable
		// objects reach no index call.
		if (target!=null && target.size()>0){
			if(eventType.equals("ADD_SHARE")||eventType.equals("REMOVE_SHARE")||eventType.equals("DISABLE_SHARE")||eventType.equals("ENABLE_SHARE")||eventType.equals("SWITCH_SHARE")||eventType.equals("POST_CHANGE_FOLDER")||eventType.equals("POST_SB_ABANDONED_EVENT")|| eventType.equals("POST_SB_CHECKOUT_EVENT")||eventType.equals("PRE_SB_CHECKOUT_EVENT")||eventType.equals("POST_SB_UNDO_CHECKOUT_EVENT")||eventType.equals("POST_SB_CHECKIN_EVENT")){
				printWTCollection(event, target);

				// All three branches make the same index call with the same arguments. Only the
				// logging differs: the identity branch adds one more debug line.
				IndexPolicyHelper.manager.index(target,null,true,false);
			}else if (eventType.equals("POST_UPLOAD")||eventType.equals("STATE_CHANGE")||eventType.equals("REASSIGN")){
				printWTCollection(event, target);
				IndexPolicyHelper.manager.index(target,null,true,false);
			}else if (eventType.equals("POST_CHANGE_IDENTITY")){
				printWTCollection(event, target);
				indexLogger.debug("Indexing master "+target);
				IndexPolicyHelper.manager.index(target,null,true,false);
			}

		}
	}


	protected TreeSet<String> eventsToListenTo() {
		// A TreeSet keeps the keys sorted and drops duplicates, so the debug output below lists
		// them in order.
		TreeSet<String> events = new TreeSet<String>();
		events.add(FolderServiceEvent.generateEventKey("POST_CHANGE_FOLDER"));
		events.add(LifeCycleServiceEvent.generateEventKey("STATE_CHANGE"));
		events.add(LifeCycleServiceEvent.generateEventKey("REASSIGN"));
		events.add(ContentServiceEvent.generateEventKey("POST_UPLOAD"));
		events.add(IdentityServiceEvent.generateEventKey("POST_CHANGE_IDENTITY"));
		events.add(DataSharingServiceEvent.generateEventKey("ADD_SHARE"));
		events.add(DataSharingServiceEvent.generateEventKey("REMOVE_SHARE"));
		events.add(DataSharingServiceEvent.generateEventKey("DISABLE_SHARE"));
		events.add(DataSharingServiceEvent.generateEventKey("ENABLE_SHARE"));
		events.add(DataSharingServiceEvent.generateEventKey("SWITCH_SHARE"));
		events.add(SandboxServiceAbandonedEvent.generateEventKey("POST_SB_ABANDONED_EVENT"));
		events.add(SandboxServiceCheckoutEvent.generateEventKey("POST_SB_CHECKOUT_EVENT"));
		events.add(SandboxServiceCheckoutEvent.generateEventKey("PRE_SB_CHECKOUT_EVENT"));
		events.add(SandboxServiceUndoCheckoutEvent.generateEventKey("POST_SB_UNDO_CHECKOUT_EVENT"));		
		events.add(SandboxServiceCheckinEvent.generateEventKey("POST_SB_CHECKIN_EVENT"));	
		if(indexLogger.isDebugEnabled()){
			for(Enumeration<String> i = Collections.enumeration(events);i.hasMoreElements();){
				indexLogger.debug("\tIndexEventListener: " + i.nextElement());
			}
		}


		return events;
	}

}
