package wt.ixb.actor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.doc.WTDocument;
import wt.enterprise.RevisionControlled;
import wt.epm.EPMDocument;
import wt.facade.ixb.IxbElement;
import wt.facade.ixb.IxbHndCommonHelper;
import wt.facade.ixb.profile.ProfilePoint;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforhandlers.ClassExporterImporter;
import wt.ixb.publicforhandlers.ExpImpForVersionedObject;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.util.IXBVersionHelper;
import wt.log4j.LogR;
import wt.part.WTPart;
import wt.session.SessionHelper;
import wt.ufid.Ufid;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationInfo;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionInfo;
import wt.vc.Versioned;
import wt.vc.wip.WorkInProgressServerHelper;

/**
 * Import actor for versioned objects that reuses an object already in the database when one
 * matches the XML element, and otherwise creates a new object, version or iteration. Only new
 * objects and objects flagged for update go on to attribute import, master save and store.
 */
public class PickingExistingObjectActorForVersioned extends ActorTemplateForVersioned {

	private static final Logger log = LogR.getLogger( PickingExistingObjectActorForVersioned.class.getName() );

	private static final String RESOURCE = "wt.ixb.publicforhandlers.ixbResource";

	private boolean ignoreLinks = true;

	public PickingExistingObjectActorForVersioned() {
	}

	/**
	 * Creates the object or returns the object if it already exists. Creates an
	 * object if it does not exist.
	 */
	@Override
	public Object createObject(ClassExporterImporter exporter, IxbElement ixbElement, Importer importer, Object object) throws WTException {
		String versionId = ixbElement.getValue("versionInfo/versionId");
		boolean isViewVersion = IxbHndHelper.isViewVersion(ixbElement);
		ExpImpForVersionedObject actor = (ExpImpForVersionedObject) exporter;

		Persistable thisObj = (Persistable) object;
		if (thisObj == null) { // may be null because this actor could be called
								// directly (not as an overrideCallToSuper)
			thisObj = (Persistable) actor._findAmongExistingObjects(ixbElement, importer);
		}
		// An existing object is returned as is. Its lifecycle is not re-imported, but it is moved
		// onto the master found for the element.
		if (thisObj != null) {
			actor.addFoundObject(thisObj);

			Mastered foundIxbObjectMaster = actor.getMaster(ixbElement, importer);
			try {
				if (foundIxbObjectMaster != null && (thisObj instanceof Iterated)) {
					((Iterated) thisObj).setMaster(foundIxbObjectMaster);
				}
			} catch (WTPropertyVetoException e) {
				throw new WTException(e);
			}

			importer.SetMustImportLifeCycle(false);
			return thisObj;
		}

		// From here on a new object, version or iteration is being built, so its lifecycle must be
		// imported.
		importer.SetMustImportLifeCycle(true);

		Versioned newObject = null;
		Mastered ixbObjectMaster = actor.getMaster(ixbElement, importer);

		// if master == null that means that there is not an existing master in
		// the database
		// corresponding to the XML document being imported and we must create
		// one.
		if (ixbObjectMaster == null) {

			// A view version needs an existing master. Without one, the import fails rather than
			// creating a new master.
			if (isViewVersion) {
				String versionLevel = ixbElement.getValue("versionInfo/versionLevel");
				throw new WTException(
						WTMessage.getLocalizedMessage(RESOURCE, "EXISTING_VERSION_NOT_FOUND_FOR_VIEW_VERSION_IMPORT", new String[] {
								exporter.getObjectDisplayID(ixbElement, importer), versionId, versionLevel }));
			}

			// we try to find matching old object in XML doc
			String iteratedMasterUfid = null;
			iteratedMasterUfid = ixbElement.getValue("masterUfid");
			// If the master was created earlier in this same import, it is looked up by the old
			// master ufid from the XML, so iterations of one master share a single new master.
			if (iteratedMasterUfid != null) { // look up the master created
				// during this import for the
				// old iterated master UFID
				ixbObjectMaster = (Mastered) IxbHndHelper.getNewObjectByOldObjectId(iteratedMasterUfid, importer);
			}

			// we tried to look for a matching preexisting master using
			// iteratedMasterUfid above,
			// but if there wasn't one, we then have to create it
			if (ixbObjectMaster == null) {
				newObject = actor.createNewObject(ixbElement, importer); // creates a new object with its own master
			} else { // we found a matching master in the XML doc, use it.
				newObject = actor.createEmptyObject(ixbElement, importer, ixbObjectMaster);
			}
		} else { // a matching master has been found, so we want to create a new
					// version/iteration of it.
			actor.addFoundMaster(ixbObjectMaster);

			newObject = actor.createEmptyObject(ixbElement, importer, ixbObjectMaster);

			// remember the latest existing iteration for type constraint checks
			if (importer.isCheckTypeConstraints()) {
				Iterated prevIterationObject = IXBVersionHelper.getLatestIteration(ixbObjectMaster);
				if (prevIterationObject != null) {
					String ufid = ixbElement.getValue("ObjectID/ufid");
					// The key is suffixed with the element's ufid so that each imported object
					// keeps its own previous iteration. If the element has no ufid, the suffix is
					// the text "null".
					importer.generalContext.put("PREVIOUS_ITERATION_OBJ" + ufid, prevIterationObject);
				}
			}

		}

		if (newObject == null) {
			throw new WTException("newly created object is null.");
		}

		try {
			// A new node under an existing master needs iteration and version info before
			// storeObjects inserts it. If either is missing there, storeObjects throws.
			if (actor.isObjectNew(newObject) && !(actor.isObjectNew(ixbObjectMaster))) {
				if (newObject.getIterationInfo() == null) {
					newObject.setIterationInfo(IterationInfo.newIterationInfo());
				}
				if (newObject.getVersionInfo() == null) {
					newObject.setVersionInfo(VersionInfo.newVersionInfo());
				}
			}

			return newObject;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}

	}

