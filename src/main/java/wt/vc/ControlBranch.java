package wt.vc;

import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.sandbox.InteropInfo;
import wt.sandbox.Interoperable;
import wt.vc.views.ViewManageable;
import wt.vc.views.ViewReference;

public class ControlBranch extends WTObject {

    static final long serialVersionUID = 1;

    public static final String VIEW = "view";
    public static final String IOP_STATE = "iopState";

    private ObjectReference predecessorReference;
    private ObjectReference branchPoint;
    private ViewReference view;
    private String iopState;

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

    public void setUntrustedBusinessFields(Iterated iteration) {
        view = iteration instanceof ViewManageable ? ((ViewManageable) iteration).getView() : null;
        InteropInfo info = iteration instanceof Interoperable ? ((Interoperable) iteration).getInteropInfo() : null;
        iopState = (info == null || info.getIopState() == null) ? null : info.getIopState().toString();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(VIEW, view, ViewReference.class, true);
        output.setString(IOP_STATE, iopState);
        output.writeObject("predecessorReference", predecessorReference, ObjectReference.class, true);
        output.writeObject("branchPoint", branchPoint, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        view = (ViewReference) input.readObject(VIEW, view, ViewReference.class, true);
        iopState = input.getString(IOP_STATE);
        predecessorReference = (ObjectReference) input.readObject("predecessorReference", predecessorReference, ObjectReference.class, true);
        branchPoint = (ObjectReference) input.readObject("branchPoint", branchPoint, ObjectReference.class, true);
    }
}
