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

public class AssociateDisassociateEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AssociateDisassociateEventInfo.class.getName();

    public static final String PART_INFO = "partInfo";

    private String partInfo;

    public static AssociateDisassociateEventInfo newAssociateDisassociateEventInfo() throws WTException {
        AssociateDisassociateEventInfo instance = new AssociateDisassociateEventInfo();
        instance.initialize();
        return instance;
    }

    public String getPartInfo() {
        return partInfo;
    }

    public void setPartInfo(String partInfo) throws WTPropertyVetoException {
        this.partInfo = partInfo;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(partInfo);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        partInfo = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(PART_INFO, partInfo);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        partInfo = input.getString(PART_INFO);
    }
}
