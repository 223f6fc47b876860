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

public class ModifyProdStructureEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModifyProdStructureEventInfo.class.getName();

    public static final String USED_OBJECT_IDENTITY = "usedObjectIdentity";
    public static final String OPCODE = "opcode";

    private String usedObjectIdentity;
    private String opcode;

    public static ModifyProdStructureEventInfo newModifyProdStructureEventInfo() throws WTException {
        ModifyProdStructureEventInfo instance = new ModifyProdStructureEventInfo();
        instance.initialize();
        return instance;
    }

    public String getUsedObjectIdentity() {
        return usedObjectIdentity;
    }

    public void setUsedObjectIdentity(String usedObjectIdentity) throws WTPropertyVetoException {
        this.usedObjectIdentity = usedObjectIdentity;
    }

    public String getOpcode() {
        return opcode;
    }

    public void setOpcode(String opcode) throws WTPropertyVetoException {
        this.opcode = opcode;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(usedObjectIdentity);
        output.writeObject(opcode);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        usedObjectIdentity = (String) input.readObject();
        opcode = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(USED_OBJECT_IDENTITY, usedObjectIdentity);
        output.setString(OPCODE, opcode);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        usedObjectIdentity = input.getString(USED_OBJECT_IDENTITY);
        opcode = input.getString(OPCODE);
    }
}
