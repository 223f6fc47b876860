package wt.org;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _WTRolePrincipal extends WTPrincipal {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.org.orgResource";
    static final String CLASSNAME = WTRolePrincipal.class.getName();

    public static final String ROLE = "role";

    Role role;

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) throws WTPropertyVetoException {
        this.role = role;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static final long EXTERNALIZATION_VERSION_UID = 1L;

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeObject(role == null ? null : role.getStringValue());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        if (version != EXTERNALIZATION_VERSION_UID) {
            throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
        }
        super.readExternal(input);
        String value = (String) input.readObject();
        try {
            role = (Role) EnumeratedTypeUtil.toEnumeratedType(value);
        } catch (WTInvalidParameterException e) {
            throw new InvalidClassException(CLASSNAME, e.getMessage());
        }
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(ROLE, role == null ? null : role.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String value = input.getString(ROLE);
        try {
            role = value == null ? null : Role.toRole(value);
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
    }
}
