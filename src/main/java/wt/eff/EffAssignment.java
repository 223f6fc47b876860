package wt.eff;

import java.io.Serializable;

import wt.fc.WTReference;
import wt.inf.container.WTContainerRef;

public class EffAssignment implements Serializable {

    static final long serialVersionUID = 1;

    private int id;
    private String range;
    private EffRange[] effRanges;
    private Class effFormClass;
    private boolean propagateDown;
    private boolean stopAtTraceable;
    private boolean recursiveSiblingPropagate;

    private WTReference targetReference;
    private WTReference effContextReference;
    private WTContainerRef containerRef;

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
    }

    public EffRange[] getEffRanges() {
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
