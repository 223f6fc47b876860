package wt.vc.wip;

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

public class CheckoutInfo implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String STATE = "state";

    private WorkInProgressState state = WorkInProgressState.CHECKED_IN;

    public static CheckoutInfo newCheckoutInfo() {
        return new CheckoutInfo();
    }

    public WorkInProgressState getState() {
        return state;
    }

    public void setState(WorkInProgressState state) {
        this.state = state;
    }

    public String getConceptualClassname() {
        return CheckoutInfo.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(STATE, state == null ? null : state.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String value = input.getString(STATE);
        try {
            state = (value == null) ? null : WorkInProgressState.toWorkInProgressState(value);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
    }
}