	/**
	 * Imports the attributes of the objects that have just been created or for
	 * which updates hve been requested.
	 * 
	 * Attributes of existing objects that have not been requested to be updated
	 * are ignored.
	 */
	@Override
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributes(ClassExporterImporter exporter, List<IxbHndHelper.ElementObjectPair> instanceTransforms,
			Importer importer) throws WTException {
		LOGGER.info("PickingExistingObjectActorForVersioned.importObjectsAttributes() start");

		ExpImpForVersionedObject actor = (ExpImpForVersionedObject) exporter;
		ArrayList<Integer> originalIndexes = new ArrayList<Integer>();
		List<IxbHndHelper.ElementObjectPair> items = new ArrayList<IxbHndHelper.ElementObjectPair>();
		int size = (instanceTransforms == null) ? 0 : instanceTransforms.size();
		for (int i = 0; i < size; i++) {
			IxbHndHelper.ElementObjectPair pair = instanceTransforms.get(i);
			if (actor.isObjectNew(pair.object) || actor.isUpdateObject(pair.object)) {
				originalIndexes.add(i);
				items.add(pair);
			}
		}
		size = (items == null) ? 0 : items.size();
		if (size > 0) {
			// The superclass sees only the filtered subset, so its result is indexed the same way
			// as items. originalIndexes maps each position back into instanceTransforms, which is
			// what the loop below relies on.
			List<IxbHndHelper.ElementObjectPair> updated = super.importObjectsAttributes(exporter, items, importer);
			for (int i = 0; i < size; i++) {
				// Write the returned objects back into the caller's list at their original
				// positions. Pairs that were filtered out keep their object unchanged, so the
				// returned list always has the same size and order as the input.
				IxbHndHelper.ElementObjectPair pair = instanceTransforms.get(originalIndexes.get(i));
				pair.object = updated.get(i).object;
			}
		}

		LOGGER.info("PickingExistingObjectActorForVersioned.importObjectsAttributes() end");

		return instanceTransforms;
	}

