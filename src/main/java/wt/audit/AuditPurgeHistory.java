package wt.audit;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.ObjectIdentifier;
import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class AuditPurgeHistory extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = AuditPurgeHistory.class.getName();

    public static final String CREATED_DATE = "createdDate";
    public static final String PURGE_THROUGH_DATE = "purgeThroughDate";
    public static final String NUM_RECORDS_PURGED = "numRecordsPurged";
    public static final String OBJECT_ID = "objectID";
    public static final String USER_REFERENCE = "userReference";
    public static final String USER_NAME = "userName";
    public static final String EXPORT_FILENAME = "exportFilename";

    private Timestamp createdDate;
    private Timestamp purgeThroughDate;
    private int numRecordsPurged;
    private ObjectIdentifier objectID;
    private WTPrincipalReference userReference;
    private String userName;
    private String exportFilename;

    public static AuditPurgeHistory newAuditPurgeHistory() throws WTException {
        AuditPurgeHistory history = new AuditPurgeHistory();
        history.initialize();
        return history;
    }

    public void setCreatedDate(Timestamp createdDate) throws WTPropertyVetoException {
        this.createdDate = createdDate;
    }

    public void setPurgeThroughDate(Timestamp purgeThroughDate) throws WTPropertyVetoException {
        this.purgeThroughDate = purgeThroughDate;
    }

    public void setNumRecordsPurged(int numRecordsPurged) throws WTPropertyVetoException {
        this.numRecordsPurged = numRecordsPurged;
    }

    public void setObjectID(ObjectIdentifier objectID) throws WTPropertyVetoException {
        this.objectID = objectID;
    }

    public void setUserReference(WTPrincipalReference userReference) throws WTPropertyVetoException {
        this.userReference = userReference;
    }

    public void setUserName(String userName) throws WTPropertyVetoException {
        this.userName = userName;
    }

    public void setExportFilename(String exportFilename) throws WTPropertyVetoException {
        this.exportFilename = exportFilename;
    }

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(createdDate);
        output.writeObject(purgeThroughDate);
        output.writeInt(numRecordsPurged);
        output.writeObject(objectID);
        output.writeObject(userReference);
        output.writeObject(userName);
        output.writeObject(exportFilename);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        createdDate = (Timestamp) input.readObject();
        purgeThroughDate = (Timestamp) input.readObject();
        numRecordsPurged = input.readInt();
        objectID = (ObjectIdentifier) input.readObject();
        userReference = (WTPrincipalReference) input.readObject();
        userName = (String) input.readObject();
        exportFilename = (String) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setTimestamp(CREATED_DATE, createdDate);
        output.setTimestamp(PURGE_THROUGH_DATE, purgeThroughDate);
        output.setInt(NUM_RECORDS_PURGED, numRecordsPurged);
        output.writeObject(OBJECT_ID, objectID, ObjectIdentifier.class, true);
        output.writeObject(USER_REFERENCE, userReference, WTPrincipalReference.class, true);
        output.setString(USER_NAME, userName);
        output.setString(EXPORT_FILENAME, exportFilename);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        createdDate = input.getTimestamp(CREATED_DATE);
        purgeThroughDate = input.getTimestamp(PURGE_THROUGH_DATE);
        numRecordsPurged = input.getInt(NUM_RECORDS_PURGED);
        objectID = (ObjectIdentifier) input.readObject(OBJECT_ID, objectID, ObjectIdentifier.class, true);
        userReference = (WTPrincipalReference) input.readObject(USER_REFERENCE, userReference, WTPrincipalReference.class, true);
        userName = input.getString(USER_NAME);
        exportFilename = input.getString(EXPORT_FILENAME);
    }
}
