package wt.content;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;

public class URLData extends ContentItem {

    static final long serialVersionUID = 1;

    public static final String URL_LOCATION = "urlLocation";

    String urlLocation;

    public String getUrlLocation() {
        return urlLocation;
    }

    public void setUrlLocation(String urlLocation) throws WTPropertyVetoException {
        this.urlLocation = urlLocation;
    }

    @Override
    public String getConceptualClassname() {
        return URLData.class.getName();
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        super.writeExternal(output);
        output.writeObject(urlLocation);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        super.readExternal(input);
        urlLocation = (String) input.readObject();
    }

    @Override
    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setString(URL_LOCATION, urlLocation);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        urlLocation = input.getString(URL_LOCATION);
    }
}
