package wt.team;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.ObjectReference;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

/**
 * An indirect role of a role holder: the participants of the role are those the holder's context
 * has in the target role.
 */
public class RoleRoleMap extends WTObject {

    static final long serialVersionUID = 1;

    public static final String ROLE = "role";
    public static final String ROLE_TARGET = "roleTarget";
    public static final String WTROLE_HOLDER2_REFERENCE = "theWTRoleHolder2Reference";

    Role role;
    Role roleTarget;
    ObjectReference theWTRoleHolder2Reference;

    public static RoleRoleMap newRoleRoleMap(Role role, Role roleTarget, WTRoleHolder2 roleHolder) throws WTException {
        RoleRoleMap map = new RoleRoleMap();
        map.initialize();
        map.role = role;
        map.roleTarget = roleTarget;
        map.theWTRoleHolder2Reference = ObjectReference.newObjectReference(roleHolder);
        return map;
    }

    public Role getRole() {
        return role;
    }

    public Role getRoleTarget() {
        return roleTarget;
    }

    public ObjectReference getWTRoleHolder2Reference() {
        return theWTRoleHolder2Reference;
    }

    public void setRoleTarget(Role roleTarget) throws WTPropertyVetoException {
        this.roleTarget = roleTarget;
    }

    public String getConceptualClassname() {
        return RoleRoleMap.class.getName();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(role == null ? null : role.toString());
        output.writeObject(roleTarget == null ? null : roleTarget.toString());
        output.writeObject(theWTRoleHolder2Reference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        try {
            role = toRole((String) input.readObject());
            roleTarget = toRole((String) input.readObject());
        } catch (WTInvalidParameterException e) {
            throw new IOException(e);
        }
        theWTRoleHolder2Reference = (ObjectReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(ROLE, role == null ? null : role.toString());
        output.setString(ROLE_TARGET, roleTarget == null ? null : roleTarget.toString());
        output.writeObject(WTROLE_HOLDER2_REFERENCE, theWTRoleHolder2Reference, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        try {
            role = toRole(input.getString(ROLE));
            roleTarget = toRole(input.getString(ROLE_TARGET));
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
        theWTRoleHolder2Reference = (ObjectReference) input.readObject(WTROLE_HOLDER2_REFERENCE, theWTRoleHolder2Reference, ObjectReference.class, true);
    }

    private static Role toRole(String value) throws WTInvalidParameterException {
        return value == null ? null : Role.toRole(value);
    }
}
