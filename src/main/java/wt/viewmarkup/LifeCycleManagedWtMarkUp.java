package wt.viewmarkup;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.lifecycle.LifeCycleManaged;
import wt.lifecycle.LifeCycleState;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamReference;
import wt.team.TeamTemplateReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LifeCycleManagedWtMarkUp extends WTMarkUp implements LifeCycleManaged {

	static final long serialVersionUID = 1;
	static final String CLASSNAME = LifeCycleManagedWtMarkUp.class.getName();

	public static final String MASTER_ROLE_A_REFERENCE = "masterRoleAReference";
	public static final String MASTER_ROLE_B_REFERENCE = "masterRoleBReference";
	public static final String ASSIGNED_TO_REFERENCE = "assignedToReference";

	LifeCycleState state;
	TeamReference teamId;
	TeamTemplateReference teamTemplateId;
	ObjectReference masterRoleAReference;
	ObjectReference masterRoleBReference;
	WTPrincipalReference assignedToReference;

	public static LifeCycleManagedWtMarkUp newLifeCycleManagedWtMarkUp(String name) throws WTException {
		LifeCycleManagedWtMarkUp markUp = new LifeCycleManagedWtMarkUp();
		try {
			markUp.initialize(name);
		}
		catch (WTPropertyVetoException e) {
			throw new WTException(e);
		}
		return markUp;
	}

	public LifeCycleState getState() {
		return state;
	}

	public void setState(LifeCycleState state) throws WTPropertyVetoException {
		this.state = state;
	}

	public TeamReference getTeamId() {
		return teamId;
	}

	public void setTeamId(TeamReference teamId) throws WTPropertyVetoException {
		this.teamId = teamId;
	}

	public TeamTemplateReference getTeamTemplateId() {
		return teamTemplateId;
	}

	public void setTeamTemplateId(TeamTemplateReference teamTemplateId) throws WTPropertyVetoException {
		this.teamTemplateId = teamTemplateId;
	}

	public ObjectReference getMasterRoleAReference() {
		return masterRoleAReference;
	}

	public void setMasterRoleAReference(ObjectReference masterRoleAReference) throws WTPropertyVetoException {
		this.masterRoleAReference = masterRoleAReference;
	}

	public ObjectReference getMasterRoleBReference() {
		return masterRoleBReference;
	}

	public void setMasterRoleBReference(ObjectReference masterRoleBReference) throws WTPropertyVetoException {
		this.masterRoleBReference = masterRoleBReference;
	}

	public WTPrincipalReference getAssignedToReference() {
		return assignedToReference;
	}

	public void setAssignedToReference(WTPrincipalReference assignedToReference) throws WTPropertyVetoException {
		this.assignedToReference = assignedToReference;
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public static final long LCM_EXTERNALIZATION_VERSION_UID = 1L;

	public void writeExternal(ObjectOutput output) throws IOException {
		super.writeExternal(output);
		output.writeLong(LCM_EXTERNALIZATION_VERSION_UID);
		output.writeObject(state);
		output.writeObject(teamId);
		output.writeObject(teamTemplateId);
		output.writeObject(masterRoleAReference);
		output.writeObject(masterRoleBReference);
		output.writeObject(assignedToReference);
	}

	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		super.readExternal(input);
		long version = input.readLong();
		if (version != LCM_EXTERNALIZATION_VERSION_UID)
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ version + " local class externalizationVersionUID=" + LCM_EXTERNALIZATION_VERSION_UID);
		state = (LifeCycleState) input.readObject();
		teamId = (TeamReference) input.readObject();
		teamTemplateId = (TeamTemplateReference) input.readObject();
		masterRoleAReference = (ObjectReference) input.readObject();
		masterRoleBReference = (ObjectReference) input.readObject();
		assignedToReference = (WTPrincipalReference) input.readObject();
	}

	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		super.writeExternal(output);
		output.writeObject(STATE, state, LifeCycleState.class, true);
		output.writeObject("teamId", teamId, TeamReference.class, true);
		output.writeObject("teamTemplateId", teamTemplateId, TeamTemplateReference.class, true);
		output.writeObject(MASTER_ROLE_A_REFERENCE, masterRoleAReference, ObjectReference.class, true);
		output.writeObject(MASTER_ROLE_B_REFERENCE, masterRoleBReference, ObjectReference.class, true);
		output.writeObject(ASSIGNED_TO_REFERENCE, assignedToReference, WTPrincipalReference.class, true);
	}

	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		super.readExternal(input);
		state = (LifeCycleState) input.readObject(STATE, state, LifeCycleState.class, true);
		teamId = (TeamReference) input.readObject("teamId", teamId, TeamReference.class, true);
		teamTemplateId = (TeamTemplateReference) input.readObject("teamTemplateId", teamTemplateId, TeamTemplateReference.class, true);
		masterRoleAReference = (ObjectReference) input.readObject(MASTER_ROLE_A_REFERENCE, masterRoleAReference, ObjectReference.class, true);
		masterRoleBReference = (ObjectReference) input.readObject(MASTER_ROLE_B_REFERENCE, masterRoleBReference, ObjectReference.class, true);
		assignedToReference = (WTPrincipalReference) input.readObject(ASSIGNED_TO_REFERENCE, assignedToReference, WTPrincipalReference.class, true);
	}
}