	@Override
	public List<IxbHndHelper.ElementObjectPair> importObjectsAttributesAfterStore(ClassExporterImporter exporter,
			List<IxbHndHelper.ElementObjectPair> instanceTransforms, Importer importer) throws WTException {
		LOGGER.info("PickingExistingObjectActorForVersioned.importObjectsAttributesAfterStore() start");

		ExpImpForVersionedObject actor = (ExpImpForVersionedObject) exporter;

		ArrayList<Integer> originalIndexes = new ArrayList<Integer>();
		List<IxbHndHelper.ElementObjectPair> items = new ArrayList<IxbHndHelper.ElementObjectPair>();

		int size = (instanceTransforms == null) ? 0 : instanceTransforms.size();
		for (int i = 0; i < size; i++) {
			IxbHndHelper.ElementObjectPair pair = instanceTransforms.get(i);
			if (actor.isObjectNew(pair.object) || actor.isUpdateObject(pair.object)) {
				originalIndexes.add(i);
				items.add(pair);
			}
		}

		size = (items == null) ? 0 : items.size();
		if (size > 0) {
			// Same filter and write-back as importObjectsAttributes, but applied after the objects
			// have been stored.
			List<IxbHndHelper.ElementObjectPair> updated = super.importObjectsAttributesAfterStore(exporter, items, importer);
			for (int i = 0; i < size; i++) {
				IxbHndHelper.ElementObjectPair pair = instanceTransforms.get(originalIndexes.get(i));
				pair.object = updated.get(i).object;
			}
		}

		LOGGER.info("PickingExistingObjectActorForVersioned.importObjectsAttributesAfterStore() end");
		return instanceTransforms;
	}

	@Override
	public void previewObject(ClassExporterImporter exporter, IxbElement ixbElement, Importer importer, Object object) throws WTException {
		ExpImpForVersionedObject actor = (ExpImpForVersionedObject) exporter;

		Persistable thisObj = (Persistable) object;
		if (thisObj == null) { // may be null because this actor could be called
								// directly (not as an overrideCallToSuper)
			thisObj = (Persistable) actor._findAmongExistingObjects(ixbElement, importer);
		}
		if (thisObj != null) {
			actor.addFoundObject(thisObj);
		}
	}

	@Override
	public void saveTheMaster(Mastered mastered, IxbElement element, Importer importer, boolean isDirty, boolean isMasterNew, boolean mustUpdateMasters)
			throws WTException {
		// Existing masters are saved only when master updates are requested.
		if (isMasterNew || mustUpdateMasters) {
			super.saveTheMaster(mastered, element, importer, isDirty, isMasterNew, mustUpdateMasters);
		}
	}

	public void setIgnoreLinks(boolean value) {
		this.ignoreLinks = value;
	}

	/**
	 * Helper method for performing a batch store of objects.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public WTList storeObjects(ClassExporterImporter exporter, WTList objects, List<IxbHndHelper.ElementObjectPair> instanceTransforms, Importer importer)
			throws WTException {

		ExpImpForVersionedObject actor = (ExpImpForVersionedObject) exporter;

		/*
		 * Divide the objects into 3 categories for batch store: new objects
		 * with newly created masters (stored), existing objects requiring
		 * update (saved), and new objects added to existing masters (inserted
		 * as nodes). Each master is stored only once.
		 */
		WTArrayList storeMasterObjects = new WTArrayList();
		ArrayList<Integer> storeMasterOj_indexes = new ArrayList<Integer>();
		WTArrayList updateNodeObjects = new WTArrayList();
		ArrayList<Integer> updateNodeObjects_indexes = new ArrayList<Integer>();
		WTArrayList insertNodeObjects = new WTArrayList();
		ArrayList<Integer> findLastAddedObject = new ArrayList<Integer>();

		// Map to link up the iterated values with those that will be stored or
		// updated
		HashMap<String, Mastered> branchItr_master = new HashMap<String, Mastered>();

		int size = (objects == null) ? 0 : objects.size();
		log.debug("storeObjects() objects.size() = " + size);

