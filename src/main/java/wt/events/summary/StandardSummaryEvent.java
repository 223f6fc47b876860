package wt.events.summary;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.log4j.LogR;
import wt.notify.Notifiable;
import wt.pom.Transaction;
import wt.util.WTException;

public class StandardSummaryEvent extends KeyedEvent implements SummarizedEvent
{
	private static final String FACTORY_KEY = SummaryEventFactory.class.getName();
	private static final Logger DEBUG_LOG = LogR.getLogger("wt.events.summary");

	private ArrayList transactionStack;
	private final WTHashSet targetIDs = new WTHashSet();

	public StandardSummaryEvent(String eventType) {
		super(eventType, new WTHashSet());
	}

	public static SummarizedEvent getSummaryEvent(Class summaryEventClass) throws WTException {
		return getFactory().getSummaryEvent(summaryEventClass);
	}

	public static void addToGlobalTargetMap(ObjectIdentifier oid, Object target) throws WTException {
		getFactory().getGlobalTargetMap().put(oid, target);
	}

	public static void addToGlobalDeletedTargetMap(ObjectIdentifier oid) throws WTException {
		getFactory().getGlobalDeletedTargetSet().add(oid);
	}

	private static SummaryEventFactory getFactory() throws WTException {
		Map globalMap = Transaction.getGlobalMap();
		SummaryEventFactory factory = (SummaryEventFactory) globalMap.get(FACTORY_KEY);
		if (factory == null) {
			factory = new SummaryEventFactory();
			Transaction.addTransactionListener(factory);
			globalMap.put(FACTORY_KEY, factory);
		}
		return factory;
	}

	public ArrayList getTransactionStack() {
		return transactionStack;
	}

	public void setTransactionStack(ArrayList transactionStack) {
		this.transactionStack = transactionStack;
	}

	public void contribute(Notifiable target) throws WTException {
		contribute(target, true);
	}

	public void contribute(WTCollection targets) throws WTException {
		if (targets == null) {
			return;
		}
		for (Iterator it = targets.persistableIterator(); it.hasNext();) {
			Object target = it.next();
			if (target instanceof Notifiable) {
				contribute((Notifiable) target);
			}
		}
	}

	protected void contribute(Notifiable target, boolean excludeNewInTransaction) throws WTException {
		ObjectIdentifier oid = getTargetID(target);
		if (oid == null) {
			return;
		}
		WTHashSet targetIDs = getTargetIDs();
		if (excludeNewInTransaction && PersistenceServerHelper.isPersistedInTransaction(oid)) {
			printErrorDebug(this, target, targetIDs, true);
			return;
		}
		if (getTransactionStack() == null) {
			setTransactionStack(new ArrayList(Transaction.getTransactionStack()));
		}
		targetIDs.add(oid);
		addToGlobalTargetMap(oid, target);
	}

	@Override
	public WTHashSet getTargetIDs() {
		return targetIDs;
	}

	protected ObjectIdentifier getTargetID(Object target) {
		return (target instanceof Persistable) ? PersistenceHelper.getObjectIdentifier((Persistable) target) : null;
	}

	protected static void printTargetObjects(StandardSummaryEvent event, WTCollection objects, String label) {
		if (!DEBUG_LOG.isDebugEnabled()) {
			return;
		}
		WTCollection shown = (objects != null) ? objects : (WTCollection) event.getEventTarget();
		DEBUG_LOG.debug("    " + label + " " + event.getClass().getSimpleName() + ": " + shown);
	}

	protected static void printErrorDebug(StandardSummaryEvent event, Notifiable target, WTHashSet targetIDs, boolean newInTransaction) {
		if (DEBUG_LOG.isDebugEnabled()) {
			DEBUG_LOG.debug("    " + event.getClass().getSimpleName() + " did not take " + target + " (new in transaction: "
					+ newInTransaction + ", targets: " + targetIDs + ")");
		}
	}
}
