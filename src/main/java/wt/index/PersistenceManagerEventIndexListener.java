package wt.index;

import java.util.Set;
import java.util.TreeSet;

import wt.events.KeyedEvent;
import wt.fc.PersistenceManagerEvent;
import wt.fc.collections.WTCollection;
import wt.services.Manager;
import wt.util.WTException;

public class PersistenceManagerEventIndexListener extends IndexEventListener {

	public PersistenceManagerEventIndexListener(String name, Manager manager) {
		super(name, manager);
	}

	protected WTCollection getTargetCollection(KeyedEvent event) throws WTException {
		return (WTCollection) event.getEventTarget();
	}

	protected void performAction(KeyedEvent event, WTCollection target) throws WTException {
		if (target == null || target.size() == 0) {
			return;
		}
		String eventType = event.getEventType();
		printWTCollection(event, target);
		if (eventType.equals("PRE_DELETE")) {
			addToCache(target);
		} else if (eventType.equals("POST_DELETE")) {
			IndexPolicyHelper.manager.removeIndex(getObjectsToDeleteFromCache(target), eventType);
		} else {
			IndexPolicyHelper.manager.index(target, null, true, false);
		}
	}

	protected Set<String> eventsToListenTo() {
		TreeSet<String> events = new TreeSet<String>();
		events.add(PersistenceManagerEvent.generateEventKey("POST_STORE"));
		events.add(PersistenceManagerEvent.generateEventKey("POST_MODIFY"));
		events.add(PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
		events.add(PersistenceManagerEvent.generateEventKey("POST_DELETE"));
		return events;
	}
}
