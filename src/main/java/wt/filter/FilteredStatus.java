package wt.filter;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class FilteredStatus extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.filter.FilteredStatusRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected FilteredStatus() {
    }

    public static final FilteredStatus NOT_FILTERED = toFilteredStatusConstant("NOT_FILTERED");
    public static final FilteredStatus FILTERED = toFilteredStatusConstant("FILTERED");
    public static final FilteredStatus FILTERED_RETAIN = toFilteredStatusConstant("FILTERED_RETAIN");
    public static final FilteredStatus FILTERED_RETAIN_TRAVERSE = toFilteredStatusConstant("FILTERED_RETAIN_TRAVERSE");
    public static final FilteredStatus NOT_FILTERED_NO_TRAVERSE = toFilteredStatusConstant("NOT_FILTERED_NO_TRAVERSE");

    private static FilteredStatus toFilteredStatusConstant(String value) {
        try {
            return toFilteredStatus(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (FilteredStatus.class) {
                try {
                    if (valueSet == null) {
                        valueSet = initializeLocaleSet(null);
                    }
                } catch (Throwable t) {
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

    public static FilteredStatus newFilteredStatus(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new FilteredStatus();
    }

    public static FilteredStatus toFilteredStatus(String s) throws WTInvalidParameterException {
        return (FilteredStatus) toEnumeratedType(s, _valueSet());
    }

    public static FilteredStatus getFilteredStatusDefault() {
        return (FilteredStatus) defaultEnumeratedType(_valueSet());
    }

    public static FilteredStatus[] getFilteredStatusSet() {
        FilteredStatus values[] = new FilteredStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getFilteredStatusSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale loc) {
        EnumeratedType[] localeSet = null;
        if (localeSets == null) {
            localeSets = new Hashtable();
        } else {
            localeSet = (EnumeratedType[]) localeSets.get(loc);
        }
        if (localeSet == null) {
            try {
                localeSet = initializeLocaleSet(loc);
            } catch (Throwable e) {
                return _valueSet();
            }
            localeSets.put(loc, localeSet);
        }
        return localeSet;
    }

    static EnumeratedType[] initializeLocaleSet(Locale loc) throws Throwable {
        java.lang.reflect.Method factoryMethod = FilteredStatus.class.getMethod("newFilteredStatus", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
