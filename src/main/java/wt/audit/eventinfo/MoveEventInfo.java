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

public class MoveEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = MoveEventInfo.class.getName();

    public static final String FROM_FOLDER_PATH = "fromFolderPath";

    private String fromFolderPath;

    public static MoveEventInfo newMoveEventInfo() throws WTException {
        MoveEventInfo instance = new MoveEventInfo();
        instance.initialize();
        return instance;
    }

    public String getFromFolderPath() {
        return fromFolderPath;
    }

    public void setFromFolderPath(String fromFolderPath) throws WTPropertyVetoException {
        this.fromFolderPath = fromFolderPath;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(fromFolderPath);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        fromFolderPath = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(FROM_FOLDER_PATH, fromFolderPath);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        fromFolderPath = input.getString(FROM_FOLDER_PATH);
    }
}