		for (int i = 0; i < size; i++) {
			Persistable thisObj = objects.getPersistable(i);
			prettyDebugLog("StoreObjects() processing ", thisObj);
			if (actor.isObjectNew(thisObj)) {
				Iterated iterthisObj = (Iterated) thisObj;
				Mastered newMaster = iterthisObj.getMaster();
				String IDFromNewMasterObject = actor.getMasterKey(newMaster);

				// Only the first new object seen for each new master key goes into the
				// master-store batch. Storing it also stores the master once. Later objects with
				// the same key fall through to the insert path and are re-pointed to this master
				// below.
				if ((actor.isMasterNew(newMaster)) && (!branchItr_master.containsKey(IDFromNewMasterObject))) {
					storeMasterObjects.add(thisObj);
					storeMasterOj_indexes.add(i);
					branchItr_master.put(IDFromNewMasterObject, newMaster);
				} else {
					// Objects inserted as nodes under a master must already carry both iteration
					// and version info; createObject sets these when the master is not new. If
					// either is missing, the object cannot be placed in the version tree, so the
					// import fails here.
					if (((Versioned) thisObj).getIterationInfo() == null || ((Versioned) thisObj).getVersionInfo() == null) {
						String msg = WTMessage.getLocalizedMessage(RESOURCE, "default_actor_has_no_version_info");
						throw new WTException(msg);
					}
					insertNodeObjects.add(thisObj); // Also use the indexes
													// variable
					findLastAddedObject.add(i);
				}
			} else if (actor.isUpdateObject(thisObj)) {
				updateNodeObjects.add(thisObj);
				updateNodeObjects_indexes.add(i);
			}
		}

		if (log.isDebugEnabled()) {
			log.debug("storeObjects() storeObjects collection");
			logCollection(storeMasterObjects);
			log.debug("storeObjects() updateObjects collection");
			logCollection(updateNodeObjects);
			log.debug("storeObjects() insertNodeObjects collection");
			logCollection(insertNodeObjects);
		}

		int storesize = storeMasterObjects.size();

		if (storesize > 0) {
			// Stores happen in the order masters, then updates, then node inserts. Inserted nodes
			// may reference masters that only exist once this store has run.
			PersistenceHelper.manager.store(storeMasterObjects);
			for (int i = 0; i < storesize; i++) {
				Persistable thisObj = storeMasterObjects.getPersistable(i);
				// change the object, so later other classes can update their
				// references
				int index = (storeMasterOj_indexes.get(i)).intValue();
				// The persisted instance replaces the original at the same index, so later
				// handlers that read objects by index see the stored copy.
				objects.set(index, thisObj);
			}
		}

		int updatesize = updateNodeObjects.size();
		if (updatesize > 0) {
			try {
				// The update batch is registered in the transaction map for the modifiable check
				// while it is being saved. The finally block removes it again even if the save
				// throws, so these objects do not stay in that map.
				WorkInProgressServerHelper.putInTxMapForValidateModifiable(updateNodeObjects);

				// Indexes in updateNodeObjects_indexes line up with this list, and the loop below
				// uses them to write each saved object back. This relies on save returning the
				// objects in the same order it was given them.
				updateNodeObjects = (WTArrayList) PersistenceHelper.manager.save(updateNodeObjects);
			} finally {
				WTCollection coll = WorkInProgressServerHelper.getTxMapForValidateModifiable();
				if (coll != null) {
					coll.removeAll(updateNodeObjects);
				}
			}
			for (int i = 0; i < updatesize; i++) {
				Persistable thisObj = updateNodeObjects.getPersistable(i);
				// change the object, so later other classes can update their
				// references
				int index = (updateNodeObjects_indexes.get(i)).intValue();
				objects.set(index, thisObj);
			}
		}

