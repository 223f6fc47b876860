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
import wt.series.Series;
import wt.util.WTException;

public class OneOffVersionIdentifier implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String ONE_OFF_VERSION_ID = "oneOffVersionId";

    private Series series;

    public static OneOffVersionIdentifier newOneOffVersionIdentifier(String value) throws WTException {
        OneOffVersionIdentifier identifier = new OneOffVersionIdentifier();
        identifier.series = (value == null) ? null : IterationIdentifier.seriesOf(OneOffVersionIdentifier.class.getName(), value);
        return identifier;
    }

    public String getValue() {
        return (series == null) ? null : series.getValue();
    }

    public Series getSeries() {
        try {
            return (series == null) ? null : (Series) series.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return String.valueOf(getValue());
    }

    public String getConceptualClassname() {
        return getClass().getName();
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        output.setString(ONE_OFF_VERSION_ID, getValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String value = input.getString(ONE_OFF_VERSION_ID);
        try {
            series = (value == null) ? null : IterationIdentifier.seriesOf(OneOffVersionIdentifier.class.getName(), value);
        }
        catch (WTException e) {
            throw new DatastoreException(e);
        }
    }
}
