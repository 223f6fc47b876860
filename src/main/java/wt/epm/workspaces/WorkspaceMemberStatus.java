package wt.epm.workspaces;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class WorkspaceMemberStatus extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = WorkspaceMemberStatus.class.getName();

    public static final String WORKSPACE_MEMBER_REFERENCE = "workspaceMemberReference";
    public static final String FEATURE_STATE = "featureState";

    ObjectReference workspaceMemberReference;
    boolean featureState;

    public static WorkspaceMemberStatus newWorkspaceMemberStatus() {
        return new WorkspaceMemberStatus();
    }

    public void setWorkspaceMemberReference(ObjectReference workspaceMemberReference) throws WTPropertyVetoException {
        this.workspaceMemberReference = workspaceMemberReference;
    }

    public void setFeatureState(boolean featureState) throws WTPropertyVetoException {
        this.featureState = featureState;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(workspaceMemberReference);
        output.writeBoolean(featureState);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        workspaceMemberReference = (ObjectReference) input.readObject();
        featureState = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(WORKSPACE_MEMBER_REFERENCE, workspaceMemberReference, ObjectReference.class, true);
        output.setBoolean(FEATURE_STATE, featureState);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        workspaceMemberReference = (ObjectReference) input.readObject(WORKSPACE_MEMBER_REFERENCE, workspaceMemberReference, ObjectReference.class, true);
        featureState = input.getBoolean(FEATURE_STATE);
    }
}
