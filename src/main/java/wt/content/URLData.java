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

public class URLData extends ContentItem {

    static final long serialVersionUID = 1;

    public static final String URL_LOCATION = "urlLocation";
    public static final String DISPLAY_NAME = "displayName";

    String urlLocation;
    String displayName;

    public static URLData newURLData(ContentHolder holder) throws WTException {
        URLData data = new URLData();
        data.initialize(holder);
        return data;
    }

    protected void initialize(ContentHolder holder) throws WTException {
        try {
            setRole(ContentRoleType.SECONDARY);
        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
    }

    public String getUrlLocation() {
        return urlLocation;
    }

    public void setUrlLocation(String urlLocation) throws WTPropertyVetoException {
        this.urlLocation = urlLocation;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) throws WTPropertyVetoException {
        this.displayName = displayName;
    }

    @Override
    public String getConceptualClassname() {
        return URLData.class.getName();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(urlLocation);
        output.writeObject(displayName);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        urlLocation = (String) input.readObject();
        displayName = (String) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(URL_LOCATION, urlLocation);
        output.setString(DISPLAY_NAME, displayName);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        urlLocation = input.getString(URL_LOCATION);
        displayName = input.getString(DISPLAY_NAME);
    }
}
