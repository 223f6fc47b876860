package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class ExternalStoredData extends ContentItem {

    static final long serialVersionUID = 1;

    public static final String EXTERNAL_LOCATION = "externalLocation";

    String externalLocation;
    String displayName;

    public static ExternalStoredData newExternalStoredData() throws WTException {
        return new ExternalStoredData();
    }

    public String getExternalLocation() {
        return externalLocation;
    }

    public void setExternalLocation(String externalLocation) throws WTPropertyVetoException {
        this.externalLocation = externalLocation;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getConceptualClassname() {
        return ExternalStoredData.class.getName();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(externalLocation);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        externalLocation = (String) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(EXTERNAL_LOCATION, externalLocation);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        externalLocation = input.getString(EXTERNAL_LOCATION);
    }
}
