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

public class ShareEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = ShareEventInfo.class.getName();

    public static final String TO_FOLDER_PATH = "toFolderPath";

    private String toFolderPath;

    public static ShareEventInfo newShareEventInfo() throws WTException {
        ShareEventInfo instance = new ShareEventInfo();
        instance.initialize();
        return instance;
    }

    public String getToFolderPath() {
        return toFolderPath;
    }

    public void setToFolderPath(String toFolderPath) throws WTPropertyVetoException {
        this.toFolderPath = toFolderPath;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(toFolderPath);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        toFolderPath = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(TO_FOLDER_PATH, toFolderPath);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        toFolderPath = input.getString(TO_FOLDER_PATH);
    }
}
