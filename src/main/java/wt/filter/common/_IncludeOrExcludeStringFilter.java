package wt.filter.common;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.filter.FilteredStatus;
import wt.filter.NavigationFilter2;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;

public abstract class _IncludeOrExcludeStringFilter extends NavigationFilter2 {

    static final long serialVersionUID = 1;
    static final String CLASSNAME = IncludeOrExcludeStringFilter.class.getName();
    public static final long EXTERNALIZATION_VERSION_UID = -2730594415436307733L;

    public static final String INCLUDE_FILTER = "includeFilter";
    public static final String FILTER_SPEC = "filterSpec";
    public static final String FILTER_DELIMITER = "filterDelimiter";
    public static final String CLASS_SPEC = "classSpec";
    public static final String FILTERED_STATUS = "filteredStatus";

    boolean includeFilter = false;
    String filterSpec;
    String filterDelimiter = ",";
    String classSpec;
    FilteredStatus filteredStatus = FilteredStatus.FILTERED;

    public boolean isIncludeFilter() {
        return includeFilter;
    }

    public void setIncludeFilter(boolean includeFilter) throws WTPropertyVetoException {
        this.includeFilter = includeFilter;
    }

    public String getFilterSpec() {
        return filterSpec;
    }

    public void setFilterSpec(String filterSpec) throws WTPropertyVetoException {
        this.filterSpec = filterSpec;
    }

    protected String getFilterDelimiter() {
        return filterDelimiter;
    }

    protected void setFilterDelimiter(String filterDelimiter) throws WTPropertyVetoException {
        this.filterDelimiter = filterDelimiter;
    }

    public String getClassSpec() {
        return classSpec;
    }

    public void setClassSpec(String classSpec) throws WTPropertyVetoException {
        this.classSpec = classSpec;
    }

    public FilteredStatus getFilteredStatus() {
        return filteredStatus;
    }

    public void setFilteredStatus(FilteredStatus filteredStatus) throws WTPropertyVetoException {
        this.filteredStatus = filteredStatus;
    }

    public void writeExternal(ObjectOutput output) throws IOException {
        output.writeLong(EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        output.writeBoolean(includeFilter);
        output.writeObject(filterSpec);
        output.writeObject(filterDelimiter);
        output.writeObject(classSpec);
        output.writeObject(filteredStatus == null ? null : filteredStatus.toString());
    }

    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();
        readVersion((IncludeOrExcludeStringFilter) this, input, version, false, false);
    }

    public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
        super.writeExternal(output);
        output.setBoolean(INCLUDE_FILTER, includeFilter);
        output.setString(FILTER_SPEC, filterSpec);
        output.setString(FILTER_DELIMITER, filterDelimiter);
        output.setString(CLASS_SPEC, classSpec);
        output.setString(FILTERED_STATUS, filteredStatus == null ? null : filteredStatus.toString());
    }

    public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
        super.readExternal(input);
        includeFilter = input.getBoolean(INCLUDE_FILTER);
        filterSpec = input.getString(FILTER_SPEC);
        filterDelimiter = input.getString(FILTER_DELIMITER);
        classSpec = input.getString(CLASS_SPEC);
        filteredStatus = toFilteredStatus(input.getString(FILTERED_STATUS));
    }

    protected boolean readVersion(IncludeOrExcludeStringFilter thisObject, ObjectInput input, long version, boolean passThrough, boolean superDone)
            throws IOException, ClassNotFoundException {
        if (version == EXTERNALIZATION_VERSION_UID) {
            if (!superDone) {
                super.readExternal(input);
            }
            includeFilter = input.readBoolean();
            filterSpec = (String) input.readObject();
            filterDelimiter = (String) input.readObject();
            classSpec = (String) input.readObject();
            filteredStatus = toFilteredStatus((String) input.readObject());
            return true;
        }
        if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
                + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

    private static FilteredStatus toFilteredStatus(String value) {
        try {
            return value == null ? null : FilteredStatus.toFilteredStatus(value);
        } catch (WTInvalidParameterException e) {
            throw new IllegalStateException(e);
        }
    }
}
