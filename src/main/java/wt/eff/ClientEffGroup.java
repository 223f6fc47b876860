package wt.eff;

import java.io.Serializable;

import wt.fc.ObjectReference;
import wt.fc.WTReference;
import wt.inf.container.WTContainerRef;

public class ClientEffGroup implements Serializable {

    static final long serialVersionUID = 1;

    private ObjectReference linkReference;
    private String linkTargetIframeId;
    private Class effFormClass;
    private String range;

    private WTReference changeableReference;
    private WTReference effContextReference;
    private WTContainerRef containerReference;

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

    public ObjectReference getLinkReference() {
        return linkReference;
    }

    public void setLinkReference(ObjectReference linkReference) {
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
}
