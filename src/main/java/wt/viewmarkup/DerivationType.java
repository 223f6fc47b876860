package wt.viewmarkup;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class DerivationType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.viewmarkup.DerivationTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected DerivationType() {
    }

    public static final DerivationType EPM = toDerivationTypeConstant("EPM");

    private static DerivationType toDerivationTypeConstant(String value) {
        try {
            return toDerivationType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (DerivationType.class) {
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

    public static DerivationType newDerivationType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new DerivationType();
    }

    public static DerivationType toDerivationType(String s) throws WTInvalidParameterException {
        return (DerivationType) toEnumeratedType(s, _valueSet());
    }

    public static DerivationType getDerivationTypeDefault() {
        return (DerivationType) defaultEnumeratedType(_valueSet());
    }

    public static DerivationType[] getDerivationTypeSet() {
        DerivationType values[] = new DerivationType[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getDerivationTypeSet();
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
        java.lang.reflect.Method factoryMethod = DerivationType.class.getMethod("newDerivationType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
