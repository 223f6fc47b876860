package wt.eff;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import wt.fc.WTReference;
import wt.inf.container.WTContainerRef;

public class EffGroup implements Serializable {

    static final long serialVersionUID = 1;

    private EffRecordable target;

    Vector effVector;

    private WTReference targetReference;
    private WTReference effContextReference;
    private WTContainerRef containerReference;

    public EffGroup() {
    }

    public EffGroup(Eff[] effs) {
        effVector = new Vector(Arrays.asList(effs));
    }

    public EffRecordable getTarget() {
        return target;
    }

    public void setTarget(EffRecordable target) {
        this.target = target;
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

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) {
        this.containerReference = containerReference;
    }
}
