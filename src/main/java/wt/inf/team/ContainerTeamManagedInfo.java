package wt.inf.team;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ContainerTeamManagedInfo implements ObjectMappable, Externalizable {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ContainerTeamManagedInfo.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = 3185207459331296811L;

    ContainerTeamManagedState state;
    boolean sendInvitations;
    boolean allowUserToConfigureAccess;
    String invitationMsg;
    boolean activeFlag;
    Timestamp actualStart;
    Timestamp actualEnd;
    ContainerTeamReference containerTeamId;
    ContainerTeamReference sharedTeamId;
    boolean extendable;

    public static ContainerTeamManagedInfo newContainerTeamManagedInfo() throws WTException {
        ContainerTeamManagedInfo info = new ContainerTeamManagedInfo();
        info.state = ContainerTeamManagedState.DEFINED;
        return info;
    }

    public ContainerTeamManagedState getState() {
        return state;
    }

    public void setState(ContainerTeamManagedState state) throws WTPropertyVetoException {
        this.state = state;
    }

    public boolean isSendInvitations() {
        return sendInvitations;
    }

    public void setSendInvitations(boolean sendInvitations) throws WTPropertyVetoException {
        this.sendInvitations = sendInvitations;
    }

    public boolean isAllowUserToConfigureAccess() {
        return allowUserToConfigureAccess;
    }

    public void setAllowUserToConfigureAccess(boolean allowUserToConfigureAccess) throws WTPropertyVetoException {
        this.allowUserToConfigureAccess = allowUserToConfigureAccess;
    }

    public String getInvitationMsg() {
        return invitationMsg;
    }

    public void setInvitationMsg(String invitationMsg) throws WTPropertyVetoException {
        this.invitationMsg = invitationMsg;
    }

    public boolean isActiveFlag() {
        return activeFlag;
    }

    public void setActiveFlag(boolean activeFlag) throws WTPropertyVetoException {
        this.activeFlag = activeFlag;
    }

    public Timestamp getActualStart() {
        return actualStart;
    }

    public Timestamp getActualEnd() {
        return actualEnd;
    }

    public void setActualStart(Timestamp actualStart) throws WTPropertyVetoException {
        this.actualStart = actualStart;
    }

    public void setActualEnd(Timestamp actualEnd) throws WTPropertyVetoException {
        this.actualEnd = actualEnd;
    }

    public ContainerTeamReference getContainerTeamId() {
        return containerTeamId;
    }

    public void setContainerTeamId(ContainerTeamReference containerTeamId) throws WTPropertyVetoException {
        this.containerTeamId = containerTeamId;
    }

    public ContainerTeamReference getSharedTeamId() {
        return sharedTeamId;
    }

    public void setSharedTeamId(ContainerTeamReference sharedTeamId) throws WTPropertyVetoException {
        this.sharedTeamId = sharedTeamId;
    }

    public boolean isExtendable() {
        return extendable;
    }

    public void setExtendable(boolean extendable) throws WTPropertyVetoException {
        this.extendable = extendable;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public String toString() {
        return getConceptualClassname();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        output.writeBoolean(activeFlag);
        output.writeObject(actualEnd);
        output.writeObject(actualStart);
        output.writeBoolean(allowUserToConfigureAccess);
        output.writeObject(containerTeamId);
        output.writeBoolean(extendable);
        output.writeObject(invitationMsg);
        output.writeBoolean(sendInvitations);
        output.writeObject(sharedTeamId);
        output.writeObject(state);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long sUID = input.readLong();
        if (sUID != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + sUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        activeFlag = input.readBoolean();
        actualEnd = (Timestamp) input.readObject();
        actualStart = (Timestamp) input.readObject();
        allowUserToConfigureAccess = input.readBoolean();
        containerTeamId = (ContainerTeamReference) input.readObject();
        extendable = input.readBoolean();
        invitationMsg = (String) input.readObject();
        sendInvitations = input.readBoolean();
        sharedTeamId = (ContainerTeamReference) input.readObject();
        state = (ContainerTeamManagedState) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setBoolean("activeFlag", activeFlag);
        output.setTimestamp("actualEnd", actualEnd);
        output.setTimestamp("actualStart", actualStart);
        output.setBoolean("allowUserToConfigureAccess", allowUserToConfigureAccess);
        output.writeObject("containerTeamId", containerTeamId, ContainerTeamReference.class, true);
        output.setBoolean("extendable", extendable);
        output.setString("invitationMsg", invitationMsg);
        output.setBoolean("sendInvitations", sendInvitations);
        output.writeObject("sharedTeamId", sharedTeamId, ContainerTeamReference.class, true);
        output.setString("state", state == null ? null : state.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        activeFlag = input.getBoolean("activeFlag");
        actualEnd = input.getTimestamp("actualEnd");
        actualStart = input.getTimestamp("actualStart");
        allowUserToConfigureAccess = input.getBoolean("allowUserToConfigureAccess");
        containerTeamId = (ContainerTeamReference) input.readObject("containerTeamId", containerTeamId, ContainerTeamReference.class, true);
        extendable = input.getBoolean("extendable");
        invitationMsg = input.getString("invitationMsg");
        sendInvitations = input.getBoolean("sendInvitations");
        sharedTeamId = (ContainerTeamReference) input.readObject("sharedTeamId", sharedTeamId, ContainerTeamReference.class, true);
        String stateValue = input.getString("state");
        try {
            state = stateValue == null ? null : ContainerTeamManagedState.toContainerTeamManagedState(stateValue);
        } catch (wt.util.WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
    }
}
