package wt.vc;

import wt.fc.ObjectReference;
import wt.fc.WTObject;

public class ControlBranch extends WTObject {

    static final long serialVersionUID = 1;

    private ObjectReference predecessorReference;
    private ObjectReference branchPoint;

    public ObjectReference getPredecessorReference() {
        return predecessorReference;
    }

    public void setPredecessorReference(ObjectReference predecessorReference) {
        this.predecessorReference = predecessorReference;
    }

    public ObjectReference getBranchPoint() {
        return branchPoint;
    }

    public void setBranchPoint(ObjectReference branchPoint) {
        this.branchPoint = branchPoint;
    }
}
