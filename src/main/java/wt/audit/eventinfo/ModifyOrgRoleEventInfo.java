package wt.audit.eventinfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EnumeratedTypeUtil;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.project.Role;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public class ModifyOrgRoleEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModifyOrgRoleEventInfo.class.getName();

    public static final String ROLE = "role";

    private Role role;

    public static ModifyOrgRoleEventInfo newModifyOrgRoleEventInfo() throws WTException {
        ModifyOrgRoleEventInfo instance = new ModifyOrgRoleEventInfo();
        instance.initialize();
        return instance;
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) throws WTPropertyVetoException {
        this.role = role;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(role == null ? null : role.getStringValue());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        try {
            role = (Role) EnumeratedTypeUtil.toEnumeratedType((String) input.readObject());
        } catch (WTInvalidParameterException e) {
            throw new IOException(e);
        }
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(ROLE, role == null ? null : role.getStringValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        try {
            role = (Role) EnumeratedTypeUtil.toEnumeratedType(input.getString(ROLE));
        } catch (WTInvalidParameterException e) {
            throw new DatastoreException(e);
        }
    }
}
