package wt.index;

import java.util.Set;
import java.util.TreeSet;

import wt.events.KeyedEvent;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTValuedMap;
import wt.services.Manager;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressServiceEvent;

public class WrkInProgressEventIndexListener extends IndexEventListener {

	public WrkInProgressEventIndexListener(String name, Manager manager) {
		super(name, manager);
	}

	protected WTCollection getTargetCollection(KeyedEvent event) throws WTException {
		WTValuedMap copies = (WTValuedMap) event.getEventTarget();
		WTArrayList targets = new WTArrayList(copies.wtKeySet());
		targets.addAll(copies.wtValues());
		return targets;
	}

	protected void performAction(KeyedEvent event, WTCollection target) throws WTException {
		if (target != null && target.size() > 0) {
			printWTCollection(event, target);
			IndexPolicyHelper.manager.index(target, null, true, false);
		}
	}

	protected Set<String> eventsToListenTo() {
		TreeSet<String> events = new TreeSet<String>();
		events.add(WorkInProgressServiceEvent.generateEventKey(WorkInProgressServiceEvent.POST_CHECKIN));
		events.add(WorkInProgressServiceEvent.generateEventKey(WorkInProgressServiceEvent.POST_UNDO_CHECKOUT));
		return events;
	}
}
