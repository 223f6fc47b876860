package wt.representation;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class RepresentationType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.representation.RepresentationTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected RepresentationType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (RepresentationType.class) {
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

    public static RepresentationType newRepresentationType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new RepresentationType();
    }

    public static RepresentationType toRepresentationType(String s) throws WTInvalidParameterException {
        return (RepresentationType) toEnumeratedType(s, _valueSet());
    }

    public static RepresentationType getRepresentationTypeDefault() {
        return (RepresentationType) defaultEnumeratedType(_valueSet());
    }

    public static RepresentationType[] getRepresentationTypeSet() {
        RepresentationType values[] = new RepresentationType[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getRepresentationTypeSet();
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
        java.lang.reflect.Method factoryMethod = RepresentationType.class.getMethod("newRepresentationType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
