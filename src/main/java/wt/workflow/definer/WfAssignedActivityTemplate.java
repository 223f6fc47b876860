package wt.workflow.definer;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

import wt.inf.container.WTContained;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.team.TeamTemplateReference;
import wt.util.WTPropertyVetoException;
import wt.workflow.work.WfActorRoleAssignee;
import wt.workflow.work.WfPrincipalAssignee;
import wt.workflow.work.WfRoleAssignee;
import wt.workflow.work.WfTeamAssignee;
import wt.workflow.work.WfVariableAssignee;

public class WfAssignedActivityTemplate extends WfNodeTemplate implements WTContained {

    static final long serialVersionUID = 1;

    public static final String TASK_NAME = "taskName";
    public static final String INSTRUCTIONS = "instructions";
    public static final String SEND_NOTIFICATION = "sendNotification";
    public static final String SIGNING_REQUIRED = "signingRequired";
    public static final String TEAM_TEMPLATE_REFERENCE = "teamTemplateReference";
    public static final String TEAM_VARIABLE_NAME = "teamVariableName";
    public static final String ASSIGNEES = "assignees";

    public static final long EXTERNALIZATION_VERSION_UID = 1486391740255316782L;

    private String taskName = "WfTask";
    private String instructions;
    private boolean sendNotification;
    private boolean signingRequired;
    private TeamTemplateReference teamTemplateReference;
    private String teamVariableName;
    private WTContainerRef containerReference;
    private Vector[] assignees = newAssignees();

    private static Vector[] newAssignees() {
        return new Vector[] { new Vector(), new Vector(), new Vector(), new Vector(), new Vector() };
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getInstructions() {
        return instructions;
    }

    public void setInstructions(String instructions) throws WTPropertyVetoException {
        this.instructions = instructions;
    }

    public boolean isSendNotification() {
        return sendNotification;
    }

    public void setSendNotification(boolean sendNotification) {
        this.sendNotification = sendNotification;
    }

    public boolean isSigningRequired() {
        return signingRequired;
    }

    public void setSigningRequired(boolean signingRequired) throws WTPropertyVetoException {
        this.signingRequired = signingRequired;
    }

    public TeamTemplateReference getTeamTemplateReference() {
        return teamTemplateReference;
    }

    public void setTeamTemplateReference(TeamTemplateReference teamTemplateReference) throws WTPropertyVetoException {
        this.teamTemplateReference = teamTemplateReference;
    }

    public String getTeamVariableName() {
        return teamVariableName;
    }

    public void setTeamVariableName(String teamVariableName) throws WTPropertyVetoException {
        this.teamVariableName = teamVariableName;
    }

    public Enumeration getTeamTemplateRefs() {
        Vector refs = new Vector();
        if (teamTemplateReference != null)
            refs.addElement(teamTemplateReference);
        for (Object assignee : assignees[3]) {
            TeamTemplateReference ref = ((WfTeamAssignee) assignee).getTeamTemplate();
            if (ref != null && !refs.contains(ref))
                refs.addElement(ref);
        }
        return refs.elements();
    }

    public Enumeration getPrincipalAssignees() {
        return ((Vector) assignees[0].clone()).elements();
    }

    public void addPrincipalAssignee(WfPrincipalAssignee assignee) {
        assignees[0].addElement(assignee);
    }

    public void removePrincipalAssignee(WfPrincipalAssignee assignee) {
        assignees[0].removeElement(assignee);
    }

    public Enumeration getRoleAssignees() {
        return ((Vector) assignees[1].clone()).elements();
    }

    public void addRoleAssignee(WfRoleAssignee assignee) {
        assignees[1].addElement(assignee);
    }

    public void removeRoleAssignee(WfRoleAssignee assignee) {
        assignees[1].removeElement(assignee);
    }

    public Enumeration getActorRoleAssignees() {
        return ((Vector) assignees[2].clone()).elements();
    }

    public void addActorRoleAssignee(WfActorRoleAssignee assignee) {
        assignees[2].addElement(assignee);
    }

    public void removeActorRoleAssignee(WfActorRoleAssignee assignee) {
        assignees[2].removeElement(assignee);
    }

    public Enumeration getTeamAssignees() {
        return ((Vector) assignees[3].clone()).elements();
    }

    public void addTeamAssignee(WfTeamAssignee assignee) {
        assignees[3].addElement(assignee);
    }

    public void removeTeamAssignee(WfTeamAssignee assignee) {
        assignees[3].removeElement(assignee);
    }

    public Enumeration getVariableAssignees() {
        return ((Vector) assignees[4].clone()).elements();
    }

    public void addVariableAssignee(WfVariableAssignee assignee) {
        assignees[4].addElement(assignee);
    }

    public void removeVariableAssignee(WfVariableAssignee assignee) {
        assignees[4].removeElement(assignee);
    }

    public WTContainerRef getContainerReference() {
        return containerReference;
    }

    public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
        this.containerReference = containerReference;
    }

    public WTContainer getContainer() {
        return (containerReference == null) ? null : containerReference.getContainer();
    }

    public String getContainerName() {
        return (containerReference == null) ? null : containerReference.getName();
    }

    public String getConceptualClassname() {
        return WfAssignedActivityTemplate.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(taskName);
        output.writeObject(instructions);
        output.writeBoolean(sendNotification);
        output.writeBoolean(signingRequired);
        output.writeObject(teamTemplateReference);
        output.writeObject(teamVariableName);
        output.writeObject(containerReference);
        output.writeObject(assignees);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(getConceptualClassname(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        taskName = (String) input.readObject();
        instructions = (String) input.readObject();
        sendNotification = input.readBoolean();
        signingRequired = input.readBoolean();
        teamTemplateReference = (TeamTemplateReference) input.readObject();
        teamVariableName = (String) input.readObject();
        containerReference = (WTContainerRef) input.readObject();
        assignees = (Vector[]) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(TASK_NAME, taskName);
        output.setString(INSTRUCTIONS, instructions);
        output.setBoolean(SEND_NOTIFICATION, sendNotification);
        output.setBoolean(SIGNING_REQUIRED, signingRequired);
        output.writeObject(TEAM_TEMPLATE_REFERENCE, teamTemplateReference, TeamTemplateReference.class, true);
        output.setString(TEAM_VARIABLE_NAME, teamVariableName);
        output.writeObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        output.setSmallObject(ASSIGNEES, assignees);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        taskName = input.getString(TASK_NAME);
        instructions = input.getString(INSTRUCTIONS);
        sendNotification = input.getBoolean(SEND_NOTIFICATION);
        signingRequired = input.getBoolean(SIGNING_REQUIRED);
        teamTemplateReference = (TeamTemplateReference) input.readObject(TEAM_TEMPLATE_REFERENCE, teamTemplateReference, TeamTemplateReference.class, true);
        teamVariableName = input.getString(TEAM_VARIABLE_NAME);
        containerReference = (WTContainerRef) input.readObject(CONTAINER_REFERENCE, containerReference, WTContainerRef.class, true);
        Vector[] stored = (Vector[]) input.getSmallObject(ASSIGNEES);
        assignees = (stored == null) ? newAssignees() : stored;
    }
}
