package wt.vc;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public class OneOffVersionIdentifier implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String ONE_OFF_VERSION_ID = "oneOffVersionId";

    private String value;

    public static OneOffVersionIdentifier newOneOffVersionIdentifier(String value) {
        OneOffVersionIdentifier identifier = new OneOffVersionIdentifier();
        identifier.value = value;
        return identifier;
    }

    public String getValue() {
        return value;
    }

    public String toString() {
        return String.valueOf(value);
    }

    public String getConceptualClassname() {
        return getClass().getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(ONE_OFF_VERSION_ID, value);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        value = input.getString(ONE_OFF_VERSION_ID);
    }
}
