package wt.team;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.ActorRole;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _RoleActorRoleMap extends WTObject implements Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.team.teamResource";
    static final String CLASSNAME = RoleActorRoleMap.class.getName();

    public static final String ROLE = "role";
    public static final String ACTOR_ROLE = "actorRole";
    public static final String WTROLE_HOLDER2_REFERENCE = "theWTRoleHolder2Reference";

    Role role;
    ActorRole actorRole;
    ObjectReference theWTRoleHolder2Reference;

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) throws WTPropertyVetoException {
        this.role = role;
    }

    public ActorRole getActorRole() {
        return actorRole;
    }

    public void setActorRole(ActorRole actorRole) throws WTPropertyVetoException {
        this.actorRole = actorRole;
    }

    public ObjectReference getWTRoleHolder2Reference() {
        return theWTRoleHolder2Reference;
    }

    public void setWTRoleHolder2(WTRoleHolder2 roleHolder) throws WTPropertyVetoException, WTException {
        theWTRoleHolder2Reference = roleHolder == null ? null : ObjectReference.newObjectReference(roleHolder);
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 3852140066914305713L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(role == null ? null : role.getStringValue());
        output.writeObject(actorRole == null ? null : actorRole.getStringValue());
        output.writeObject(theWTRoleHolder2Reference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((RoleActorRoleMap) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(ROLE, role == null ? null : role.toString());
        output.setString(ACTOR_ROLE, actorRole == null ? null : actorRole.toString());
        output.writeObject(WTROLE_HOLDER2_REFERENCE, theWTRoleHolder2Reference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String value = input.getString(ROLE);
        String actorValue = input.getString(ACTOR_ROLE);
        try {
            role = value == null ? null : Role.toRole(value);
            actorRole = actorValue == null ? null : ActorRole.toActorRole(actorValue);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        theWTRoleHolder2Reference = (ObjectReference) input.readObject(WTROLE_HOLDER2_REFERENCE, theWTRoleHolder2Reference, ObjectReference.class, true);
    }

    boolean readVersion3852140066914305713L(ObjectInput input, long version, boolean superDone) throws IOException, ClassNotFoundException {
        if (!superDone)
            super.readExternal(input);
        String value = (String) input.readObject();
        String actorValue = (String) input.readObject();
        try {
            role = (Role) EnumeratedTypeUtil.toEnumeratedType(value);
            actorRole = (ActorRole) EnumeratedTypeUtil.toEnumeratedType(actorValue);
        } catch (WTInvalidParameterException e) {
            throw new InvalidClassException(CLASSNAME, e.getMessage());
        }
        theWTRoleHolder2Reference = (ObjectReference) input.readObject();
        return true;
    }

    protected boolean readVersion(RoleActorRoleMap thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID)
            return readVersion3852140066914305713L(input, version, superDone);
        boolean success = readOldVersion(input, version, passThrough, superDone);
        if (input instanceof PDSObjectInput)
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return success;
    }

    boolean readOldVersion(ObjectInput input, long version, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
