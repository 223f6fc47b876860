package wt.vc;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.BinaryLink;
import wt.fc.Persistable;
import wt.fc.WTObject;
import wt.fc.WTReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTRuntimeException;

public abstract class VersionToVersionLink extends WTObject implements BinaryLink, Externalizable {

    static final long serialVersionUID = 1;

    public static final String ROLE_AOBJECT_REF = "roleAObjectRef";
    public static final String ROLE_BOBJECT_REF = "roleBObjectRef";

    public static final long EXTERNALIZATION_VERSION_UID = -2378021658416219245L;

    VersionReference roleAObjectRef;
    VersionReference roleBObjectRef;

    public VersionReference getRoleAObjectRef() {
        return roleAObjectRef;
    }

    public VersionReference getRoleBObjectRef() {
        return roleBObjectRef;
    }

    public Persistable getRoleAObject() {
        return (roleAObjectRef == null) ? null : roleAObjectRef.getObject();
    }

    public Persistable getRoleBObject() {
        return (roleBObjectRef == null) ? null : roleBObjectRef.getObject();
    }

    public void setRoleAObject(Persistable roleAObject) {
        roleAObjectRef = versionReference(roleAObject);
    }

    public void setRoleBObject(Persistable roleBObject) {
        roleBObjectRef = versionReference(roleBObject);
    }

    public void setRoleAObjectRef(WTReference roleAObjectRef) {
        this.roleAObjectRef = asVersionReference(roleAObjectRef);
    }

    public void setRoleBObjectRef(WTReference roleBObjectRef) {
        this.roleBObjectRef = asVersionReference(roleBObjectRef);
    }

    private static VersionReference asVersionReference(WTReference reference) {
        return (reference == null || reference instanceof VersionReference) ? (VersionReference) reference : versionReference(reference.getObject());
    }

    private static VersionReference versionReference(Persistable iteration) {
        try {
            return (iteration == null) ? null : VersionReference.newVersionReference((Iterated) iteration);
        } catch (WTException e) {
            throw new WTRuntimeException(e);
        }
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(roleAObjectRef);
        output.writeObject(roleBObjectRef);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID)
            throw new InvalidClassException(VersionToVersionLink.class.getName(), "Local class not compatible: stream classdesc externalizationVersionUID="
                    + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        super.readExternal(input);
        roleAObjectRef = (VersionReference) input.readObject();
        roleBObjectRef = (VersionReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.writeObject(ROLE_AOBJECT_REF, roleAObjectRef, VersionReference.class, true);
        output.writeObject(ROLE_BOBJECT_REF, roleBObjectRef, VersionReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        roleAObjectRef = (VersionReference) input.readObject(ROLE_AOBJECT_REF, roleAObjectRef, VersionReference.class, true);
        roleBObjectRef = (VersionReference) input.readObject(ROLE_BOBJECT_REF, roleBObjectRef, VersionReference.class, true);
    }
}
