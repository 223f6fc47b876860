package wt.vc.wip;

import wt.events.KeyedEvent;
import java.util.Iterator;

import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

public class WorkInProgressServiceEvent extends KeyedEvent {

    static final long serialVersionUID = 1;

    public static final String PRE_CHECKIN = "PRE_CHECKIN";
    public static final String POST_CHECKIN = "POST_CHECKIN";
    public static final String PRE_CHECKOUT = "PRE_CHECKOUT";
    public static final String POST_CHECKOUT = "POST_CHECKOUT";
    public static final String PRE_UNDO_CHECKOUT = "PRE_UNDO_CHECKOUT";
    public static final String POST_UNDO_CHECKOUT = "POST_UNDO_CHECKOUT";
    public static final String PRE_CONVERT_CHECKOUT = "PRE_CONVERT_CHECKOUT";
    public static final String POST_CONVERT_CHECKOUT = "POST_CONVERT_CHECKOUT";

    private WorkInProgressState wipState;
    private WTValuedMap workingToFolderMap;
    private boolean implicitWorkInProgressOperation;
    private int partialEventSequence;

    public WorkInProgressServiceEvent(String eventType, Object target) {
        super(eventType, target);
    }

    public WorkInProgressServiceEvent(String eventType, Object target, WorkInProgressState wipState) {
        super(eventType, target);
        this.wipState = wipState;
    }

    public WorkInProgressServiceEvent(String eventType, Object target, WorkInProgressState wipState, WTValuedMap workingToFolderMap) {
        this(eventType, target, wipState);
        this.workingToFolderMap = workingToFolderMap;
    }

    public WorkInProgressServiceEvent(String eventType, Object target, WorkInProgressState wipState, boolean implicitWorkInProgressOperation,
            int partialEventSequence) {
        this(eventType, target, wipState);
        this.implicitWorkInProgressOperation = implicitWorkInProgressOperation;
        this.partialEventSequence = partialEventSequence;
    }

    public boolean isImplicitWorkInProgressOperation() {
        return implicitWorkInProgressOperation;
    }

    public int getPartialEventSequence() {
        return partialEventSequence;
    }

    public WTValuedMap getWorkingToOriginalMap() throws WTException {
        WTValuedMap inverse = new WTValuedHashMap();
        for (Iterator iter = getTargetMap().entrySet().iterator(); iter.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iter.next();
            inverse.put(entry.getValueAsPersistable(), entry.getKeyAsPersistable());
        }
        return inverse;
    }

    public WTValuedMap getWorkingToFolderMap() {
        return workingToFolderMap;
    }

    public WorkInProgressState getWipState() {
        return wipState;
    }

    public WTValuedMap getTargetMap() {
        return (WTValuedMap) getEventTarget();
    }

    public Workable getOriginalCopy() throws WTException {
        return (Workable) entry().getKeyAsPersistable();
    }

    public Workable getWorkingCopy() throws WTException {
        return (Workable) entry().getValueAsPersistable();
    }

    private WTValuedMap.WTValuedEntry entry() {
        return (WTValuedMap.WTValuedEntry) getTargetMap().entrySet().iterator().next();
    }

    public static String generateEventKey(String eventType) {
        return generateEventKey(WorkInProgressServiceEvent.class.getName(), eventType);
    }
}
