package wt.epm;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.WTObject;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class EPMAuthoringAppVersion extends WTObject {

    static final long serialVersionUID = 1;

    public static final String AUTHORING_APPLICATION = "authoringApplication";
    public static final String VERSION_NUMBER = "versionNumber";
    public static final String VERSION_NAME = "versionName";

    EPMAuthoringAppType authoringApplication;
    int versionNumber;
    String versionName;

    public static EPMAuthoringAppVersion newEPMAuthoringAppVersion(EPMAuthoringAppType authoringApplication, int versionNumber, String versionName) throws WTException {
        EPMAuthoringAppVersion version = new EPMAuthoringAppVersion();
        version.initialize();
        version.authoringApplication = authoringApplication;
        version.versionNumber = versionNumber;
        version.versionName = versionName;
        return version;
    }

    public EPMAuthoringAppType getAuthoringApplication() {
        return authoringApplication;
    }

    public int getVersionNumber() {
        return versionNumber;
    }

    public String getVersionName() {
        return versionName;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(authoringApplication == null ? null : authoringApplication.toString());
        output.writeInt(versionNumber);
        output.writeObject(versionName);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        String application = (String) input.readObject();
        authoringApplication = application == null ? null : EPMAuthoringAppType.toEPMAuthoringAppType(application);
        versionNumber = input.readInt();
        versionName = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(AUTHORING_APPLICATION, authoringApplication == null ? null : authoringApplication.toString());
        output.setInt(VERSION_NUMBER, versionNumber);
        output.setString(VERSION_NAME, versionName);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        String application = input.getString(AUTHORING_APPLICATION);
        authoringApplication = application == null ? null : EPMAuthoringAppType.toEPMAuthoringAppType(application);
        versionNumber = input.getInt(VERSION_NUMBER);
        versionName = input.getString(VERSION_NAME);
    }
}
