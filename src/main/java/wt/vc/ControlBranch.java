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

    public static final String VIEW_ID = "viewId";
    public static final String VARIATION1 = "variation1";
    public static final String VARIATION2 = "variation2";
    public static final String IOP_STATE = "iopState";

    private ObjectReference predecessorReference;
    private ObjectReference branchPoint;
    private long viewId;
    private String variation1;
    private String variation2;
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
        ViewManageable viewManageable = iteration instanceof ViewManageable ? (ViewManageable) iteration : null;
        ViewReference view = viewManageable == null ? null : viewManageable.getView();
        viewId = (view == null || view.getKey() == null) ? 0 : view.getKey().getId();
        variation1 = (viewManageable == null || viewManageable.getVariation1() == null) ? null : viewManageable.getVariation1().toString();
        variation2 = (viewManageable == null || viewManageable.getVariation2() == null) ? null : viewManageable.getVariation2().toString();
        InteropInfo info = iteration instanceof Interoperable ? ((Interoperable) iteration).getInteropInfo() : null;
        iopState = (info == null || info.getIopState() == null) ? null : info.getIopState().toString();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setLong(VIEW_ID, viewId);
        output.setString(VARIATION1, variation1);
        output.setString(VARIATION2, variation2);
        output.setString(IOP_STATE, iopState);
        output.writeObject("predecessorReference", predecessorReference, ObjectReference.class, true);
        output.writeObject("branchPoint", branchPoint, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        viewId = input.getLong(VIEW_ID);
        variation1 = input.getString(VARIATION1);
        variation2 = input.getString(VARIATION2);
        iopState = input.getString(IOP_STATE);
        predecessorReference = (ObjectReference) input.readObject("predecessorReference", predecessorReference, ObjectReference.class, true);
        branchPoint = (ObjectReference) input.readObject("branchPoint", branchPoint, ObjectReference.class, true);
    }
}
