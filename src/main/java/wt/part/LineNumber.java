package wt.part;

import java.io.Serializable;
import java.sql.SQLException;

import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTException;

public class LineNumber implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String VALUE = "value";

    private long value;

    public static LineNumber newLineNumber(long value) throws WTException {
        LineNumber lineNumber = new LineNumber();
        lineNumber.value = value;
        return lineNumber;
    }

    public long getValue() {
        return value;
    }

    public boolean equals(Object other) {
        return other instanceof LineNumber && ((LineNumber) other).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }

    public String toString() {
        return String.valueOf(value);
    }

    public String getConceptualClassname() {
        return LineNumber.class.getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setLong(VALUE, value);
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        value = input.getLong(VALUE);
    }
}
