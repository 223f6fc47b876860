package wt.filter;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class NavigationFilterType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.filter.NavigationFilterTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected NavigationFilterType() {
    }

    public static final NavigationFilterType OPTIONS = toNavigationFilterTypeConstant("OPTIONS");

    private static NavigationFilterType toNavigationFilterTypeConstant(String value) {
        try {
            return toNavigationFilterType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (NavigationFilterType.class) {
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

    public static NavigationFilterType newNavigationFilterType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new NavigationFilterType();
    }

    public static NavigationFilterType toNavigationFilterType(String s) throws WTInvalidParameterException {
        return (NavigationFilterType) toEnumeratedType(s, _valueSet());
    }

    public static NavigationFilterType[] getNavigationFilterTypeSet() {
        NavigationFilterType values[] = new NavigationFilterType[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getNavigationFilterTypeSet();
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
        java.lang.reflect.Method factoryMethod = NavigationFilterType.class.getMethod("newNavigationFilterType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
