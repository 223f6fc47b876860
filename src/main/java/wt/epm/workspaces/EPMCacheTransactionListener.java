package wt.epm.workspaces;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.pom.Transaction;
import wt.pom.TransactionCommitListener;
import wt.query.ArrayExpression;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class EPMCacheTransactionListener implements TransactionCommitListener {

	private static final Object TRX_LISTENER_KEY = new Object();

	private final WTSet inserted = new WTHashSet();
	private final WTSet updated = new WTHashSet();
	private final WTSet updatedNew = new WTHashSet();
	private final WTSet deleted = new WTHashSet();

	private EPMCacheTransactionListener() {
	}

	public static EPMCacheTransactionListener getTransactionListener() throws WTException {
		EPMCacheTransactionListener listener;
		if (!Transaction.containsKeyInContext(TRX_LISTENER_KEY, true, false)) {
			listener = new EPMCacheTransactionListener();
			Transaction.addTransactionListener(listener);
			Transaction.getGlobalMap().put(TRX_LISTENER_KEY, listener);
		} else {
			listener = (EPMCacheTransactionListener) Transaction.getGlobalMap().get(TRX_LISTENER_KEY);
		}
		return listener;
	}

	public void toInsert(WTCollection objects) throws WTException {
		inserted.addAll(objects);
	}

	public void toUpdate(WTCollection objects) throws WTException {
		updated.addAll(objects);
	}

	public void toUpdateNew(WTCollection objects) throws WTException {
		updatedNew.addAll(objects);
	}

	public void toDelete(WTCollection objects) throws WTException {
		deleted.addAll(objects);
	}

	public void finishTransaction() throws WTException {
		inserted.removeAll(deleted);
		updated.removeAll(deleted);
		updatedNew.removeAll(deleted);
		updated.removeAll(inserted);
		updatedNew.removeAll(inserted);
		updated.removeAll(updatedNew);
		try {
			if (!deleted.isEmpty()) {
				WTSet counters = findCounters(deleted);
				if (!counters.isEmpty()) {
					PersistenceHelper.manager.delete(counters);
				}
			}
			WTSet toIncrement = new WTHashSet(updated);
			toIncrement.addAll(updatedNew);
			WTSet counters = toIncrement.isEmpty() ? new WTHashSet() : findCounters(toIncrement);
			Set<Long> counted = new HashSet<Long>();
			for (Iterator iterator = counters.persistableIterator(); iterator.hasNext();) {
				EPMUpdateCounter counter = (EPMUpdateCounter) iterator.next();
				counter.setCounter(counter.getCounter() + 1);
				counted.add(((ObjectIdentifier) counter.getTrackableReference().getKey()).getId());
			}
			if (!counters.isEmpty()) {
				PersistenceServerHelper.manager.update(counters);
			}
			WTSet newCounters = new WTHashSet();
			for (Iterator iterator = inserted.queryKeyIterator(); iterator.hasNext();) {
				newCounters.add(EPMUpdateCounter.newEPMUpdateCounter(ObjectReference.newObjectReference((ObjectIdentifier) iterator.next()), 0));
			}
			for (Iterator iterator = updatedNew.queryKeyIterator(); iterator.hasNext();) {
				ObjectIdentifier oid = (ObjectIdentifier) iterator.next();
				if (!counted.contains(oid.getId())) {
					newCounters.add(EPMUpdateCounter.newEPMUpdateCounter(ObjectReference.newObjectReference(oid), 0));
				}
			}
			if (!newCounters.isEmpty()) {
				PersistenceHelper.manager.store(newCounters);
			}
		} catch (WTPropertyVetoException e) {
			throw new WTException(e);
		} finally {
			inserted.clear();
			updated.clear();
			updatedNew.clear();
			deleted.clear();
		}
	}

	private static WTSet findCounters(WTCollection objects) throws WTException {
		QuerySpec spec = new QuerySpec(EPMUpdateCounter.class);
		spec.appendWhere(new SearchCondition(new ClassAttribute(EPMUpdateCounter.class, "trackableReference.key.id"), "IN",
				new ArrayExpression(objects.toIdArray())), new int[] { 0 });
		return (WTSet) PersistenceHelper.manager.find(spec, new WTHashSet());
	}

	public void beforeCompletion() throws WTException {
	}

	public void notifyCommit() {
	}

	public void notifyRollback() {
	}
}
