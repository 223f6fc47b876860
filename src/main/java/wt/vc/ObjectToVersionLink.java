package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public abstract class ObjectToVersionLink extends WTObject implements BinaryLink, Externalizable {

    static final long serialVersionUID = 1;

    public static final String ROLE_AOBJECT_REF = "roleAObjectRef";
    public static final String ROLE_BOBJECT_REF = "roleBObjectRef";

    public static final long EXTERNALIZATION_VERSION_UID = -3125478896093011574L;

    ObjectReference roleAObjectRef;
    VersionReference roleBVersionRef;

    public ObjectReference getRoleAObjectRef() {
        return roleAObjectRef;
    }

    public void setRoleAObjectRef(ObjectReference roleAObjectRef) {
        this.roleAObjectRef = roleAObjectRef;
    }

    public ObjectIdentifier getRoleAObjectId() {
        return (roleAObjectRef == null) ? null : roleAObjectRef.getKey();
    }

    public Persistable getRoleAObject() {
        return (roleAObjectRef == null) ? null : roleAObjectRef.getObject();
    }

    public void setRoleAObject(Persistable roleAObject) {
        ObjectReference ref = null;
        if (roleAObject != null) {
            ref = new ObjectReference();
            ref.setObject(roleAObject);
        }
        setRoleAObjectRef(ref);
    }

    public VersionReference getRoleBVersionRef() {
        return roleBVersionRef;
    }

    public Persistable getRoleBObject() {
        return (roleBVersionRef == null) ? null : roleBVersionRef.getObject();
    }

    public void setRoleBObject(Persistable roleBObject) {
        try {
            roleBVersionRef = (roleBObject == null) ? null : VersionReference.newVersionReference((Iterated) roleBObject);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public VersionReference getRoleBObjectRef() {
        return roleBVersionRef;
    }

    public QueryKey getRoleBObjectId() {
        return (roleBVersionRef == null) ? null : roleBVersionRef.getKey();
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(roleAObjectRef);
        output.writeObject(roleBVersionRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion(this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(ROLE_AOBJECT_REF, roleAObjectRef, ObjectReference.class, true);
        output.writeObject(ROLE_BOBJECT_REF, roleBVersionRef, VersionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        roleAObjectRef = (ObjectReference) input.readObject(ROLE_AOBJECT_REF, roleAObjectRef, ObjectReference.class, true);
        roleBVersionRef = (VersionReference) input.readObject(ROLE_BOBJECT_REF, roleBVersionRef, VersionReference.class, true);
    }

    protected boolean readVersion(ObjectToVersionLink thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(ObjectToVersionLink.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        if (!superDone)
            super.readExternal(input);
        roleAObjectRef = (ObjectReference) input.readObject();
        roleBVersionRef = (VersionReference) input.readObject();
        return true;
    }
}
