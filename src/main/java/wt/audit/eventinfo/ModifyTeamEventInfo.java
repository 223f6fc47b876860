package wt.audit.eventinfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ModifyTeamEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModifyTeamEventInfo.class.getName();

    public static final String ROLE = "role";
    public static final String OPCODE = "opcode";
    public static final String PRINCIPAL_NAME = "principalName";

    private String role;
    private String opcode;
    private String principalName;

    public static ModifyTeamEventInfo newModifyTeamEventInfo() throws WTException {
        ModifyTeamEventInfo instance = new ModifyTeamEventInfo();
        instance.initialize();
        return instance;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) throws WTPropertyVetoException {
        this.role = role;
    }

    public String getOpcode() {
        return opcode;
    }

    public void setOpcode(String opcode) throws WTPropertyVetoException {
        this.opcode = opcode;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) throws WTPropertyVetoException {
        this.principalName = principalName;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(role);
        output.writeObject(opcode);
        output.writeObject(principalName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        role = (String) input.readObject();
        opcode = (String) input.readObject();
        principalName = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(ROLE, role);
        output.setString(OPCODE, opcode);
        output.setString(PRINCIPAL_NAME, principalName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        role = input.getString(ROLE);
        opcode = input.getString(OPCODE);
        principalName = input.getString(PRINCIPAL_NAME);
    }
}
