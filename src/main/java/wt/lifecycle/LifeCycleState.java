package wt.lifecycle;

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

public class LifeCycleState implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String STATE = "state";
    public static final String LIFE_CYCLE_ID = "lifeCycleId";
    public static final String AT_GATE = "atGate";

    private State state;
    private LifeCycleTemplateReference lifeCycleId;
    private boolean atGate;

    public static LifeCycleState newLifeCycleState() {
        return new LifeCycleState();
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public LifeCycleTemplateReference getLifeCycleId() {
        return lifeCycleId;
    }

    public void setLifeCycleId(LifeCycleTemplateReference lifeCycleId) {
        this.lifeCycleId = lifeCycleId;
    }

    public boolean isAtGate() {
        return atGate;
    }

    public void setAtGate(boolean atGate) {
        this.atGate = atGate;
    }

    public String getConceptualClassname() {
        return LifeCycleState.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(STATE, state == null ? null : state.toString());
        output.writeObject(LIFE_CYCLE_ID, lifeCycleId, LifeCycleTemplateReference.class, true);
        output.setBoolean(AT_GATE, atGate);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String value = input.getString(STATE);
        try {
            state = (value == null) ? null : State.toState(value);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        lifeCycleId = (LifeCycleTemplateReference) input.readObject(LIFE_CYCLE_ID, lifeCycleId, LifeCycleTemplateReference.class, true);
        atGate = input.getBoolean(AT_GATE);
    }
}
