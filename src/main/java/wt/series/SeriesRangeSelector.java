package wt.series;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

/**
 * Selects the range of a version series that a life cycle phase revises objects in. The values are
 * those of wt.series.SeriesRangeSelectorRB, which the site defines.
 */
public class SeriesRangeSelector extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.series.SeriesRangeSelectorRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected SeriesRangeSelector() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (SeriesRangeSelector.class) {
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

    public static SeriesRangeSelector newSeriesRangeSelector(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new SeriesRangeSelector();
    }

    public static SeriesRangeSelector toSeriesRangeSelector(String s) throws WTInvalidParameterException {
        return (SeriesRangeSelector) toEnumeratedType(s, _valueSet());
    }

    public static SeriesRangeSelector[] getSeriesRangeSelectorSet() {
        SeriesRangeSelector values[] = new SeriesRangeSelector[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getSeriesRangeSelectorSet();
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
        java.lang.reflect.Method factoryMethod = SeriesRangeSelector.class.getMethod("newSeriesRangeSelector", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
