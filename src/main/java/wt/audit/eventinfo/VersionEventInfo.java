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

public class VersionEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = VersionEventInfo.class.getName();

    public static final String SOURCE_OBJECT_IDENTITY = "sourceObjectIdentity";

    private String sourceObjectIdentity;

    public static VersionEventInfo newVersionEventInfo() throws WTException {
        VersionEventInfo instance = new VersionEventInfo();
        instance.initialize();
        return instance;
    }

    public String getSourceObjectIdentity() {
        return sourceObjectIdentity;
    }

    public void setSourceObjectIdentity(String sourceObjectIdentity) throws WTPropertyVetoException {
        this.sourceObjectIdentity = sourceObjectIdentity;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(sourceObjectIdentity);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        sourceObjectIdentity = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(SOURCE_OBJECT_IDENTITY, sourceObjectIdentity);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        sourceObjectIdentity = input.getString(SOURCE_OBJECT_IDENTITY);
    }
}
