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

public class VersionIdentifier implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String VERSION_ID = "versionId";

    private String value;

    public static VersionIdentifier newVersionIdentifier(String value) {
        VersionIdentifier identifier = new VersionIdentifier();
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
        output.setString(VERSION_ID, value);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        value = input.getString(VERSION_ID);
    }
}