		int insertsize = insertNodeObjects.size();
		if (insertsize > 0) {
			// findLastAddedObject holds the original indexes of the objects
			// to be inserted; group them by master key
			Map<String, List<ObjectInfo>> branchItr_objectToStore = new HashMap<String, List<ObjectInfo>>();
			for (int i = 0; i < insertsize; i++) {
				Iterated thisObj = (Iterated) insertNodeObjects.getPersistable(i);

				Mastered proposedMaster = thisObj.getMaster();
				String IDFromInsertnodeObject = actor.getMasterKey(proposedMaster);
				// When this master key was stored in the first batch, the node is moved onto that
				// persisted master instance rather than its own unsaved copy.
				Mastered newMaster = branchItr_master.get(IDFromInsertnodeObject);

				// use the master stored above for the same master key
				if (newMaster != null) {
					try {
						thisObj.setMaster(newMaster);
					} catch (WTPropertyVetoException e) {
						throw new WTException(e);
					}
				}

				// find the branch point for new node
				Ufid branchPointUfid = null;
				// findLastAddedObject.get(i) is the object's index in objects, and it is also used
				// as the index into instanceTransforms. Both lists must therefore stay aligned
				// position by position.
				IxbElement element = instanceTransforms.get((findLastAddedObject.get(i)).intValue()).element;
				String brnachPointUfid = element.getValue("versionInfo/branchPoint/ObjectReference/ufid");
				if (brnachPointUfid != null) {
					// If the XML has no branch point, the node is inserted with a null branch
					// point.
					branchPointUfid = IxbHndCommonHelper.getUfidOfUfidXmlImage(brnachPointUfid);
				}

				// build a new structure
				List<ObjectInfo> list = branchItr_objectToStore.get(IDFromInsertnodeObject);
				if (list == null) {
					list = new ArrayList<ObjectInfo>();
					branchItr_objectToStore.put(IDFromInsertnodeObject, list);
				}
				ObjectInfo newObjectInfo = new ObjectInfo(thisObj, branchPointUfid, findLastAddedObject.get(i));
				list.add(newObjectInfo);
			}

			// insert the collected objects as new nodes, per master
			if (branchItr_objectToStore.values().size() > 0) {
				Iterator<Map.Entry<String, List<ObjectInfo>>> branchItr = branchItr_objectToStore.entrySet().iterator();
				while (branchItr.hasNext()) {
					Map.Entry<String, List<ObjectInfo>> nextEntry = branchItr.next();
					// add synchronize block to avoid mixing the same branches
					// for parallel process
					synchronized (importer.getMasterKeyForSync(nextEntry.getKey())) {
						List<ObjectInfo> thisList = nextEntry.getValue();
						WTKeyedMap insertAfterDeletePairs = new WTKeyedHashMap();
						for (int ii = 0; ii < thisList.size(); ii++) {
							// The keyed map pairs each node with its branch point. If the same
							// object appeared twice, only its last branch point would be kept.
							insertAfterDeletePairs.put(thisList.get(ii).object, thisList.get(ii).branchPointUfid);
						}
						try (ProfilePoint savepoint = ProfilePoint
								.profileAction("ProfAction_PickingExistingObjectActorForVersioned_insertNodes")) {
							VersionControlHelper.service.insertNodes(insertAfterDeletePairs);
						}
						for (int ii = 0; ii < thisList.size(); ii++) {
							objects.set(thisList.get(ii).indexIntoElementPair, thisList.get(ii).object);
						}
					}
				}
			}
		}

		// move to right location if necessary, after the insert
		IxbHndHelper.moveLocationIfNecessary(objects, instanceTransforms, importer);

