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

public class CheckoutEventInfo extends AbstractEventInfo {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = CheckoutEventInfo.class.getName();

    public static final String WORKING_COPY_FOLDER_PATH = "workingCopyFolderPath";

    private String workingCopyFolderPath;

    public static CheckoutEventInfo newCheckoutEventInfo() throws WTException {
        CheckoutEventInfo instance = new CheckoutEventInfo();
        instance.initialize();
        return instance;
    }

    public String getWorkingCopyFolderPath() {
        return workingCopyFolderPath;
    }

    public void setWorkingCopyFolderPath(String workingCopyFolderPath) throws WTPropertyVetoException {
        this.workingCopyFolderPath = workingCopyFolderPath;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(workingCopyFolderPath);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        workingCopyFolderPath = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(WORKING_COPY_FOLDER_PATH, workingCopyFolderPath);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        workingCopyFolderPath = input.getString(WORKING_COPY_FOLDER_PATH);
    }
}
