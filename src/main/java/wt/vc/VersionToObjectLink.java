package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public abstract class VersionToObjectLink extends WTObject implements BinaryLink, Externalizable {

    static final long serialVersionUID = 1;

    public static final String ROLE_AOBJECT_REF = "roleAObjectRef";
    public static final String ROLE_BOBJECT_REF = "roleBObjectRef";

    public static final long EXTERNALIZATION_VERSION_UID = 4811376250817563206L;

    VersionReference roleAVersionRef;
    ObjectReference roleBObjectRef;

    public VersionReference getRoleAVersionRef() {
        return roleAVersionRef;
    }

    public Persistable getRoleAObject() {
        return (roleAVersionRef == null) ? null : roleAVersionRef.getObject();
    }

    public void setRoleAObject(Persistable roleAObject) {
        try {
            roleAVersionRef = (roleAObject == null) ? null : VersionReference.newVersionReference((Iterated) roleAObject);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public VersionReference getRoleAObjectRef() {
        return roleAVersionRef;
    }

    public ObjectReference getRoleBObjectRef() {
        return roleBObjectRef;
    }

    public void setRoleBObjectRef(ObjectReference roleBObjectRef) {
        this.roleBObjectRef = roleBObjectRef;
    }

    public Persistable getRoleBObject() {
        return (roleBObjectRef == null) ? null : roleBObjectRef.getObject();
    }

    public void setRoleBObject(Persistable roleBObject) {
        ObjectReference ref = null;
        if (roleBObject != null) {
            ref = new ObjectReference();
            ref.setObject(roleBObject);
        }
        setRoleBObjectRef(ref);
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(roleAVersionRef);
        output.writeObject(roleBObjectRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(ROLE_AOBJECT_REF, roleAVersionRef, VersionReference.class, true);
        output.writeObject(ROLE_BOBJECT_REF, roleBObjectRef, ObjectReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        roleAVersionRef = (VersionReference) input.readObject(ROLE_AOBJECT_REF, roleAVersionRef, VersionReference.class, true);
        roleBObjectRef = (ObjectReference) input.readObject(ROLE_BOBJECT_REF, roleBObjectRef, ObjectReference.class, true);
    }

    protected boolean readVersion(VersionToObjectLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(VersionToObjectLink.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        if (!superDone)
            super.readExternal(input);
        roleAVersionRef = (VersionReference) input.readObject();
        roleBObjectRef = (ObjectReference) input.readObject();
        return true;
    }
}
