/*
 * Gathers, for one transaction, the model items, model item links, part links and containers
 * touched by insert, update and pre-remove events, then runs database checks over them when the
 * transaction finishes. getValidator keeps a single instance in the transaction's global map and
 * registers it as a transaction listener, so every process method called during that transaction
 * adds to the same sets. finishTransaction hands each set to a ValidateModelItem query and throws
 * a WTException naming the first offending row. All checks are skipped when the method context
 * carries the migration key, and the commit and rollback callbacks do nothing.
 */
package wt.epm.modelitems;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.epm.modelitems.link.ModelItemPartLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.QueryKey;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.util.WTException;

/**
 * Collects model item changes of a transaction and validates them when the
 * transaction finishes.
 */
public class ModelItemValidator implements TransactionCommitListener {

	/**
	 * Key for the transaction global map; a plain Object is equal only to itself, so no other
	 * entry can collide with it.
	 */
	private static Object MODEL_ITEM_VALIDATOR = new Object();

	/**
	 * Maps a model item master key to the object id of the container whose contained-in link is
	 * about to be removed; filled by processPreRemoveEventForModelItemContainedIn and read only by
	 * checkModelItemLinkChildren.
	 */
	private WTValuedMap modelItemMasterToContainer;
	private WTSet newModelItems;
	private WTSet newModelItemLinks;
	/**
	 * Object identifiers of containers whose root item reference is checked at finish;
	 * contained-in events and containers with a root item add to it, and removed containers or
	 * containers that lost their root item leave it.
	 */
	private WTSet containersToValidate;
	private WTSet newModelItemPartLinks;

	private static final String ROOT_ITEM_ID = "rootItemReference.key.id";

	private ModelItemValidator() {
		modelItemMasterToContainer = new WTValuedHashMap();
		newModelItems = new WTHashSet();
		newModelItemLinks = new WTHashSet();
		containersToValidate = new WTHashSet();
		newModelItemPartLinks = new WTHashSet();
	}

	/**
	 * Keeps only the query keys of the inserted items; they become the IN list of the unique-id
	 * query at finish.
	 */
	void processInsertEventForModelItems(WTCollection wtcollection) throws WTException {
		for (Iterator<?> iterator = wtcollection.queryKeyIterator(); iterator.hasNext();) {
			newModelItems.add((QueryKey)iterator.next());
		}
	}

	void validateModelItemPartLinks(WTCollection wtcollection) throws WTException {
		newModelItemPartLinks.addAll(wtcollection);
	}

	private void checkModelItemUniqueIds() throws WTException {
		// The empty guard matters: with an empty set ValidateModelItem drops its IN filter and
		// would check every model item in the database.
		if (!newModelItems.isEmpty()) {
			List<ModelItem> list1 = ValidateModelItem.checkModelItemUniqueIds(newModelItems);
			if (!list1.isEmpty()) {
				throw new WTException("Model Items must have unique uniqueIds: " + list1.get(0).getUniqueId());
			}
		}
	}

	private void checkDuplicateModelItemPartLinks() throws WTException {
		if (!newModelItemPartLinks.isEmpty()) {
			List<ModelItemPartLink> list2 = ValidateModelItem.checkDuplicateModelItemPartLinks(newModelItemPartLinks);
			if (!list2.isEmpty()) {
				throw new WTException("Duplicate ModelItemPartLinks found between same ModelItem and WTPartMaster");
			}
		}
	}

	void processInsertEventForModelItemLinks(WTCollection wtcollection) throws WTException {
		for (Iterator<?> iterator = wtcollection.queryKeyIterator(); iterator.hasNext();) {
			newModelItemLinks.add((QueryKey)iterator.next());
		}
	}

	private void checkModelItemLinkUniqueIds() throws WTException {
		if (!newModelItemLinks.isEmpty()) {
			List<ModelItemLink> list1 = ValidateModelItem.checkModelItemLinkUniqueIds(newModelItemLinks);
			if (!list1.isEmpty()) {
				throw new WTException("Model Item Links must have unique uniqueIds: " + list1.get(0).getUniqueId());
			}
		}
	}

	/**
	 * For each contained-in link about to be removed, records its item's master against the
	 * container and queues that container for the root item check.
	 */
	void processPreRemoveEventForModelItemContainedIn(WTCollection wtcollection) throws WTException {
		for (Iterator<?> iterator = wtcollection.persistableIterator(); iterator.hasNext();) {
			ModelItemContainedIn modelItemContainedIn = (ModelItemContainedIn)iterator.next();
			modelItemMasterToContainer.put(modelItemContainedIn.getItem().getMasterReference().getKey(), modelItemContainedIn.getRoleAObjectId());
			containersToValidate.add(modelItemContainedIn.getRoleAObjectId());
		}
	}

