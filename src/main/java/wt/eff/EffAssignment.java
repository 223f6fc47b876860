package wt.eff;

import java.io.Serializable;

import wt.fc.WTReference;
import wt.inf.container.WTContainerRef;
import wt.util.WTPropertyVetoException;

public class EffAssignment implements Serializable {

    static final long serialVersionUID = 1;

    public enum Operation {
        ADD, UPDATE, DELETE
    }

    private static int lastId;

    private int id;
    private String range;
    private EffRange[] effRanges;
    private Class effFormClass;
    private boolean propagateDown;
    private boolean stopAtTraceable;
    private boolean recursiveSiblingPropagate;
    private boolean siblingPropagate;
    private Class effClass;
    private EffTypeModifier effTypeModifier;
    private Operation operation;

    private WTReference targetReference;
    private WTReference effContextReference;
    private WTContainerRef containerRef;

    public EffAssignment(ClientEffGroup group, Class effClass, Operation operation) {
        this(effClass, operation);
        targetReference = group.getLinkReference() != null ? group.getLinkReference() : group.getChangeableReference();
        effContextReference = group.getEffContextReference();
        containerRef = group.getContainerReference();
        range = group.getRange();
        effFormClass = group.getEffFormClass();
        propagateDown = group.isPropagateDown();
        stopAtTraceable = group.isStopAtTraceable();
        effTypeModifier = group.getEffTypeModifier();
    }

    public EffAssignment(EffGroup group, Class effClass, WTReference targetReference, Operation operation) {
        this(effClass, operation);
        this.targetReference = targetReference;
        effContextReference = group.getEffContextReference();
        containerRef = group.getContainerReference();
        range = group.getRange();
        effFormClass = group.getEffFormClass();
        propagateDown = group.getPropagateDown();
        stopAtTraceable = group.getStopAtTraceable();
        effTypeModifier = group.getEffTypeModifier();
    }

    public EffAssignment(EffAssignment assignment, WTReference targetReference) {
        id = assignment.id;
        range = assignment.range;
        effRanges = assignment.effRanges;
        effFormClass = assignment.effFormClass;
        propagateDown = assignment.propagateDown;
        stopAtTraceable = assignment.stopAtTraceable;
        recursiveSiblingPropagate = assignment.recursiveSiblingPropagate;
        siblingPropagate = assignment.siblingPropagate;
        effClass = assignment.effClass;
        effTypeModifier = assignment.effTypeModifier;
        operation = assignment.operation;
        effContextReference = assignment.effContextReference;
        containerRef = assignment.containerRef;
        this.targetReference = targetReference;
    }

    private EffAssignment(Class effClass, Operation operation) {
        synchronized (EffAssignment.class) {
            id = ++lastId;
        }
        this.effClass = effClass;
        this.operation = operation;
    }

    public EffGroup makeEffGroup() {
        try {
            EffGroup group = new EffGroup(targetReference, effContextReference, effClass, range);
            group.setContainerReference(containerRef);
            group.setEffFormClass(effFormClass);
            group.setPropagateDown(propagateDown);
            group.setStopAtTraceable(stopAtTraceable);
            group.setEffTypeModifier(effTypeModifier);
            return group;
        } catch (WTPropertyVetoException e) {
            throw new wt.util.WTRuntimeException(e);
        }
    }

    public boolean isAddOperation() {
        return operation == Operation.ADD;
    }

    public boolean isUpdateOperation() {
        return operation == Operation.UPDATE;
    }

    public boolean isDeleteOperation() {
        return operation == Operation.DELETE;
    }

    public Class getEffClass() {
        return effClass;
    }

    public EffTypeModifier getEffTypeModifier() {
        return effTypeModifier;
    }

    public boolean isSiblingPropagate() {
        return siblingPropagate;
    }

    public void setSiblingPropagte(boolean siblingPropagate) {
        this.siblingPropagate = siblingPropagate;
    }

    public WTReference getTargetReference() {
        return targetReference;
    }

    public void setTargetReference(WTReference targetReference) {
        this.targetReference = targetReference;
    }

    public WTReference getEffContextReference() {
        return effContextReference;
    }

    public void setEffContextReference(WTReference effContextReference) {
        this.effContextReference = effContextReference;
    }

    public WTContainerRef getContainerRef() {
        return containerRef;
    }

    public void setContainerReference(WTContainerRef containerRef) {
        this.containerRef = containerRef;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
        effRanges = null;
    }

    public EffRange[] getEffRanges() {
        if (effRanges == null && range != null) {
            try {
                effRanges = EffGroupAssistant.rangeToEffRanges(effClass, range);
            } catch (WTPropertyVetoException e) {
                throw new wt.util.WTRuntimeException(e);
            }
        }
        return effRanges;
    }

    public Class getEffFormClass() {
        return effFormClass;
    }

    public boolean isPropagateDown() {
        return propagateDown;
    }

    public boolean isStopAtTraceable() {
        return stopAtTraceable;
    }

    public boolean isRecursiveSiblingPropagate() {
        return recursiveSiblingPropagate;
    }

    public void setRecursiveSiblingPropagte(boolean recursiveSiblingPropagate) {
        this.recursiveSiblingPropagate = recursiveSiblingPropagate;
    }
}
