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

public class ChangeIdentityEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ChangeIdentityEventInfo.class.getName();

    public static final String OLD_IDENTITY = "oldIdentity";

    private String oldIdentity;

    public static ChangeIdentityEventInfo newChangeIdentityEventInfo() throws WTException {
        ChangeIdentityEventInfo instance = new ChangeIdentityEventInfo();
        instance.initialize();
        return instance;
    }

    public String getOldIdentity() {
        return oldIdentity;
    }

    public void setOldIdentity(String oldIdentity) throws WTPropertyVetoException {
        this.oldIdentity = oldIdentity;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(oldIdentity);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        oldIdentity = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(OLD_IDENTITY, oldIdentity);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        oldIdentity = input.getString(OLD_IDENTITY);
    }
}