	private void checkModelItemLinkChildren() throws WTException {
		// Keys and values reach the query as two separate IN lists, so a master recorded for one
		// container also matches links whose parent item is in any other recorded container.
		if (!modelItemMasterToContainer.isEmpty()) {
			List<ModelItemLink> list = ValidateModelItem.checkModelItemLinkChildren(modelItemMasterToContainer);
			if (!list.isEmpty()) {
				throw new WTException("Model Item Links must not have children that do not have a model item in this container: " + list.get(0).getUniqueId());
			}
		}
	}

	/**
	 * The first call in a transaction creates the validator and registers it as a listener; every
	 * later call returns that same instance from the global map.
	 */
	static ModelItemValidator getValidator() throws WTException {
		Map<Object, Object> globalMap = Transaction.getGlobalMap();
		ModelItemValidator validator = (ModelItemValidator)globalMap.get(MODEL_ITEM_VALIDATOR);
		if (null == validator) {
			validator = new ModelItemValidator();
			Transaction.addTransactionListener(validator);
			globalMap.put(MODEL_ITEM_VALIDATOR, validator);
		}
		return validator;
	}

	void processInsertModelItemContainer(WTCollection wtcollection) throws WTException {
		for (Iterator<?> iterator = wtcollection.persistableIterator(); iterator.hasNext();) {
			ModelItemContainer modelItemContainer = (ModelItemContainer)iterator.next();
			// Only containers with a root item are queued, because the root query has nothing to
			// verify for the rest.
			if (hasRootItem(modelItemContainer)) {
				containersToValidate.add(PersistenceHelper.getObjectIdentifier(modelItemContainer));
			}
		}

	}

	void processUpdateModelItemContainer(WTCollection wtcollection) throws WTException {
		for (Iterator<?> iterator = wtcollection.persistableIterator(); iterator.hasNext();) {
			ModelItemContainer modelItemContainer = (ModelItemContainer)iterator.next();
			// An update that sets a root item queues the container, and one that clears it takes
			// the container back out.
			if (hasRootItem(modelItemContainer)) {
				containersToValidate.add(PersistenceHelper.getObjectIdentifier(modelItemContainer));
			} else if (containersToValidate.contains(modelItemContainer)) {
				containersToValidate.remove(modelItemContainer);
			}
		}
	}

	void processPreRemoveModelItemContainer(WTCollection wtcollection) throws WTException {
		// Removed containers leave the queue, so the root check is not run for them.
		for (Iterator<?> iterator = wtcollection.queryKeyIterator(); iterator.hasNext();) {
			ObjectIdentifier oid = (ObjectIdentifier)iterator.next();
			if (containersToValidate.contains(oid)) {
				containersToValidate.remove(oid);
			}
		}

	}

	void processUpdateModelItemContainedIn(WTCollection wtcollection) throws WTException {
		for (Iterator<?> iterator = wtcollection.persistableIterator(); iterator.hasNext();) {
			ModelItemContainedIn modelItemContainedIn = (ModelItemContainedIn)iterator.next();
			// Any update of a contained-in link queues its container, whether or not the container
			// has a root item.
			containersToValidate.add(modelItemContainedIn.getRoleAObjectId());
		}

	}

	private boolean hasRootItem(ModelItemContainer modelItemContainer) {
		ObjectReference rootItemReference = modelItemContainer.getRootItemReference();
		// A null reference and a reference with a null key both count as having no root item.
		return rootItemReference != null && rootItemReference.getKey() != null;
	}

	private void checkRootModelItemReferences() throws WTException {
		// The same empty guard as the other checks keeps the query from covering every container.
		if (!containersToValidate.isEmpty() && !ValidateModelItem.checkRootModelItemReferences(containersToValidate).isEmpty()) {
			throw new WTException("Root model item refers to a model item that was not found in this model item container.");
		} else {
			return;
		}
	}

	private boolean isMigrationInProgress() throws WTException {
		// True only when a method context exists and holds the migration key; finishTransaction
		// then returns without checking.
		return MethodContext.getContext() != null && MethodContext.getContext().get("wt.epm.EPMDocumentManager.WBM_CONTEXT_KEY") != null;
	}

	@Override
	public void notifyCommit() {}

	@Override
	public void notifyRollback() {}

	@Override
	public void beforeCompletion() throws WTException {}

	@Override
	public void finishTransaction() throws WTException {
		if (isMigrationInProgress())
			return;
		checkModelItemLinkChildren();
		checkModelItemUniqueIds();
		checkModelItemLinkUniqueIds();
		checkRootModelItemReferences();
		checkDuplicateModelItemPartLinks();
	}



}
