/*
 * Turns persistence events into index queue requests. A subclass names the events it wants, and
 * the constructor subscribes to them. For each vetoable multi-object event, the target collection
 * is filtered and passed to performAction. Filtering keeps Indexable objects, refreshes them
 * except on delete events, drops ignored types, sorts out working copies and can check indexing
 * rules before queueing. Delete info can be stored per method call with addToCache and claimed
 * once through getObjectsToDeleteFromCache.
 */
package wt.index;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.method.MethodLocal;
import wt.pom.PersistenceException;
import wt.services.Manager;
import wt.services.ServiceEventListenerAdapter;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

abstract class IndexEventListener extends ServiceEventListenerAdapter {
	private static final Logger indexLogger = LogR.getLogger(IndexEventListener.class.getName());
	private Manager manager;
	private static ReferenceFactory rf = new ReferenceFactory();
	/**
	 * MethodLocal gives each server method invocation its own map. Keys are the persistable's
	 * toString, and values carry its reference string and object id.
	 */
	private static MethodLocal<Map<String, IndexDeleteInfo>> deletedObjectCache = new MethodLocal<Map<String, IndexDeleteInfo>>();

	public IndexEventListener(String conceptualClassname, Manager serviceManager) {
		super(conceptualClassname);
		this.manager = serviceManager;
		// eventsToListenTo is called here, before subclass fields are initialized, so the set it
		// returns must not depend on subclass instance state.
		subscribe(eventsToListenTo());
	}