		// From here on, objects and instanceTransforms are read at the same index i, up to the
		// original size. Each entry's ufid, master ufid, local id or number is recorded so the
		// importer can skip creating links for revised objects. Renumbered objects are recorded as
		// well.
		if (ignoreLinks) {
			for (int i = 0; i < size; i++) {
				IxbHndHelper.ElementObjectPair elementObjectPair = (IxbHndHelper.ElementObjectPair) instanceTransforms.get(i);
				Persistable ixbObject = objects.getPersistable(i);
				// Anything not new at this point was either found in the database or updated, so
				// it counts as a revision.
				boolean isObjectRevise = !actor.isObjectNew(ixbObject);

				String ufidStr = elementObjectPair.element.getValue("ObjectID/ufid");
				if (ufidStr != null) {
					if (isObjectRevise) {
						importer.addToNotCreateLinkObjects(ufidStr);
					}
					if (ixbObject instanceof RevisionControlled) { // check master
																	// as well
						String masterUfidStr = elementObjectPair.element.getValue("masterUfid");
						if (masterUfidStr != null) {
							// A newly created object whose master already existed also counts as a
							// revision of that master.
							boolean isMasterRevise = !actor.isMasterNew(((Iterated) ixbObject));
							// if object is revised (new version/iteration)
							// always add to notCreateLink Objects
							// if object is newly created, add ufid to
							// notCreateLinkObjects only if its master is
							// existing (master is revise)
							if (isObjectRevise || isMasterRevise) {
								importer.addToNotCreateLinkObjects(masterUfidStr);
							}
						}
					}
				} else {
					// The local id is used only when the element has no ufid. The number check
					// below is also done only in that case.
					ufidStr = elementObjectPair.element.getValue("ObjectID/localId");
					if (ufidStr != null && isObjectRevise) {
						importer.addToNotCreateLinkObjects(ufidStr);
					}

					// else check if the number has changed
					String number = elementObjectPair.element.getValue("number");
					if (number != null) {
						// The object is refreshed so its current number can be compared with the
						// number in the XML. A difference is recorded as a renumbering from the
						// old value to the new one. Types other than the three listed keep
						// nextNumber equal to number, so they are never reported as modified.
						Persistable obj = PersistenceHelper.manager.refresh(ixbObject);
						String nextNumber = number;
						if (obj instanceof WTPart) {
							nextNumber = ((WTPart) obj).getNumber();
						} else if (obj instanceof WTDocument) {
							nextNumber = ((WTDocument) obj).getNumber();
						} else if (obj instanceof EPMDocument) {
							nextNumber = ((EPMDocument) obj).getNumber();
						}
						if (isObjectRevise) {
							// then add number to notCreateLinkObjects
							importer.addToNotCreateLinkObjects(number);
						}
						if (!number.equals(nextNumber)) {
							// then add number to modifiedObjects
							importer.addToModifiedObjects(number, nextNumber);
						}
					}
				}
			}
		}

		return objects;
	}

	class ObjectInfo {
		Iterated object;
		int indexIntoElementPair;
		Ufid branchPointUfid;

		public ObjectInfo(Iterated iterated, Ufid branchPoint, int elementPairIndex) {
			object = iterated;
			branchPointUfid = branchPoint;
			indexIntoElementPair = elementPairIndex;
		}
	}

	void prettyDebugLog(String pre, Persistable obj) throws WTException {
		if (log.isDebugEnabled()) {
			String desc = pre;
			if (obj instanceof WTPart) {
				WTPart objRef = (WTPart) obj;
				desc += objRef.getName() + " " + displayVersionAndIteration(objRef);
			} else if (obj instanceof EPMDocument) {
				EPMDocument objRef = (EPMDocument) obj;
				desc += objRef.getName() + " " + displayVersionAndIteration(objRef);
			} else if (obj instanceof WTDocument) {
				WTDocument objRef = (WTDocument) obj;
				desc += objRef.getName() + " " + displayVersionAndIteration(objRef);
			} else {
				desc += obj;
			}
			log.debug(desc);
		}
	}

	String displayVersionAndIteration(Versioned vdoc) throws WTException {
		return VersionControlHelper.getIterationDisplayIdentifier(vdoc).getLocalizedMessage(SessionHelper.getLocale());
	}

	private void logCollection(WTCollection coll) throws WTException {
		Iterator<Persistable> iter = coll.persistableIterator();
		log.debug("size = " + coll.size());
		while (iter.hasNext()) {
			prettyDebugLog("", iter.next());
		}
	}
}
