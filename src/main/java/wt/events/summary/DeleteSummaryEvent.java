package wt.events.summary;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.WTStringSet;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.CabinetBased;
import wt.folder.Folder;
import wt.folder.FolderHelper;
import wt.notify.Notifiable;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * SummaryEvent for object deletion.
 */
public class DeleteSummaryEvent extends StandardSummaryEvent implements
		java.io.Serializable {
	static final long serialVersionUID = 1;

	private static final String RESOURCE = "wt.events.summary.summaryResource";

	/** the CLASS name */
	private static final String CLASSNAME = DeleteSummaryEvent.class.getName();

	/** keep track of each transaction activity */
	private ArrayList transactionStack = new ArrayList();

	/** keep track of objects involved (based on oid) */
	private WTHashSet targetIDs = new WTHashSet();

	/**
	 * Hashmap used to collect information about the Folders associated with instance of
	 * Folder-based objects being deleted.
	 */
	private HashMap<ObjectIdentifier,EventTargetFolderInfo> targetFolderInfo = new HashMap<ObjectIdentifier,EventTargetFolderInfo>();


	/**
	 * Inner class used to store information about the Folders that contained target deleted Folder-based
	 * objects, including their OIDs, path names, and the event types associated with those Folders.
	 */
	public static final class EventTargetFolderInfo implements Serializable {
		
		static final long serialVersionUID = 1;

		private ObjectIdentifier oid = null;
		private String path = null;
		private WTStringSet eventSet = null;

		EventTargetFolderInfo (ObjectIdentifier oid, String path, WTStringSet eventSet) {
			this.oid = oid;
			this.path = path;
			this.eventSet = eventSet;
		}

		public ObjectIdentifier getOid() {
			return oid;
		}

		public void setOid(ObjectIdentifier oid) {
			this.oid = oid;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public WTStringSet getEventSet() {
			return eventSet;
		}

		public void setEventSet(WTStringSet eventSet) {
			this.eventSet = eventSet;
		}
	}

	
	/**
	 * Gets the complete call stack during a transaction.
	 */
	public ArrayList getTransactionStack() {
		return transactionStack;
	}

	/**
	 * Sets the complete call stack during a transaction.
	 */
	@Override
	public void setTransactionStack(ArrayList aList) {
		transactionStack = aList;
	}
	
	/**
	 * Sets the ids of the objects involved.
	 */
	public void setTargetIDs(final WTHashSet value) {
		targetIDs = value;
	}

	/**
	 * Gets the ids of the objects involved.
	 */
	public WTHashSet getTargetIDs() {
		return targetIDs;
	}

	/**
	 * Object constructor
	 */
	public DeleteSummaryEvent(String event) {
		super(event);
	}

	/**
	 * Returns the Summary Event that tracks object deletion as important events.
	 * @exception WTException
	 */
	public static DeleteSummaryEvent getSummaryEvent() throws WTException {
		return (DeleteSummaryEvent) StandardSummaryEvent
				.getSummaryEvent(DeleteSummaryEvent.class);
	}

	/**
	 * Adds objects to be deleted to the contributor queue.
	 * @param object
	 * @exception WTException
	 */
	public void contribute(Notifiable object) throws WTException {
		WTArrayList collection = new WTArrayList(1);
		collection.add(object);
		contribute(collection);
	}

	/**
	 * Adds a collection of objects to be deleted to the contributor queue.  Working
	 * copies are ignored, and the Folders of CabinetBased objects are recorded.
	 * @param collection
	 * @exception WTException
	 */
	public void contribute(WTCollection collection) throws WTException {
		// first do a sanity check
		if (collection == null || collection.isEmpty()) {
			// A null or empty collection is passed straight to the parent so its own handling of
			// that case applies; no filtering or folder lookup is done.
			super.contribute(collection);
			return;
		}

		WTArrayList forSuperlist = new WTArrayList();
		WTArrayList ignorelist = new WTArrayList();

		/**
		 * Based on the collection object's type and WIP state, add to forSuperlist or ignorelist.
		 **/
		Persistable object = null;
		// Objects that are not Notifiable land in neither list, so they are dropped without being
		// printed as ignored.
		for (Iterator it = collection.persistableIterator(); it.hasNext();) {
			object = (Persistable) it.next();
			if (object instanceof Notifiable) {
				if (object instanceof Workable) {
					// Only non-Workable objects and Workable objects that are not working copies
					// reach the parent; working copies go to the ignore list.
					if (!WorkInProgressHelper.isWorkingCopy((Workable) object)) {
						forSuperlist.add(object);
					} else {
						// working copies are ignored
						ignorelist.add(object);
					}
				} else {
					forSuperlist.add(object);
				}
			}
		}

		/** print ignored object to the output file **/
		if (!ignorelist.isEmpty()) {
			// Ignored objects are printed through the shared summary event instance, not through
			// this instance.
			printTargetObjects(DeleteSummaryEvent.getSummaryEvent(), ignorelist,
					"Object(s) ignored from the");
		}

		/** do the actual work **/
		if (!forSuperlist.isEmpty()) {
			
			// Holds only CabinetBased objects that need there Folders identified.
			final WTArrayList forFolders = new WTArrayList();
			
			for (Notifiable objectToDelete : (Collection<Notifiable>) forSuperlist.persistableCollection()) {
				ObjectIdentifier objToDeleteOid = getTargetID(objectToDelete);

				if (objectToDelete instanceof CabinetBased) {
					// Without an oid the target cannot be checked against the collected ids, so
					// its folder is always looked up.
					if ((objToDeleteOid == null)) {
						forFolders.add(objectToDelete);
					} else {
						WTHashSet targetIds = getTargetIDs();
						// The id check runs before super.contribute below, which is what makes an
						// id already present here mean the object was contributed earlier; a null
						// id set counts as none collected.
						if((targetIds == null) || !(targetIds.contains(objToDeleteOid))) {
							// Folder information is only collected once per target object.
							forFolders.add(objectToDelete);
						}
					}
				}

				/**
				 * Keep a reference on all objects being deleted.
				 **/
				if (objToDeleteOid != null) {
					addToGlobalDeletedTargetMap(objToDeleteOid);
				}

				// Each object is contributed one at a time, after the folder decision and global
				// registration for that object.
				super.contribute(objectToDelete);
			}
			
			/*
			 * If there are CabinetBased objects for which we have not yet identified the Folder
			 * information, then we identify that information here.
			 */ 
			if(!forFolders.isEmpty()) {
				// Folder lookup runs once for the whole batch after the loop, so the folder
				// helpers are called with every pending object together.
				collectEventTargetFolderInfos(forFolders);
			}
		}
		return;
	}

	
	/**
	 * Collect the information about the Folders associated with each instance of a Folder-based object
	 * out of the passed in collection.
	 * @param forFolders The collection of Folder-based objects that were passed to contribute().
	 * @throws WTException Thrown if their was an error locating the appropriate Folder information.
	 */
	private void collectEventTargetFolderInfos(final WTCollection forFolders) throws WTException {
		
		// Access checks are turned off so folders the current user cannot read are still resolved;
		// the previous setting is returned for restoring.
		final boolean reEnableAccess = SessionServerHelper.manager.setAccessEnforced(false);
		try {
			
			// Both maps are built from the same collection, so each object is looked up by the
			// same key in each.
			final WTValuedMap objectToFolderMap = FolderHelper.getCabinetBasedToFolderMap(forFolders);
			final WTKeyedMap objectToPathMap = FolderHelper.getCabinetBasedToPathMap(forFolders);
			
			for(Object cabinetBasedObjectDirty : forFolders.persistableCollection()) {
			
				CabinetBased cabinetBasedObject = (CabinetBased)cabinetBasedObjectDirty;
				Folder folder = (Folder)objectToFolderMap.getPersistable(cabinetBasedObject);
				
				// Objects with no folder, or whose folder is not Notifiable, get no entry, so the
				// getters below return null for them.
				if(folder == null) {
					continue;
				}
				
				if(!(folder instanceof Notifiable)) {
					continue;
				}

				ObjectIdentifier cabinetBasedObjectOID = getTargetID(cabinetBasedObject);
				ObjectIdentifier folderOID = PersistenceHelper.getObjectIdentifier(folder);
				String filePath = (String)objectToPathMap.get(cabinetBasedObject);
				WTStringSet eventSet = ((Notifiable)folder).getEventSet();
			
				// A later entry for the same oid replaces the earlier one; an object with no oid
				// is stored under a null key.
				targetFolderInfo.put(cabinetBasedObjectOID, new EventTargetFolderInfo(folderOID, filePath, eventSet));
			}
		} finally {
			// Restored in finally so an exception from the folder helpers never leaves access
			// enforcement turned off.
			SessionServerHelper.manager.setAccessEnforced(reEnableAccess);
		}
		
	}
	
	/**
	 * Returns the live map, so changes made by callers are seen by this event.
	 */
	public HashMap<ObjectIdentifier,EventTargetFolderInfo> getTargetFolderInfo() {
		return this.targetFolderInfo;
	}

	public EventTargetFolderInfo getTargetFolderInfo(ObjectIdentifier oid) {
		return targetFolderInfo.get(oid);
	}

	/**
	 * Null when no folder info was recorded for the oid, as for working copies or objects whose
	 * folder was skipped.
	 */
	public ObjectIdentifier getTargetFolderOid(ObjectIdentifier oid) {
		EventTargetFolderInfo etfi = (EventTargetFolderInfo)(targetFolderInfo.get(oid));
		if(etfi != null) {
			return etfi.getOid();
		} else {
			return null;
		}
	}

	public String getTargetFolderPath(ObjectIdentifier oid) {
		EventTargetFolderInfo etfi = (EventTargetFolderInfo)(targetFolderInfo.get(oid));
		if(etfi != null) {
			return etfi.getPath();
		} else {
			return null;
		}
	}
	
	public WTStringSet getTargetFolderEventSet(ObjectIdentifier oid) {
		EventTargetFolderInfo etfi = (EventTargetFolderInfo)(targetFolderInfo.get(oid));
		if(etfi != null) {
			return etfi.getEventSet();
		} else {
			return null;
		}
	}
}
