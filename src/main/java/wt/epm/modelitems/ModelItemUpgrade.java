package wt.epm.modelitems;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import wt.epm.EPMDocument;
import wt.epm.util.EPMResource;
import wt.epm.util.MapMap;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ModelItemUpgrade {

	private static final String EPMRESOURCE = "wt.epm.util.EPMResource";

	// used to make sure that Model Items related to the same EPM share the same
	// Master.
	MapMap<ObjectIdentifier, String, ModelItemMaster> sharedModelItemMasters = new MapMap<>();
	/**
	 * Maps the oid of each newly inserted model item master to the oid of the master of the EPM
	 * document whose model item created it; filled by insertMastersOf and read when model item
	 * links are inserted.
	 */
	Map<ObjectIdentifier, ObjectIdentifier> masterToMaster = new HashMap<>();

	/**
	 * Should be called instead of
	 * PersistenceServerHelper.manager.insert(ModelItems) for model items that are to be inserted during upgrade.
	 * <br>
	 * Below are the steps for inserting ModelItems, all within one transaction.
	 * 
	 * <OL>
	 * <LI>Create the ModelItemContainedIn links.
	 * Do NOT persist them yet.</LI>
	 * <LI>Persist the modelItemMasters</LI>
	 * <LI>Persist the modelItems   ( setWorkingContext (null); PersistenceServerHelper.manager.insert(modelItem) )</LI>
	 * <LI>Persist the ModelItemContainedIn links (from step 1) using manager.insert</LI>
	 * 
	 * </OL>
	 * 
	 */
	public void insertModelItems(Collection<ModelItem> modelItems) throws WTException {
		Transaction transaction = null;
		try {
			transaction = new Transaction();
			transaction.start();

			// Links are built first, while each item's working context still points at its
			// container; insert() clears that context, so building them afterwards would fail.
			WTSet containedInLinks = createContainedInLinks(modelItems);
			insertMastersOf(modelItems);
			insert(modelItems);
			// Links go in last because both ends must already be persistent.
			insertContainedInLinks(containedInLinks);

			transaction.commit();
			// Clearing the reference marks the commit as done, so the finally block rolls back
			// only when a step above threw.
			transaction = null;
		} finally {
			if (transaction != null) {
				transaction.rollback();
			}
		}
	}

	/**
	 * @param links - Model Item Links to insert.
	 * @throws WTException - When cannot insert the links.
	 */
	public void insertModelItemLinks(Collection<ModelItemLink> links) throws WTException {
		// Child masters are swapped for the shared ones before insert, so a link does not point at
		// a duplicate master that was never persisted.
		updateChildMasterRole(links);
		PersistenceServerHelper.manager.insert(new WTHashSet(links));
	}

	/**
	 * Construct a new Model Item using the low level static methods and assign the data.
	 * 
	 * @param name - name of the model item.
	 * 
	 * @param cadMemberUniqueId - uniqueId of the model item.
	 * 
	 * @param itemType - type of the model item.
	 * 
	 * @param subType - sub type of the model item.
	 * 
	 * @param modelItemContainer - Container of the new Model Item; must not be null.
	 * 
	 * @param clearState - passed on to ModelItem.newModelItem.
	 */
	public ModelItem constructModelItem(String name, String cadMemberUniqueId, ModelItemType itemType,
			ModelItemSubType subType, ModelItemContainer modelItemContainer, boolean clearState)
					throws WTException {
		try {
			containerValidate(modelItemContainer);
			ModelItem newModelItem = ModelItem.newModelItem(cadMemberUniqueId, name, itemType,
					modelItemContainer, clearState);
			// Sub type is set before updateMaster, because isSame compares sub types when deciding
			// whether to share a master.
			newModelItem.setItemSubType(subType);
			updateMaster(newModelItem);
			return newModelItem;
		} catch (WTPropertyVetoException wpve) {
			throw new WTException(wpve);
		}
	}

	private void containerValidate(ModelItemContainer modelItemContainer) throws WTException {
		if (null == modelItemContainer) {
			Object[] msg = { "container" };
			throw new WTException(EPMRESOURCE, EPMResource.NULL_ARGUMENT, msg);
		}
	}

	/**
	 * A master is inserted only once even when several items share it; WTHashSet collapses
	 * repeats, and masters that are already persistent are skipped.
	 */
	private void insertMastersOf(Collection<ModelItem> modelItems) throws WTException {
		Map<ModelItemMaster, ObjectIdentifier> documentMastersByModelItemMaster = new HashMap<>();
		WTSet modelItemMastersToInsert = new WTHashSet();

		for (ModelItem modelItem : modelItems) {
			ModelItemMaster modelItemMaster = updateMaster(modelItem);
			if (!PersistenceHelper.isPersistent(modelItemMaster)) {
				modelItemMastersToInsert.add(modelItemMaster);
				documentMastersByModelItemMaster.put(modelItemMaster, getDocumentMaster(modelItem));
			}
		}

		if (!modelItemMastersToInsert.isEmpty()) {
			PersistenceServerHelper.manager.insert(modelItemMastersToInsert);
			for (Map.Entry<ModelItemMaster, ObjectIdentifier> e : documentMastersByModelItemMaster.entrySet()) {
				// The oid exists only after the insert, so the master-to-document mapping is
				// recorded here and not inside the loop.
				masterToMaster.put(PersistenceHelper.getObjectIdentifier(e.getKey()), e.getValue());
			}
		}
	}

	private void insert(Collection<ModelItem> modelItems) throws WTException {
		try {
			for (ModelItem item : modelItems) {
				// The working context is read before this point by getDocumentMaster and
				// createContainedInLinks, and is cleared here just before the items are persisted.
				item.setWorkingContext(null);
			}
			PersistenceServerHelper.manager.insert(new WTHashSet(modelItems));
		} catch (WTPropertyVetoException wpve) {
			throw new WTException(wpve);
		}
	}

	private WTSet createContainedInLinks(Collection<ModelItem> modelItems) throws WTException {
		WTSet containedInLinks = new WTHashSet(modelItems.size());
		for (ModelItem modelItem : modelItems) {
			// TODO - the following will NPE if called with containerless
			// ModelItem
			ModelItemContainer modelItemContainer = (ModelItemContainer) modelItem.getWorkingContext()
					.getObject();
			containedInLinks.add(ModelItemContainedIn.newModelItemContainedIn(modelItemContainer, modelItem));
		}
		return containedInLinks;
	}

	private void insertContainedInLinks(WTSet containedInLinks) throws WTException {
		// The flag is reset in finally so that a failed insert does not leave it set for later
		// operations in the same thread.
		ModelItemHelper.setModelItemContainedInOperationInProgress(true);
		try {
			PersistenceServerHelper.manager.insert(containedInLinks);
		} finally {
			ModelItemHelper.setModelItemContainedInOperationInProgress(false);
		}
	}

	private void updateChildMasterRole(Collection<ModelItemLink> links) throws WTException {
		for (ModelItemLink link : links) {
			ObjectReference roleBRef = (ObjectReference) link.getRoleBObjectRef();
			// Only inflated, unsaved child masters are candidates; a reference that holds only a
			// key or points at a persisted master is left as it is.
			if (roleBRef.isObjectInflated() && !PersistenceHelper.isPersistent(roleBRef.getObject())) {
				updateChildMasterRole(link);
			}
		}
	}

	private void updateChildMasterRole(ModelItemLink link) {
		ObjectIdentifier documentMaster = getDocumentMaster(link);
		ModelItemMaster modelItemMaster = (ModelItemMaster) link.getRoleBObject();

		// documentMaster is null when the parent item's master was not inserted by this instance,
		// and the lookup is then made with a null key.
		ModelItemMaster sharedMaster = sharedModelItemMasters.get(documentMaster, modelItemMaster.getUniqueId());
		if (sharedMaster != null && isSame(sharedMaster, modelItemMaster)) {
			link.setRoleBObject(sharedMaster);
		}
	}

	/**
	 * The first item seen for a (document master, uniqueId) pair registers its master. Later
	 * matching items take that master, so they share one master instead of each getting a new one.
	 */
	private ModelItemMaster updateMaster(ModelItem modelItem) throws WTException {
		try {
			ModelItemMaster newMaster = sharedModelItemMasters.get(getDocumentMaster(modelItem),
					modelItem.getUniqueId());
			if (newMaster != null && isSame(newMaster, modelItem.getMaster())) {
				modelItem.setMaster(newMaster);
			} else {
				// When the uniqueId matches but the type or sub type differs, the newer master
				// replaces the registered one for that key.
				sharedModelItemMasters.put(getDocumentMaster(modelItem), modelItem.getUniqueId(),
						modelItem.getMaster());
			}
			return modelItem.getMaster();
		} catch (WTPropertyVetoException wpve) {
			throw new WTException(wpve);
		}
	}

	private ObjectIdentifier getDocumentMaster(ModelItem modelItem) {
		// Callers must pass items whose working context is an EPMDocument; the cast fails for any
		// other container, and the call fails with an NPE once the context has been cleared.
		return (ObjectIdentifier) ((EPMDocument) modelItem.getWorkingContext().getObject()).getMasterReference().getKey();
	}

	private ObjectIdentifier getDocumentMaster(ModelItemLink modelItemLink) {
		ObjectIdentifier roleA = (ObjectIdentifier) ((ModelItem) modelItemLink.getRoleAObject()).getMasterReference().getKey();
		return masterToMaster.get(roleA);
	}

	private boolean isSame(ModelItemMaster master1, ModelItemMaster master2) {
		if (!master1.getUniqueId().equals(master2.getUniqueId())) {
			return false;
		}
		if (!master1.getItemType().equals(master2.getItemType())) {
			return false;
		}
		ModelItemSubType subtype1 = master1.getItemSubType();
		ModelItemSubType subtype2 = master2.getItemSubType();
		// Two null sub types count as equal; a null on only one side counts as different.
		if (!((subtype1 == null && subtype2 == null) || (subtype1 != null && subtype1.equals(subtype2)))) {
			return false;
		}
		return true;
	}
}
