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
    private EffTypeModifier effTypeModifier;
    private boolean dirty;

    public EffGroup() {
    }

    public EffGroup(EffRecord[] effs) throws WTPropertyVetoException {
        this(effs, false);
    }

    public EffGroup(EffRecord[] effs, boolean withoutCombine) throws WTPropertyVetoException {
        effVector = new Vector(Arrays.asList(effs));
        if (effs.length == 0) {
            return;
        }
        EffRecord first = effs[0];
        type = first.getClass();
        effFormClass = EffHelper.getEffFormClass(first);
        targetReference = first.getTargetReference();
        effContextReference = first.getEffContextReference();
        effTypeModifier = first.getEffTypeModifier();
        EffRange[] ranges = new EffRange[effs.length];
        for (int i = 0; i < effs.length; i++) {
            ranges[i] = effs[i].getRange();
        }
        range = withoutCombine ? uncombinedRange(ranges) : EffGroupAssistant.effRangesToRange(ranges);
    }

    private static String uncombinedRange(EffRange[] ranges) {
        EffGroupRangeDelegate delegate = EffGroupAssistant.getEffGroupRangeDelegate(ranges[0].getClass());
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < ranges.length; i++) {
            if (i > 0) {
                text.append(EffGroupAssistant.getSeparator()).append(' ');
            }
            String[] pair = delegate.rangeToPair(ranges[i]);
            text.append(pair[0]);
            if (!pair[0].equals(pair[1])) {
                text.append(' ').append(EffGroupAssistant.getDash());
                if (pair[1] != null) {
                    text.append(' ').append(pair[1]);
                }
            }
        }
        return text.toString();
    }

    public EffGroup duplicate() {
        EffGroup copy = new EffGroup();
        copy.target = target;
        copy.effVector = effVector == null ? null : new Vector(effVector);
        copy.targetReference = targetReference;
        copy.effContextReference = effContextReference;
        copy.containerReference = containerReference;
        copy.range = range;
        copy.type = type;
        copy.linkReference = linkReference;
        copy.changeableReference = changeableReference;
        copy.effFormClass = effFormClass;
        copy.propagateDown = propagateDown;
        copy.stopAtTraceable = stopAtTraceable;
        copy.effTypeModifier = effTypeModifier;
        copy.dirty = dirty;
        return copy;
    }

    public EffGroup(WTReference effContextReference, Class type, String range) throws WTPropertyVetoException {
        this(null, effContextReference, type, range);
    }

    public EffGroup(WTReference targetReference, WTReference effContextReference, Class type, String range) throws WTPropertyVetoException {
        this.targetReference = targetReference;
        this.effContextReference = effContextReference;
        this.type = type;
        this.range = range;
        if (type != null && EffRecord.class.isAssignableFrom(type)) {
            effFormClass = EffHelper.getEffFormClass(type);
        }
    }

    public EffRecordable getTarget() {
        return target;
    }

    public void setTarget(EffRecordable target) throws WTPropertyVetoException {
        if (this.target != null && this.target.getEffVector() != null) {
            this.target.getEffVector().remove(this);
        }
        this.target = target;
        if (target != null) {
            targetReference = EffHelper.getWTReference(target);
            if (target.getEffVector() == null) {
                target.setEffVector(new Vector());
            }
            if (!target.getEffVector().contains(this)) {
                target.getEffVector().add(this);
            }
        }
    }

    public WTReference getTargetReference() {
        return targetReference;
    }

    public void setTargetReference(WTReference targetReference) {
        this.targetReference = targetReference;
    }

    public EffContext getEffContext() {
        return effContextReference == null ? null : (EffContext) effContextReference.getObject();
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
        dirty = dirty || (range == null ? this.range != null : !range.equals(this.range));
        this.range = range;
    }

    public EffTypeModifier getEffTypeModifier() {
        return effTypeModifier;
    }

    public void setEffTypeModifier(EffTypeModifier effTypeModifier) {
        dirty = dirty || effTypeModifier != this.effTypeModifier;
        this.effTypeModifier = effTypeModifier;
    }

    public boolean isDirty() {
        return dirty;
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
