package wt.lifecycle;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LifeCycleHistory extends WTObject {

	static final long serialVersionUID = 1;

	static final String CLASSNAME = LifeCycleHistory.class.getName();

	public static final String ACTION = "action";
	public static final String ACTOR_NAME = "actorName";
	public static final String LIFE_CYCLE_NAME = "lifeCycleName";
	public static final String STATE = "state";
	public static final String PHASE_NAME = "phaseName";
	public static final String TEAM_TEMPLATE_IDENTITY = "teamTemplateIdentity";
	public static final String IMPORTED = "imported";

	String action;
	String actorName;
	String lifeCycleName;
	State state;
	String phaseName;
	String teamTemplateIdentity;
	boolean imported;

	public static LifeCycleHistory newLifeCycleHistory() throws WTException {
		LifeCycleHistory instance = new LifeCycleHistory();
		instance.initialize();
		return instance;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) throws WTPropertyVetoException {
		this.action = action;
	}

	public String getActorName() {
		return actorName;
	}

	public void setActorName(String actorName) throws WTPropertyVetoException {
		this.actorName = actorName;
	}

	public String getLifeCycleName() {
		return lifeCycleName;
	}

	public void setLifeCycleName(String lifeCycleName) throws WTPropertyVetoException {
		this.lifeCycleName = lifeCycleName;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) throws WTPropertyVetoException {
		this.state = state;
	}

	public String getPhaseName() {
		return phaseName;
	}

	public void setPhaseName(String phaseName) throws WTPropertyVetoException {
		this.phaseName = phaseName;
	}

	public String getTeamTemplateIdentity() {
		return teamTemplateIdentity;
	}

	public void setTeamTemplateIdentity(String teamTemplateIdentity) throws WTPropertyVetoException {
		this.teamTemplateIdentity = teamTemplateIdentity;
	}

	public boolean isImported() {
		return imported;
	}

	public void setImported(boolean imported) throws WTPropertyVetoException {
		this.imported = imported;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeObject(action);
		output.writeObject(actorName);
		output.writeObject(lifeCycleName);
		output.writeObject(state);
		output.writeObject(phaseName);
		output.writeObject(teamTemplateIdentity);
		output.writeBoolean(imported);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		action = (String) input.readObject();
		actorName = (String) input.readObject();
		lifeCycleName = (String) input.readObject();
		state = (State) input.readObject();
		phaseName = (String) input.readObject();
		teamTemplateIdentity = (String) input.readObject();
		imported = input.readBoolean();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.setString(ACTION, action);
		output.setString(ACTOR_NAME, actorName);
		output.setString(LIFE_CYCLE_NAME, lifeCycleName);
		output.setString(STATE, state == null ? null : state.toString());
		output.setString(PHASE_NAME, phaseName);
		output.setString(TEAM_TEMPLATE_IDENTITY, teamTemplateIdentity);
		output.setBoolean(IMPORTED, imported);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		action = input.getString(ACTION);
		actorName = input.getString(ACTOR_NAME);
		lifeCycleName = input.getString(LIFE_CYCLE_NAME);
		String stateValue = input.getString(STATE);
		state = stateValue == null ? null : State.toState(stateValue);
		phaseName = input.getString(PHASE_NAME);
		teamTemplateIdentity = input.getString(TEAM_TEMPLATE_IDENTITY);
		imported = input.getBoolean(IMPORTED);
	}
}
