package wt.eff;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Vector;

import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.inf.container.WTContainerRef;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionReference;

public class EffGroup implements Serializable {

    static final long serialVersionUID = 1;

    private EffRecordable target;

    Vector effVector;

    private WTReference targetReference;
    private WTReference effContextReference;
    private WTContainerRef containerReference;
    private String range;
    private Class type;
    private ObjectReference linkReference;
    private VersionReference changeableReference;
    private Class effFormClass;
    private boolean propagateDown;
    private boolean stopAtTraceable;

    public EffGroup() {
    }

    public EffGroup(Eff[] effs) {
        effVector = new Vector(Arrays.asList(effs));
        type = effs.length == 0 ? null : effs[0].getClass();
    }

    public EffGroup(WTReference effContextReference, Class type, String range) throws WTPropertyVetoException {
        this(null, effContextReference, type, range);
    }

    public EffGroup(WTReference targetReference, WTReference effContextReference, Class type, String range) throws WTPropertyVetoException {
        this.targetReference = targetReference;
        this.effContextReference = effContextReference;
        this.type = type;
        this.range = range;
    }

    public EffRecordable getTarget() {
        return target;
    }

    public void setTarget(EffRecordable target) throws WTPropertyVetoException {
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

    public String getRange() {
        return range;
    }

    public void setRange(String range) throws WTPropertyVetoException {
        this.range = range;
    }

    public Class getType() {
        return type;
    }

    public Class getEffRange() {
        return EffHelper.getEffRange(type);
    }

    public Class getEffRangeType() {
        return EffHelper.getEffRangeType(getEffRange());
    }

    public ObjectReference getLinkReference() {
        return linkReference;
    }

    public void setLinkReference(ObjectReference linkReference) {
        this.linkReference = linkReference;
    }

    public VersionReference getChangeableReference() {
        return changeableReference;
    }

    public void setChangeableReference(VersionReference changeableReference) {
        this.changeableReference = changeableReference;
    }

    public Class getEffFormClass() {
        return effFormClass;
    }

    public void setEffFormClass(Class effFormClass) {
        this.effFormClass = effFormClass;
    }

    public boolean getPropagateDown() {
        return propagateDown;
    }

    public void setPropagateDown(boolean propagateDown) {
        this.propagateDown = propagateDown;
    }

    public boolean getStopAtTraceable() {
        return stopAtTraceable;
    }

    public void setStopAtTraceable(boolean stopAtTraceable) {
        this.stopAtTraceable = stopAtTraceable;
    }
}
