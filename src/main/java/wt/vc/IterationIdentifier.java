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

public class IterationIdentifier implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String ITERATION_ID = "iterationId";

    private String value;

    public static IterationIdentifier newIterationIdentifier(String value) {
        IterationIdentifier identifier = new IterationIdentifier();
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
        output.setString(ITERATION_ID, value);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        value = input.getString(ITERATION_ID);
    }
}
