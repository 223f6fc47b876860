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
import wt.series.MultilevelSeries;
import wt.util.WTException;

public class VersionIdentifier implements ObjectMappable, Serializable {

    static final long serialVersionUID = 1;

    public static final String VERSION_ID = "versionId";
    public static final String VERSION_SORT_ID = "versionSortId";

    private MultilevelSeries series;

    public static VersionIdentifier newVersionIdentifier() throws WTException {
        return newVersionIdentifier(MultilevelSeries.newMultilevelSeries(VersionIdentifier.class.getName()));
    }

    public static VersionIdentifier newVersionIdentifier(MultilevelSeries series) {
        VersionIdentifier identifier = new VersionIdentifier();
        identifier.series = series;
        return identifier;
    }

    public String getValue() {
        return (series == null) ? null : series.getValue();
    }

    public MultilevelSeries getSeries() throws VersionControlException {
        try {
            return (series == null) ? null : (MultilevelSeries) series.clone();
        }
        catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public MultilevelSeries getSeriesNoClone() {
        return series;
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
        output.setString(VERSION_ID, getValue());
        output.setString(VERSION_SORT_ID, (series == null) ? null : series.getSortValue());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        String value = input.getString(VERSION_ID);
        try {
            series = (value == null) ? null : MultilevelSeries.newMultilevelSeries(VersionIdentifier.class.getName(), value);
        }
        catch (WTException e) {
            throw new DatastoreException(e);
        }
    }
}
