package wt.viewmarkup;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class MarkUpType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.viewmarkup.MarkUpTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected MarkUpType() {
    }

    public static final MarkUpType CLASH = toMarkUpTypeConstant("CLASH");

    public static final MarkUpType CLASH_REPORT = toMarkUpTypeConstant("CLASH_REPORT");

    private static MarkUpType toMarkUpTypeConstant(String value) {
        try {
            return toMarkUpType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (MarkUpType.class) {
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

    public static MarkUpType newMarkUpType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new MarkUpType();
    }

    public static MarkUpType toMarkUpType(String s) throws WTInvalidParameterException {
        return (MarkUpType) toEnumeratedType(s, _valueSet());
    }

    public static MarkUpType getMarkUpTypeDefault() {
        return (MarkUpType) defaultEnumeratedType(_valueSet());
    }

    public static MarkUpType[] getMarkUpTypeSet() {
        MarkUpType values[] = new MarkUpType[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getMarkUpTypeSet();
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
        java.lang.reflect.Method factoryMethod = MarkUpType.class.getMethod("newMarkUpType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
