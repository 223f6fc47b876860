package wt.lifecycle;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class PhaseTemplate extends WTObject {

    static final long serialVersionUID = 1;

    public static final String NAME = "name";
    public static final String PHASE_STATE = "phaseState";
    public static final String FINAL_PHASE = "finalPhase";

    public static final long EXTERNALIZATION_VERSION_UID = 8047714230951586418L;

    private String name;
    private State phaseState;
    private boolean finalPhase;

    public String getName() {
        return name;
    }

    public void setName(String name) throws WTPropertyVetoException {
        this.name = name;
    }

    public State getPhaseState() {
        return phaseState;
    }

    public void setPhaseState(State phaseState) throws WTPropertyVetoException {
        this.phaseState = phaseState;
    }

    public boolean isFinalPhase() {
        return finalPhase;
    }

    public void setFinalPhase(boolean finalPhase) throws WTPropertyVetoException {
        this.finalPhase = finalPhase;
    }

    public String getConceptualClassname() {
        return PhaseTemplate.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(name);
        output.writeObject(phaseState);
        output.writeBoolean(finalPhase);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        name = (String) input.readObject();
        phaseState = (State) input.readObject();
        finalPhase = input.readBoolean();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NAME, name);
        output.setString(PHASE_STATE, phaseState == null ? null : phaseState.toString());
        output.setBoolean(FINAL_PHASE, finalPhase);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        name = input.getString(NAME);
        String state = input.getString(PHASE_STATE);
        try {
            phaseState = (state == null) ? null : State.toState(state);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        finalPhase = input.getBoolean(FINAL_PHASE);
    }
}
