package wt.sandbox;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class InteropInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String IOP_STATE = "iopState";

    public static final String STATE = "state";

    private IOPState iopState;

    private InteropState state;

    public static InteropInfo newDefaultInteropInfo() {
        return new InteropInfo();
    }

    public IOPState getIopState() {
        return iopState;
    }

    public void setIopState(IOPState iopState) throws WTPropertyVetoException {
        this.iopState = iopState;
    }

    public InteropState getState() {
        return state;
    }

    public void setState(InteropState state) {
        this.state = state;
    }

    public String getConceptualClassname() {
        return InteropInfo.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(IOP_STATE, iopState == null ? null : iopState.toString());
        output.setString(STATE, state == null ? null : state.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String value = input.getString(IOP_STATE);
        try {
            iopState = value == null ? null : IOPState.toIOPState(value);
            value = input.getString(STATE);
            state = value == null ? null : InteropState.toInteropState(value);
        } catch (WTInvalidParameterException e) {
            throw new SQLException(e);
        }
    }
}
