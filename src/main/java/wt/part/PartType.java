package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class PartType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.part.PartTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected PartType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (PartType.class) {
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

    public static PartType newPartType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new PartType();
    }

    public static PartType toPartType(String s) throws WTInvalidParameterException {
        return (PartType) toEnumeratedType(s, _valueSet());
    }

    public static PartType getPartTypeDefault() {
        return (PartType) defaultEnumeratedType(_valueSet());
    }

    public static PartType[] getPartTypeSet() {
        PartType values[] = new PartType[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getPartTypeSet();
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
        java.lang.reflect.Method factoryMethod = PartType.class.getMethod("newPartType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
