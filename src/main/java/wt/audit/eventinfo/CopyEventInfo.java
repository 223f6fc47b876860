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

public class CopyEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = CopyEventInfo.class.getName();

    public static final String NEW_OBJECT_IDENTITY = "newObjectIdentity";

    private String newObjectIdentity;

    public static CopyEventInfo newCopyEventInfo() throws WTException {
        CopyEventInfo instance = new CopyEventInfo();
        instance.initialize();
        return instance;
    }

    public String getNewObjectIdentity() {
        return newObjectIdentity;
    }

    public void setNewObjectIdentity(String newObjectIdentity) throws WTPropertyVetoException {
        this.newObjectIdentity = newObjectIdentity;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(newObjectIdentity);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        newObjectIdentity = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(NEW_OBJECT_IDENTITY, newObjectIdentity);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        newObjectIdentity = input.getString(NEW_OBJECT_IDENTITY);
    }
}
