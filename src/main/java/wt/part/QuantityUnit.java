package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class QuantityUnit extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.part.QuantityUnitRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected QuantityUnit() {
    }

    public static final QuantityUnit EA = toQuantityUnitConstant("ea");

    public static final QuantityUnit AS_NEEDED = toQuantityUnitConstant("as_needed");

    private static QuantityUnit toQuantityUnitConstant(String value) {
        try {
            return toQuantityUnit(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (QuantityUnit.class) {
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

    public static QuantityUnit newQuantityUnit(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new QuantityUnit();
    }

    public static QuantityUnit toQuantityUnit(String s) throws WTInvalidParameterException {
        return (QuantityUnit) toEnumeratedType(s, _valueSet());
    }

    public static QuantityUnit getQuantityUnitDefault() {
        return (QuantityUnit) defaultEnumeratedType(_valueSet());
    }

    public static QuantityUnit[] getQuantityUnitSet() {
        QuantityUnit units[] = new QuantityUnit[_valueSet().length];
        System.arraycopy(valueSet, 0, units, 0, valueSet.length);
        return units;
    }

    public EnumeratedType[] getValueSet() {
        return getQuantityUnitSet();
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
        java.lang.reflect.Method factoryMethod = QuantityUnit.class.getMethod("newQuantityUnit", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
