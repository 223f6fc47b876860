/*
 * Copies the model items owned by container objects onto the copies of those containers. It maps
 * each original item to the copy of its container, then clones the items and their masters as
 * non-persistent objects. It stores the masters and then the items, links each copy to its
 * container copy and sets copied root items. Last, it carries IBAs, parameter data, item-to-item
 * links and part links forward. Before masters are stored, updateMasters swaps non-persistent
 * masters for persisted ones found by query and records each swap in a transaction-global map,
 * which updateModelItemLinkRoleB reads later to repoint link children.
 */
package wt.epm.modelitems;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.enterprise.CopyObjectInfo;
import wt.enterprise.RevisionControlled;
import wt.epm.conflict.EPMErrorElement;
import wt.epm.conflict.EPMNonOverrideableConflictException;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.query.Query;
import wt.epm.upload.EPMParameterDataEventsHandler;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.iba.value.IBAHolder;
import wt.iba.value.service.IBAValueHelper;
import wt.part.WTPart;
import wt.part.WTPartMaster;
import wt.pds.PersistenceCloner;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class ModelItemCopyHelper {

	/**
	 * Key for the map of replaced non-persistent masters to their persisted substitutes in
	 * Transaction.getGlobalMap(); a private new Object only ever equals itself, so no other entry
	 * can collide with it.
	 */
	private static final Object MODEL_ITEM_EXCHANGED_MASTERS_KEY = new Object();

	/**
	 * Copies the ModelItemContainers by copying owned ModelItems and IBAs.
	 * @param infos
	 * @return
	 * @throws WTException
	 */
	public static WTValuedMap copyModelItemsOfContainers(CopyObjectInfo[] infos)
			throws WTException {
		// Original-to-copy map; if two infos share an original, the later copy overwrites the
		// earlier one.
		WTValuedMap map = new WTValuedHashMap();
		for (int i = 0; i < infos.length; i++) {
			RevisionControlled copy = infos[i].getCopy();
			map.put(infos[i].getOriginal(), copy);
		}
		if (map.isEmpty()) {
			return new WTValuedHashMap();
		}
		return copyModelItemsOfContainers(map);
	}

	public static WTValuedMap copyModelItemsOfContainers(WTValuedMap containerToCopy)
			throws WTException {
		// Result maps each original ModelItem to its copy; it stays empty when there are no
		// containers or the containers own no items.
		WTValuedMap itemsToCopy = new WTValuedHashMap();
		if (!containerToCopy.isEmpty()) {
			// At this point each item reference maps to the reference of its container's copy,
			// e.g. items I1 and I2 of container C both map to C'.
			itemsToCopy = getModelItemsToCopy(containerToCopy);

			if (!itemsToCopy.isEmpty()) {
				// Only keys that are ModelItemContainer instances are used; these are the original
				// containers, so getRootItems collects the originals' root items, which
				// addCopiesToContainer later compares against original items.
				WTCollection originalContainers = containerToCopy.wtKeySet().subCollection(ModelItemContainer.class);
				WTSet rootItems = getRootItems(originalContainers);
				// The variable is reused: from here it maps each original item to its new item
				// copy instead of to a container copy.
				itemsToCopy = copyModelItems(itemsToCopy, rootItems, containerToCopy);
			}
		}
		return itemsToCopy;
	}

	static void storeMastersOf(WTCollection modelItems) throws WTException {
		// The order is required: items with unstored masters are found first, updateMasters may
		// point some of them at persisted masters, and getNewMasters then rechecks persistence so
		// swapped masters are not stored again.
		WTSet iWithNewMasters = getModelItemsWithNewMasters(modelItems);
		updateMasters(iWithNewMasters);
		WTSet newMasters = getNewMasters(iWithNewMasters);
		if (!newMasters.isEmpty()) {
			PersistenceHelper.manager.store(newMasters);
		}
	}

	/**
	 * Retrieves the new ModelItemMaster objects of ModelItems tracking a new
	 * UniqueId.
	 */
	private static WTSet getNewMasters(WTCollection modelItems) throws WTException {
		WTSet newMasters = new WTHashSet();
		// Items whose master reference is not inflated are skipped, so their masters are never
		// treated as new here.
		for (Iterator iterator = modelItems.persistableIterator(); iterator.hasNext();) {
			ModelItem modelItem = (ModelItem) iterator.next();
			ObjectReference masterRef = modelItem.getMasterReference();
			if (masterRef.isObjectInflated()) {
				ModelItemMaster master = (ModelItemMaster) masterRef.getObject();
				if (!PersistenceHelper.isPersistent(master)) {
					newMasters.add(master);
				}
			}
		}
		return newMasters;
	}

	/**
	 * Retrieves the ModelItems which track a new UniqueId.
	 */
	private static WTSet getModelItemsWithNewMasters(WTCollection modelItems) throws WTException {
		// Same test as getNewMasters, but it collects the items rather than their masters.
		WTSet result = new WTHashSet();
		for (Iterator iterator = modelItems.persistableIterator(); iterator.hasNext();) {
			ModelItem modelItem = (ModelItem) iterator.next();
			ObjectReference masterRef = modelItem.getMasterReference();
			if (masterRef.isObjectInflated()) {
				ModelItemMaster master = (ModelItemMaster) masterRef.getObject();
				if (!PersistenceHelper.isPersistent(master)) {
					result.add(modelItem);
				}
			}
		}
		return result;
	}

	/**
	 * The model items of the map may have masters that already exist (e.g., in
	 * case of a link with the model item), but are not known by the map. This
	 * method makes sure that in this case, the obsolete masters will be
	 * replaced by the persisted counterparts, so as to keep the uniqueness
	 * constraint of the master.
	 */
	private static void updateMasters(WTCollection modelItems) throws WTException {
		// The swap map is created once per transaction global map and reused, so swaps from
		// several calls accumulate for updateModelItemLinkRoleB.
		@SuppressWarnings("unchecked")
		Map<ModelItemMaster, ModelItemMaster> masterChangeMap = (Map<ModelItemMaster, ModelItemMaster>) Transaction
				.getGlobalMap()
				.get(MODEL_ITEM_EXCHANGED_MASTERS_KEY);
		if (masterChangeMap == null) {
			masterChangeMap = new HashMap<ModelItemMaster, ModelItemMaster>();
			Transaction.getGlobalMap().put(MODEL_ITEM_EXCHANGED_MASTERS_KEY, masterChangeMap);
		}

		WTSet wContexts = getWorkingContexts(modelItems);
		Set<String> uniqueIds = getModelItemsUniqueIds(modelItems);
		Map<String, ModelItemMaster> masterByUniqueId = new HashMap<String, ModelItemMaster>();

		// The query runs only when at least one item has a persisted working context; otherwise
		// nothing is swapped.
		if (wContexts != null && wContexts.size() > 0) {
			// Finds masters of model items contained in another document that shares its master
			// reference with a working-context document, restricted to the given unique ids, and
			// returns each such master with the id of that working-context document.
			String oql = "select master, dstart.id " +
					"  from wt.epm.modelitems.ModelItem m, " +
					"       wt.epm.modelitems.ModelItemMaster master, " +
					"       wt.epm.modelitems.ModelItemContainedIn l, " +
					"       wt.epm.EPMDocument d, " +
					"       wt.epm.EPMDocument dstart " +
					" where m.id = l.bid " +
					"   and m.mid = master.id " +
					"   and l.aid = d.id " +
					"   and d.mref = dstart.mref " +
					"   and dstart.id <> d.id " +
					"   and master.uniqueId in (:uniqueIds) " +
					"   and dstart.id in (:docs)";
			Query q = new Query(oql);
			q.setParam("uniqueIds", uniqueIds);
			q.setParam("docs", wContexts);
			// Authorization checks are off, so matching is not limited by the current user's
			// access.
			q.setUseAuthorization(false);
			Map<ModelItemMaster, Number> result = q.execute(ModelItemMaster.class, Number.class, "master", "dstart.id");
			for (Iterator iterator = result.entrySet().iterator(); iterator.hasNext();) {
				Map.Entry<ModelItemMaster, Number> entry = (Map.Entry<ModelItemMaster, Number>) iterator.next();
				ModelItemMaster master = entry.getKey();
				// Key example: context id 42, unique id "U1", type "T", subtype "S" gives
				// "42U1TS"; if two masters yield the same key, the later one replaces the earlier.
				String key = getMapKey(master, entry.getValue());
				masterByUniqueId.put(key, master);
			}
		}
		if (masterByUniqueId.size() > 0) {
			// The found masters are passed to ModelItemCustodian.lockObjects before any item is
			// pointed at them.
			ModelItemCustodian.lockObjects(ModelItemMaster.class, new WTHashSet(masterByUniqueId.values()));
			for (Iterator iterator = modelItems.persistableIterator(); iterator.hasNext();) {
				ModelItem modelItem = (ModelItem) iterator.next();
				ModelItemMaster itemMaster = modelItem.getMaster();
				// Items without a working context get a key starting with "null", which never
				// equals a query key, so they keep their own master.
				String key = getMapKey(modelItem);
				ModelItemMaster lockedItemMaster = masterByUniqueId.get(key);
				// Only an item whose master is still unstored and has a persisted match is
				// changed; the old and new master are recorded so links referring to the old one
				// can be repointed.
				if (!PersistenceHelper.isPersistent(itemMaster) && lockedItemMaster != null) {
					try {
						modelItem.setMaster(lockedItemMaster);
						masterChangeMap.put(itemMaster, lockedItemMaster);
					} catch (WTPropertyVetoException e) {
						throw new WTException("Could not assign new master to model item " + modelItem.getUniqueId());
					}
				}
			}
		}
	}

	/**
	 * Key is a plain concatenation of context id, unique id, item type and subtype; it must be
	 * built the same way as the ModelItem variant below, or no match is found.
	 */
	private static String getMapKey(ModelItemMaster itemMaster, Number workingContext) {
		StringBuilder sb = new StringBuilder();
		sb.append(workingContext.toString());
		sb.append(itemMaster.getUniqueId());
		sb.append(itemMaster.getItemType());
		sb.append(itemMaster.getItemSubType());
		return sb.toString();
	}

	private static String getMapKey(ModelItem modelItem) {
		ModelItemMaster itemMaster = modelItem.getMaster();
		ObjectReference wC = modelItem.getWorkingContext();
		StringBuilder sb = new StringBuilder();
		String contextId = null;
		if (wC != null) {
			// The context id comes from the reference key, so it matches the dstart.id number the
			// query returns.
			ObjectIdentifier oid = (ObjectIdentifier) wC.getKey();
			contextId = "" + oid.getId();
		}
		sb.append(contextId);
		sb.append(itemMaster.getUniqueId());
		sb.append(itemMaster.getItemType());
		sb.append(itemMaster.getItemSubType());
		return sb.toString();
	}

	private static Set<String> getModelItemsUniqueIds(WTCollection modelItems) throws WTException {
		// Duplicate unique ids collapse, keeping the query parameter list short.
		Set<String> result = new HashSet<String>();
		for (Iterator iterator = modelItems.persistableIterator(); iterator.hasNext();) {
			ModelItem modelItem = (ModelItem) iterator.next();
			String uniqueId = modelItem.getUniqueId();
			result.add(uniqueId);
		}
		return result;
	}

	/**
	 * Collects the persisted working contexts of the given ModelItems.
	 */
	static WTSet getWorkingContexts(WTCollection modelItems) throws WTException {
		// Only contexts reporting persistence are kept, since they are bound to the query's docs
		// parameter and compared with stored document ids.
		WTSet result = new WTHashSet();
		for (Iterator iterator = modelItems.persistableIterator(); iterator.hasNext();) {
			ModelItem modelItem = (ModelItem) iterator.next();
			if (modelItem.getWorkingContext() != null && modelItem.getWorkingContext().hasPersistence()) {
				result.add(modelItem.getWorkingContext());
			}
		}
		return result;
	}

	/**
	 * Replaces the non-persistent child master of each ModelItemLink with the
	 * master it was exchanged for in the current transaction.
	 * 
	 * @param modelItemLinks
	 * @throws WTException
	 */
	public static void updateModelItemLinkRoleB(WTCollection modelItemLinks) throws WTException {
		@SuppressWarnings("unchecked")
		Map<ModelItemMaster, ModelItemMaster> masterChangeMap =
				(Map<ModelItemMaster, ModelItemMaster>) Transaction.getGlobalMap()
						.get(MODEL_ITEM_EXCHANGED_MASTERS_KEY);
		// Does nothing unless updateMasters swapped a master earlier in the same transaction, so
		// it must run after storeMastersOf.
		if (masterChangeMap != null && masterChangeMap.size() > 0) {
			for (Iterator iterator = modelItemLinks.persistableIterator(); iterator.hasNext();) {
				ModelItemLink modelItemLink = (ModelItemLink) iterator.next();
				ObjectReference refB = (ObjectReference) modelItemLink.getRoleBObjectRef();
				// A link is changed only when its child reference is inflated, points at an
				// unstored master and that master has a recorded substitute.
				if (refB.isObjectInflated()) {
					ModelItemMaster roleBObject = (ModelItemMaster) refB.getObject();
					if (!PersistenceHelper.isPersistent(roleBObject)) {
						ModelItemMaster newOne = (ModelItemMaster) masterChangeMap.get(roleBObject);
						if (newOne != null) {
							try {
								modelItemLink.setChildMaster(newOne);
							} catch (WTPropertyVetoException e) {
								throw new WTException("Could not set child master for Model Item Link "
										+ modelItemLink.getUniqueId());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Copies IBAs and parameter data from the keys of the map into the
	 * values of the map.
	 * 
	 * @param copiesMap
	 * @param ibaClass
	 *        only entries whose original is of this class are considered for
	 *        the IBA copy.
	 * @throws WTException
	 */
	static void copyForwardIBAs(WTValuedMap copiesMap, Class<? extends IBAHolder> ibaClass) throws WTException {
		// The map built here is reversed, keyed by the copy with the original as value, and keeps
		// only entries whose original is of ibaClass.
		WTValuedMap ibasMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(copiesMap.size()));
		for (Iterator entityIter = copiesMap.entrySet().iterator(); entityIter.hasNext();) {
			WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) entityIter.next();
			if (ibaClass.isAssignableFrom(entry.getKeyAsReference().getReferencedClass())) {
				ibasMap.put(entry.getValueAsReference(), entry.getKeyAsReference());
			}
		}
		// Parameter data is copied with the full copiesMap, but only when at least one entry
		// passed the class filter; with none, neither IBAs nor parameter data are copied.
		if (!ibasMap.isEmpty()) {
			try {
				IBAValueHelper.service.copyAttributes(ibasMap, false);
				EPMParameterDataEventsHandler.copyAllParameterData(copiesMap);
			} catch (RemoteException e) {
				throw new WTException(e);
			}
		}
	}

	/**
	 * The containment links have to be copied when a ModelItem (parent) is
	 * copied.
	 * 
	 * @param itemsCopies
	 */
	static void copyForwardModelItemLinks(WTValuedMap itemsCopies) throws WTException {
		// Retrieve the links of all parents that have to be copied.
		Query query = new Query("SELECT link " +
				"FROM wt.epm.modelitems.ModelItemLink link " +
				"WHERE link.aid IN (:parents) ");
		// Loads every ModelItemLink whose parent end is one of the originals, without
		// authorization checks.
		query.setUseAuthorization(false);
		query.setParam("parents", itemsCopies.wtKeySet());
		List<ModelItemLink> itemLinks = query.executeList("link");
		WTValuedMap masterMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(itemsCopies.size()));
		// Create the mapping of the masters
		for (Iterator iterator = itemsCopies.entrySet().iterator(); iterator.hasNext();) {
			WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
			ModelItem original = (ModelItem) entry.getKeyAsPersistable();
			ModelItem copy = (ModelItem) entry.getValueAsPersistable();
			masterMap.put(original.getMaster(), copy.getMaster());
		}
		// Create the copies of the links
		WTValuedHashMap copies = new WTValuedHashMap();
		for (Iterator iterator = itemLinks.iterator(); iterator.hasNext();) {
			ModelItemLink original = (ModelItemLink) iterator.next();
			// The parent end is the parent's item copy and the child end is the copy of the
			// child's master, so the copied structure refers only to copies.
			ModelItem itemA = (ModelItem) itemsCopies.getPersistable(original.getRoleAObjectRef());
			ModelItemMaster itemB = (ModelItemMaster) masterMap.getPersistable(original.getRoleBObjectRef());
			ModelItemLink copy = (ModelItemLink) PersistenceServerHelper.newCopyLink(original, itemA, "parent", itemB);
			copies.put(original, copy);
		}
		// All link copies are persisted in one call.
		PersistenceServerHelper.manager.copyLink(copies);
	}

	/**
	 * Copies the part associations of the original ModelItems to their
	 * copies.
	 * 
	 * @param itemsCopies
	 * @throws WTException
	 */
	static void copyForwardModelItemPartsLinks(WTValuedMap itemsCopies)
			throws WTException {
		// With no entity copies every part master maps to itself, so the copied part links point
		// at the same part masters as the originals.
		copyForwardModelItemPartsLinks(itemsCopies, null);
	}

	private static void copyForwardModelItemPartsLinks(WTValuedMap itemsCopies, WTValuedMap entitiesCopies)
			throws WTException {
		Query query = new Query(" SELECT link " +
				" FROM wt.epm.modelitems.link.ModelItemPartLink link " +
				" WHERE link.aid IN (:modelitems) ");
		// Loads every part link whose model item end is one of the originals.
		query.setUseAuthorization(false);
		query.setParam("modelitems", itemsCopies.wtKeySet());
		List<ModelItemPartLink> modelitemPartLinks = query.executeList("link");
		@SuppressWarnings("unused")
		WTValuedHashMap masterMap = new WTValuedHashMap();
		// Each linked part master maps to itself, unless its part was copied together with the
		// containers, in which case it maps to that part copy's master.
		WTValuedHashMap masters = getMasterToCopyMasterMap(modelitemPartLinks, entitiesCopies);
		// retrieve the objects in memory
		masters.wtValues().inflate();
		// prepare the new links
		WTArrayList copyLinks = new WTArrayList();
		Collection<EPMErrorElement> errorsList = new HashSet<EPMErrorElement>();
		for (Iterator it = modelitemPartLinks.iterator(); it.hasNext();) {
			ModelItemPartLink ln = (ModelItemPartLink) it.next();
			ModelItem modelItem = (ModelItem) itemsCopies.getPersistable(ln.getRoleAObjectRef());
			WTReference refPartCopy = masters.getReference(ln.getRoleBObjectRef());
			// A differing reference means the linked part was copied in the same operation; a
			// conflict naming that part is collected instead of a link. Example: part P copied to
			// P' gives P's master mapped to P''s master, so a conflict is raised.
			if(!refPartCopy.equals(ln.getRoleBObjectRef()))
			{
				WTMessage conflictMessage = new WTMessage("wt.epm.util.EPMResource", "400", new Object[] { ((WTPartMaster)ln.getRoleBObjectRef().getObject()).getDisplayIdentity()});
				errorsList.add(new EPMErrorElement(ln.getRoleBObjectRef().getObject(), conflictMessage));
			}else{
				try {
					// The new link joins the item copy to the unchanged part master and keeps the
					// link type and as-stored name.
					ModelItemPartLink newLink = ModelItemPartLink.newModelItemPartLink(modelItem,
							(WTPartMaster) refPartCopy.getObject(), ln.getLinkType());
					newLink.setAsStoredName(ln.getAsStoredName());
					copyLinks.add(newLink);
				} catch (WTPropertyVetoException e) {
					throw new WTException(e);
				}
			}
		}
		// A single conflict aborts the whole step, so no part link is inserted when any part was
		// copied alongside.
		if (!errorsList.isEmpty()) {
			throw new EPMNonOverrideableConflictException(errorsList);
		}
		// store
		PersistenceServerHelper.manager.insert(copyLinks);
	}

	private static WTValuedHashMap getMasterToCopyMasterMap(List<ModelItemPartLink> modelItemPartLinks,
			WTValuedMap entitiesCopies) throws WTException {
		WTValuedHashMap result = new WTValuedHashMap();
		for (Iterator iterator = modelItemPartLinks.iterator(); iterator.hasNext();) {
			ModelItemPartLink link = (ModelItemPartLink) iterator.next();
			// Identity entries first, so part masters with no copy resolve to themselves.
			result.put(link.getRoleBObjectRef(), link.getRoleBObjectRef());
		}
		if (entitiesCopies != null) {
			// Only WTPart originals are considered; each one overrides its identity entry with the
			// master of its copy.
			WTCollection origins = entitiesCopies.wtKeySet().subCollection(WTPart.class);
			if (origins != null && !origins.isEmpty()) {
				for (Iterator iterator = origins.persistableIterator(); iterator.hasNext();) {
					WTPart origin = (WTPart) iterator.next();
					WTPart copy = (WTPart) entitiesCopies.getPersistable(origin);
					result.put(origin.getMaster(), copy.getMaster());
				}
			}
		}
		return result;
	}

	static WTValuedMap duplicateModelItems(WTSet modelItems, boolean copyMasters) throws WTException {
		try {
			WTValuedMap duplicates = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(modelItems.size()));
			// Each duplicate is unstored, has no working context and, if copyMasters is set, gets
			// its own master clone, so two originals sharing a master receive two separate master
			// clones.
			ModelItem originalItem, nonPersistentDuplicate;
			for (Iterator iterator = modelItems.persistableIterator(); iterator.hasNext();) {
				originalItem = (ModelItem) iterator.next();
				nonPersistentDuplicate = duplicate(originalItem);
				// Working context is cleared here; markAsWorkable may set it again to the
				// container copy.
				nonPersistentDuplicate.setWorkingContext(null);
				if (copyMasters) {
					nonPersistentDuplicate.setMaster(duplicate(originalItem.getMaster()));
				}
				duplicates.put(originalItem, nonPersistentDuplicate);
			}
			return duplicates;
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private static WTValuedMap getModelItemsToCopy(WTValuedMap containerCopies) throws WTException {
		// A map of ModelItems associated with a container
		WTKeyedMap iMap = ModelItemHelper.manager.getModelItems(containerCopies.wtKeySet().subCollection(ModelItemContainer.class));
		WTValuedMap itemsToCopy = new WTValuedHashMap();
		for (Iterator iterator = iMap.entrySet().iterator(); iterator.hasNext();) {
			WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator.next();
			ModelItemContainer iC = (ModelItemContainer) entry.getKeyAsPersistable();
			WTSet iSet = (WTSet) entry.getValue();
			// Every item of a container maps to the same container copy reference; an item listed
			// under two containers keeps the later one.
			WTReference iCRef = containerCopies.getReference(iC);
			for (Iterator iterator2 = iSet.referenceIterator(); iterator2.hasNext();) {
				itemsToCopy.put(iterator2.next(), iCRef);
			}
		}
		return itemsToCopy;
	}

	private static WTValuedMap copyModelItems(WTValuedMap itemsToCopy, WTSet rootItems, WTValuedMap containerCopies)
			throws WTException {
		WTValuedMap itemCopies = duplicateModelItems(itemsToCopy.wtKeySet(), true);
		// Must precede storeMastersOf, because updateMasters matches masters by working context
		// and items without one are never matched.
		markAsWorkable(itemCopies, itemsToCopy);
		WTCollection iCopies = itemCopies.wtValues();
		// Masters are stored before the items are inserted, so the items refer to persisted
		// masters.
		storeMastersOf(iCopies);
		PersistenceServerHelper.manager.insert(iCopies);
		// Containment links and root items need the stored item copies, so they follow the insert.
		addCopiesToContainer(itemCopies, itemsToCopy, rootItems);
		// Carry over the attributes and links of the originals to the copies.
		copyForwardIBAs(itemCopies, ModelItem.class);
		copyForwardModelItemLinks(itemCopies);
		// Passing the container copies lets part links to parts copied in the same operation be
		// detected as conflicts.
		copyForwardModelItemPartsLinks(itemCopies, containerCopies);
		return itemCopies;
	}

	/*
	 * Makes a new non-persistent duplicate instance of a ModelItem or
	 * ModelItemMaster.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Persistable> T duplicate(T original) throws WTException {
		// The clone is made unstored and its id set to 0, so it carries no identity of the
		// original.
		PersistenceCloner cloner = new PersistenceCloner(original);
		T duplicate = (T) cloner.getClone();
		PersistenceHelper.makeNonPersistent(duplicate);
		duplicate.getPersistInfo().getObjectIdentifier().setId(0);
		return duplicate;
	}

	/*
	 * Links each ModelItem copy to its container copy and sets the copied root
	 * items on their containers.
	 */
	private static void addCopiesToContainer(WTValuedMap itemCopies,
			WTValuedMap containerCopies, WTSet rootItems) throws WTException {
		try {
			// Here containerCopies is the item-to-container-copy map, so looking up an original
			// item yields its container copy.
			WTSet links = new WTHashSet(itemCopies.size());
			WTSet containersWithRootItems = new WTHashSet();
			for (Iterator iterator = itemCopies.entrySet().iterator(); iterator.hasNext();) {
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
				ModelItem originalItem = (ModelItem) entry.getKeyAsPersistable();
				ModelItem itemCopy = (ModelItem) entry.getValueAsPersistable();
				ModelItemContainer containerCopy = (ModelItemContainer) containerCopies
						.getPersistable(originalItem);
				links.add(ModelItemContainedIn.newModelItemContainedIn(containerCopy, itemCopy));
				// rootItems holds the originals' root item references, so the match uses the
				// original item, while the copy becomes the container copy's root.
				if (rootItems.contains(originalItem)) {
					containerCopy.setRootItem(itemCopy);
					containersWithRootItems.add(containerCopy);
				}
			}
			// The flag is set only around storing the links and is reset in finally even when the
			// store throws.
			ModelItemHelper.setModelItemContainedInOperationInProgress(true);
			try {
				PersistenceHelper.manager.store(links);
			} finally {
				ModelItemHelper.setModelItemContainedInOperationInProgress(false);
			}
			// Only containers that received a root item are updated.
			if (!containersWithRootItems.isEmpty()) {
				PersistenceServerHelper.manager.update(containersWithRootItems);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	/*
	 * Sets the container copy as working context of each ModelItem copy whose
	 * container copy is a new workspace object.
	 */
	private static void markAsWorkable(WTValuedMap itemCopies, WTValuedMap itemsToCopy) throws WTException {
		try {
			// Retrieve the new workspace objects among the container copies
			WTSet workableOriginals = EPMWorkspaceHelper.manager.getNewObjects(itemsToCopy.wtValues());
			if (workableOriginals.isEmpty()) {
				return;
			}
			for (Iterator iterator = itemCopies.entrySet().iterator(); iterator.hasNext();) {
				WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
				// originalRef is the container copy reference for this item; it becomes the item
				// copy's working context when that container copy is new.
				WTReference originalRef = itemsToCopy.getReference(entry.getKeyAsReference());
				ModelItem copy = (ModelItem) entry.getValueAsPersistable();
				if (workableOriginals.contains(originalRef)) {
					copy.setWorkingContext((ObjectReference) originalRef);
				}
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
	}

	private static WTSet getRootItems(WTCollection containerCopies) throws WTException {
		WTSet itemsSet = new WTHashSet();
		for (Iterator iterator = containerCopies.persistableIterator(); iterator.hasNext();) {
			ModelItemContainer container = (ModelItemContainer) iterator.next();
			ObjectReference refItem = container.getRootItemReference();
            // Containers without a root item, or whose root reference has no key, contribute
            // nothing.
            if (refItem != null && refItem.getKey() != null) {
                itemsSet.add(refItem);
            }
		}
		return itemsSet;
	}
}