    public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
    	try {
    		// If indexing is disabled or the event is not a KeyedEvent, the event is ignored.
    		if (IndexConstants.INDEX_ENABLED && event instanceof KeyedEvent) {
    			KeyedEvent kevent = (KeyedEvent) event;
    			WTCollection indexableCollection = getTargetCollection(kevent);
    			indexLogger.debug(kevent.getEventType() +  "......." + indexableCollection);
    			performAction(kevent, filterTargetCollection(indexableCollection, kevent));
    		}
        }
        catch (Exception exception){
        	indexLogger.debug("****************** Indexing Event Failed to add item to the queues ******************", exception);
        	throw new WTException(exception);
        }
    }

	protected abstract void performAction(KeyedEvent event,
			WTCollection targets) throws WTException, PropertyVetoException;

	private WTCollection filterTargetCollection(WTCollection collection,
			KeyedEvent kevent) throws WTException, WTPropertyVetoException {
		String eventType = kevent.getEventType();
		// A null target becomes an empty list, so performAction then receives an empty collection
		// instead of null.
		if (collection == null) {
			collection = new WTArrayList();
		}
		WTCollection indexableCollection = collection.subCollection(Indexable.class);
		// Objects being deleted are not refreshed. On other events, REMOVE_DELETE drops any member
		// that no longer exists in the database.
		if (!eventType.equals("POST_DELETE") && !eventType.equals("PRE_DELETE")) {
			RefreshSpec spec = new RefreshSpec();
			spec.setDeleteAction(RefreshSpec.REMOVE_DELETE);
			CollectionsHelper.manager.refresh(indexableCollection, spec);
		}
		// The filter works on the collection in place; its return value is not used.
		IndexConstants.filterIgnoredTypes(indexableCollection);
		return filterCollectionBeforeQueue(indexableCollection, eventType);
	}

	protected abstract WTCollection getTargetCollection(KeyedEvent event)
			throws WTException;

	protected abstract Set<String> eventsToListenTo();

	/**
	 * Registers this listener once for each event type in the set.
	 */
	public void subscribe(Set<String> eventTypes) {
		Iterator<String> iterator = eventTypes.iterator();
		while (iterator.hasNext()) {
			String eventType = iterator.next();
			this.manager.getManagerService().addEventListener(this, eventType);
		}
	}

	public void unsubscribe(TreeSet<String> eventTypes) throws WTException {
		indexLogger.debug("Indexing: unsubscribe to " + eventTypes);
		Iterator<String> iterator = eventTypes.iterator();
		while (iterator.hasNext()) {
			String eventType = iterator.next();
			this.manager.getManagerService().removeEventListener(this, eventType);
		}
	}

	protected void printWTCollection(KeyedEvent kevent,
			WTCollection indexableCollection) {
		 // The dump runs only at debug level, so nothing is queried otherwise.
		 if (indexLogger.isDebugEnabled()) {
			// Disable all access controls so we can see all objects
			boolean enforce = SessionServerHelper.manager.setAccessEnforced(false);
			try {
				Iterator x = indexableCollection.referenceIterator();
				indexLogger.debug("StandardIndexPolicyManager: Index eventKey: " + kevent.getEventKey()
						+ ": eventType = " + kevent.getEventType()
						+ ": event Target " + kevent.getEventTarget());
				indexLogger.debug("StandardIndexPolicyManager: There are " + indexableCollection.size()
						+ " objects in the indexableCollection");
				while (x.hasNext()) {
					Object obj = x.next();
					indexLogger.debug("StandardIndexPolicyManager: The target object: " + obj);
					indexLogger.debug("StandardIndexPolicyManager: The target object class: " + obj.getClass().getName());
				}
			} catch (Exception e) {
				// Errors are logged and swallowed, so debug output can never fail the event.
				indexLogger.error("printWTCollection: Caught exception, grounding out ", e);
			} finally {
				// Reset access enforcement to its previous value
				SessionServerHelper.manager.setAccessEnforced(enforce);
			}
		}
	}

	private WTCollection removeCheckedOutObjects(WTCollection collection, String eventType) throws WTException {
		WTCollection indexableCollection = new WTArrayList();
		WTCollection privateWorkingCopies = new WTArrayList();
		if (collection != null && collection.size() > 0) {
			indexLogger.debug("removeCheckedOutObjects: starting with a collection of " + collection);
			Iterator ita = collection.persistableIterator();
			while (ita.hasNext()) {
				Object obj = ita.next();
				// Objects that are not Workable count as neither kind of working copy, so they
				// always pass this filter.
				Boolean isWorkingCopy = obj instanceof Workable? Boolean.valueOf(WorkInProgressHelper.isWorkingCopy((Workable) obj)): Boolean.valueOf(false);
				Boolean isPrivateWorkingCopy = obj instanceof Workable? WorkInProgressHelper.isPrivateWorkingCopy((Workable) obj): Boolean.valueOf(false);
				// Private working copies are tested first, so they never reach the returned
				// collection, whatever INDEX_WORKING_COPY says. Other working copies are kept only
				// when INDEX_WORKING_COPY is true. For example, a plain working copy is dropped
				// when the flag is false and kept when it is true.
				if (isPrivateWorkingCopy.booleanValue()) {
					privateWorkingCopies.add(obj);
				} else if (IndexConstants.INDEX_WORKING_COPY || !isWorkingCopy.booleanValue()) {
					indexableCollection.add(obj);
				}
			}	

			// On POST_DELETE, private working copies are only dropped. Otherwise their index
			// entries are removed at once, with a null event type.
			if (privateWorkingCopies.size() > 0 && !"POST_DELETE".equals(eventType)) {
				Map<String, IndexDeleteInfo> deleteInfos = getDeleteInfos(privateWorkingCopies);
				IndexPolicyHelper.manager.removeIndex(new ArrayList<IndexDeleteInfo>(deleteInfos.values()), null);				
			}
		}
		return indexableCollection;
	}

	private WTCollection filterCollectionBeforeQueue(WTCollection collection,	String eventType) throws WTException {
		WTCollection modCollection = removeCheckedOutObjects(collection, eventType);
		if (IndexConstants.CHECK_INDEXING_RULES_BEFORE_QUEUE
				&& modCollection != null && modCollection.size() > 0) {
			// Passing true lets the rule check remove previous entries. Only objects that pass the
			// rules are returned.
			modCollection = IndexPolicyHelper.manager. checkIndexingRule(modCollection, null, true);
		}
		return modCollection;
	}

	/**
	 * Adds all versions of any mastered resource in
	 * the given collection.
	 * @param collection A collection of Objects.
	 * @throws PersistenceException
	 * @throws WTException
	 * @see VersionControlHelper#allVersionsOf(wt.fc.collections.WTCollection, Class)
	 **/
	protected void addAllVersionsOfMasteredObjects(WTCollection collection)
			throws PersistenceException, WTException {
		// Only Mastered members are expanded, and every Iterated version of them is appended to
		// the caller's collection in place.
		WTCollection indexableCollection = collection.subCollection(Mastered.class);
		if (indexableCollection != null && indexableCollection.size() > 0) {
			collection.addAll(getAllVersionsOf(indexableCollection));
		}
	}

	private QueryResult getAllVersionsOf(WTCollection collection)
			throws PersistenceException, WTException {
		return VersionControlHelper.service.allVersionsOf(collection,
				Iterated.class);
	}

	private Map<String, IndexDeleteInfo> getDeleteInfos(WTCollection collection)
			throws WTException {
		Map<String, IndexDeleteInfo> result = new HashMap<String, IndexDeleteInfo>();
		Iterator<Persistable> ita = collection.persistableIterator();
		while (ita.hasNext()) {
			Persistable obj = (Persistable) ita.next();
			// The map is keyed by the object's toString, so two objects with equal strings keep
			// only the last DeleteInfo.
			long id = obj.getPersistInfo().getObjectIdentifier().getId();
			IndexDeleteInfo deleteInfo = new IndexDeleteInfo(rf.getReferenceString(obj), id);
			result.put(obj.toString(), deleteInfo);
		}
		return result;
	}

	protected void addToCache(WTCollection collection) throws WTException {
		// The first call in a method context creates the map. Later calls merge into it, and a
		// newer entry replaces one with the same key.
		Map<String, IndexDeleteInfo> x = deletedObjectCache.get();
		if (x == null) {
			x = new HashMap<String, IndexDeleteInfo>();
			deletedObjectCache.set(x);
		}
		x.putAll(getDeleteInfos(collection));
	}

	public List<IndexDeleteInfo> getObjectsToDeleteFromCache(WTCollection target) {
		List<IndexDeleteInfo> collection = new ArrayList<IndexDeleteInfo>();
		Iterator<WTReference> ita = target.iterator();
		Map<String, IndexDeleteInfo> map = deletedObjectCache.get();
		if (map != null) {
			while (ita.hasNext()) {
				WTReference reference = (WTReference) ita.next();
				// remove hands each cached entry out at most once. Targets without an entry are
				// skipped, and if nothing was cached the list is empty.
				IndexDeleteInfo info = (IndexDeleteInfo) map.remove(reference.toString());
				if (info != null) {
					collection.add(info);
				}
			}
		}
		return collection;
	}

}
