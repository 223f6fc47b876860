package wt.audit.eventinfo;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.access.AclEntrySet;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ModifyObjectAccessEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModifyObjectAccessEventInfo.class.getName();

    public static final String OPCODE = "opcode";
    public static final String AD_HOC_ENTRY_SET = "adHocEntrySet";
    public static final String POLICY_ENTRY_SET = "policyEntrySet";

    private String opcode;
    private AclEntrySet adHocEntrySet;
    private AclEntrySet policyEntrySet;

    public static ModifyObjectAccessEventInfo newModifyObjectAccessEventInfo() throws WTException {
        ModifyObjectAccessEventInfo instance = new ModifyObjectAccessEventInfo();
        instance.initialize();
        return instance;
    }

    public String getOpcode() {
        return opcode;
    }

    public void setOpcode(String opcode) throws WTPropertyVetoException {
        this.opcode = opcode;
    }

    public AclEntrySet getAdHocEntrySet() {
        return adHocEntrySet;
    }

    public void setAdHocEntrySet(AclEntrySet adHocEntrySet) throws WTPropertyVetoException {
        this.adHocEntrySet = adHocEntrySet;
    }

    public AclEntrySet getPolicyEntrySet() {
        return policyEntrySet;
    }

    public void setPolicyEntrySet(AclEntrySet policyEntrySet) throws WTPropertyVetoException {
        this.policyEntrySet = policyEntrySet;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(opcode);
        output.writeObject(adHocEntrySet);
        output.writeObject(policyEntrySet);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        opcode = (String) input.readObject();
        adHocEntrySet = (AclEntrySet) input.readObject();
        policyEntrySet = (AclEntrySet) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(OPCODE, opcode);
        output.setInlineObject(AD_HOC_ENTRY_SET, "blob$" + AD_HOC_ENTRY_SET, adHocEntrySet);
        output.setInlineObject(POLICY_ENTRY_SET, "blob$" + POLICY_ENTRY_SET, policyEntrySet);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        opcode = input.getString(OPCODE);
        adHocEntrySet = (AclEntrySet) input.getInlineObject(AD_HOC_ENTRY_SET, "blob$" + AD_HOC_ENTRY_SET);
        policyEntrySet = (AclEntrySet) input.getInlineObject(POLICY_ENTRY_SET, "blob$" + POLICY_ENTRY_SET);
    }
}
