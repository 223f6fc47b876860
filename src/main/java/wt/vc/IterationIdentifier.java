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
import wt.util.WTPropertyVetoException;

public class IterationIdentifier implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String ITERATION_ID = "iterationId";

    private Series series;

    public static IterationIdentifier newIterationIdentifier() throws WTException {
        return newIterationIdentifier(Series.newSeries(IterationIdentifier.class.getName()));
    }

    public static IterationIdentifier newIterationIdentifier(Series series) {
        IterationIdentifier identifier = new IterationIdentifier();
        identifier.series = series;
        return identifier;
    }

    static Series seriesOf(String className, String value) throws WTException {
        Series series = Series.newSeries(className);
        try {
            while (!value.equals(series.getValue()))
                series.increment();
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return series;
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
        output.setString(ITERATION_ID, getValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String value = input.getString(ITERATION_ID);
        try {
            series = (value == null) ? null : seriesOf(IterationIdentifier.class.getName(), value);
        }
        catch (WTException e) {
            throw new DatastoreException(e);
        }
    }
}
