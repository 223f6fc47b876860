package wt.eff;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EffTypeModifier extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.eff.EffTypeModifierRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EffTypeModifier() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EffTypeModifier.class) {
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

    public static EffTypeModifier newEffTypeModifier(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new EffTypeModifier();
    }

    public static EffTypeModifier toEffTypeModifier(String s) throws WTInvalidParameterException {
        return (EffTypeModifier) toEnumeratedType(s, _valueSet());
    }

    public static EffTypeModifier[] getEffTypeModifierSet() {
        EffTypeModifier values[] = new EffTypeModifier[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getEffTypeModifierSet();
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
        java.lang.reflect.Method factoryMethod = EffTypeModifier.class.getMethod("newEffTypeModifier", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
