package wt.eff;

import java.io.Serializable;

import wt.fc.WTReference;
import wt.inf.container.WTContainerRef;

public class ClientEffGroup implements Serializable {

    static final long serialVersionUID = 1;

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
}
