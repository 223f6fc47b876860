package wt.eff;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import wt.fc.WTReference;
import wt.inf.container.WTContainerRef;
import wt.util.WTPropertyVetoException;

public class ClientEffGroup implements Serializable, Cloneable {

    static final long serialVersionUID = 1;

    private WTReference linkReference;
    private String linkTargetIframeId;
    private Class effFormClass;
    private String range;

    private WTReference changeableReference;
    private WTReference effContextReference;
    private WTContainerRef containerReference;
    private EffTypeModifier effTypeModifier;
    private boolean propagateDown;
    private boolean stopAtTraceable;
    private boolean isNew = true;
    private String effGroupOid;
    private String effGroupStatus;
    private String administrativeLockType;
    private List<String> errorMessages;

    public ClientEffGroup() {
    }

    public ClientEffGroup(EffGroup group) {
        linkReference = group.getLinkReference();
        changeableReference = group.getChangeableReference();
        effContextReference = group.getEffContextReference();
        containerReference = group.getContainerReference();
        effFormClass = group.getEffFormClass();
        range = group.getRange();
        effTypeModifier = group.getEffTypeModifier();
        propagateDown = group.getPropagateDown();
        stopAtTraceable = group.getStopAtTraceable();
    }

    public WTReference getChangeableReference() {
        return changeableReference;
    }

    public void setChangeableReference(WTReference changeableReference) {
        this.changeableReference = changeableReference;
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

    public WTReference getLinkReference() {
        return linkReference;
    }

    public void setLinkReference(WTReference linkReference) {
        this.linkReference = linkReference;
    }

    public String getLinkTargetIframeId() {
        return linkTargetIframeId;
    }

    public void setLinkTargetIframeId(String linkTargetIframeId) {
        this.linkTargetIframeId = linkTargetIframeId;
    }

    public Class getEffFormClass() {
        return effFormClass;
    }

    public void setEffFormClass(Class effFormClass) {
        this.effFormClass = effFormClass;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public EffTypeModifier getEffTypeModifier() {
        return effTypeModifier;
    }

    public void setEffTypeModifier(EffTypeModifier effTypeModifier) throws WTPropertyVetoException {
        this.effTypeModifier = effTypeModifier;
    }

    public boolean isPropagateDown() {
        return propagateDown;
    }

    public void setPropagateDown(boolean propagateDown) {
        this.propagateDown = propagateDown;
    }

    public boolean isStopAtTraceable() {
        return stopAtTraceable;
    }

    public void setStopAtTraceable(boolean stopAtTraceable) {
        this.stopAtTraceable = stopAtTraceable;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public String getEffGroupOid() {
        return effGroupOid;
    }

    public void setEffGroupOid(String effGroupOid) {
        this.effGroupOid = effGroupOid;
    }

    public String getEffGroupStatus() {
        return effGroupStatus;
    }

    public void setEffGroupStatus(String effGroupStatus) {
        this.effGroupStatus = effGroupStatus;
    }

    public String getAdministrativeLockType() {
        return administrativeLockType;
    }

    public void setAdministrativeLockType(String administrativeLockType) {
        this.administrativeLockType = administrativeLockType;
    }

    public List<String> getErrorMessages() {
        return errorMessages;
    }

    public void setErrorMessages(List<String> errorMessages) {
        this.errorMessages = errorMessages;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public boolean equals(Object o) {
        if (!(o instanceof ClientEffGroup)) {
            return false;
        }
        ClientEffGroup other = (ClientEffGroup) o;
        return Objects.equals(linkReference, other.linkReference) && Objects.equals(changeableReference, other.changeableReference)
                && Objects.equals(effContextReference, other.effContextReference) && effFormClass == other.effFormClass
                && Objects.equals(range, other.range) && effTypeModifier == other.effTypeModifier
                && propagateDown == other.propagateDown && stopAtTraceable == other.stopAtTraceable;
    }

    public int hashCode() {
        return Objects.hash(linkReference, changeableReference, range);
    }
}
