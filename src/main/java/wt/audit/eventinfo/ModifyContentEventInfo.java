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

public class ModifyContentEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModifyContentEventInfo.class.getName();

    public static final String CONTENT_ITEM_NAME = "contentItemName";
    public static final String OPCODE = "opcode";

    private String contentItemName;
    private String opcode;

    public static ModifyContentEventInfo newModifyContentEventInfo() throws WTException {
        ModifyContentEventInfo instance = new ModifyContentEventInfo();
        instance.initialize();
        return instance;
    }

    public String getContentItemName() {
        return contentItemName;
    }

    public void setContentItemName(String contentItemName) throws WTPropertyVetoException {
        this.contentItemName = contentItemName;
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
        output.writeObject(contentItemName);
        output.writeObject(opcode);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        contentItemName = (String) input.readObject();
        opcode = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(CONTENT_ITEM_NAME, contentItemName);
        output.setString(OPCODE, opcode);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        contentItemName = input.getString(CONTENT_ITEM_NAME);
        opcode = input.getString(OPCODE);
    }
}
