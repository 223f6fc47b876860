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

public class ModifySecurityLabelsEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ModifySecurityLabelsEventInfo.class.getName();

    public static final String OLD_SECURITY_LABELS = "oldSecurityLabels";

    private String oldSecurityLabels;

    public static ModifySecurityLabelsEventInfo newModifySecurityLabelsEventInfo() throws WTException {
        ModifySecurityLabelsEventInfo instance = new ModifySecurityLabelsEventInfo();
        instance.initialize();
        return instance;
    }

    public String getOldSecurityLabels() {
        return oldSecurityLabels;
    }

    public void setOldSecurityLabels(String oldSecurityLabels) throws WTPropertyVetoException {
        this.oldSecurityLabels = oldSecurityLabels;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(oldSecurityLabels);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        oldSecurityLabels = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(OLD_SECURITY_LABELS, oldSecurityLabels);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        oldSecurityLabels = input.getString(OLD_SECURITY_LABELS);
    }
}
