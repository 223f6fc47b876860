package wt.vc;

import java.util.Vector;

import wt.events.KeyedEvent;
import wt.fc.Persistable;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.util.WTException;

public class VersionControlServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String NEW_ITERATION = "NEW_ITERATION";

    public static final String NEW_VERSION = "NEW_VERSION";

    public VersionControlServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    private Object auxEventData;

    public VersionControlServiceEvent(String eventType, Object target, Object auxEventData) {
        super(eventType, target);
        this.auxEventData = auxEventData;
    }

    public Object getAuxEventData() {
        return auxEventData;
    }

    public WTCollection getTargetCollection() throws WTException {
        Object target = getEventTarget();
        if (target instanceof WTCollection) {
            return (WTCollection) target;
        }
        WTCollection targets = new WTArrayList(1);
        targets.add((Persistable) target);
        return targets;
    }

    public Vector getRolledUpIterations() throws WTException {
        Object target = getEventTarget();
        if (target instanceof Vector) {
            return (Vector) target;
        }
        return new Vector(getTargetCollection().persistableCollection());
    }

    public Iterated getIteration() {
        return (Iterated) getEventTarget();
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(VersionControlServiceEvent.class.getName(), eventType);
    }
}
