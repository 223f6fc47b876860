package wt.audit;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;
import java.sql.Timestamp;

import wt.fc.WTObject;
import wt.org.WTPrincipalReference;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class LicenseCountHistory extends WTObject {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = LicenseCountHistory.class.getName();

    public static final String CREATED_DATE = "createdDate";
    public static final String CONCURRENT_LICENSES = "concurrentLicenses";
    public static final String RECIPIENT_LIST = "recipientList";
    public static final String USER_REFERENCE = "userReference";

    private Timestamp createdDate;
    private int concurrentLicenses;
    private String recipientList;
    private WTPrincipalReference userReference;

    public static LicenseCountHistory newLicenseCountHistory() throws WTException {
        LicenseCountHistory instance = new LicenseCountHistory();
        instance.initialize();
        return instance;
    }

    public Timestamp getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Timestamp createdDate) throws WTPropertyVetoException {
        this.createdDate = createdDate;
    }

    public int getConcurrentLicenses() {
        return concurrentLicenses;
    }

    public void setConcurrentLicenses(int concurrentLicenses) throws WTPropertyVetoException {
        this.concurrentLicenses = concurrentLicenses;
    }

    public String getRecipientList() {
        return recipientList;
    }

    public void setRecipientList(String recipientList) throws WTPropertyVetoException {
        this.recipientList = recipientList;
    }

    public WTPrincipalReference getUserReference() {
        return userReference;
    }

    public void setUserReference(WTPrincipalReference userReference) throws WTPropertyVetoException {
        this.userReference = userReference;
    }


    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(createdDate);
        output.writeInt(concurrentLicenses);
        output.writeObject(recipientList);
        output.writeObject(userReference);
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        createdDate = (Timestamp) input.readObject();
        concurrentLicenses = input.readInt();
        recipientList = (String) input.readObject();
        userReference = (WTPrincipalReference) input.readObject();
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setTimestamp(CREATED_DATE, createdDate);
        output.setInt(CONCURRENT_LICENSES, concurrentLicenses);
        output.setString(RECIPIENT_LIST, recipientList);
        output.writeObject(USER_REFERENCE, userReference, WTPrincipalReference.class, true);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        createdDate = input.getTimestamp(CREATED_DATE);
        concurrentLicenses = input.getInt(CONCURRENT_LICENSES);
        recipientList = input.getString(RECIPIENT_LIST);
        userReference = (WTPrincipalReference) input.readObject(USER_REFERENCE, userReference, WTPrincipalReference.class, true);
    }
}
