package wt.vc.views;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class Variation2 extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.vc.views.Variation2RB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected Variation2() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (Variation2.class) {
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

    public static Variation2 newVariation2(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new Variation2();
    }

    public static Variation2 toVariation2(String s) throws WTInvalidParameterException {
        return (Variation2) toEnumeratedType(s, _valueSet());
    }

    public static Variation2 getVariation2Default() {
        return (Variation2) defaultEnumeratedType(_valueSet());
    }

    public static Variation2[] getVariation2Set() {
        Variation2 values[] = new Variation2[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getVariation2Set();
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
        java.lang.reflect.Method factoryMethod = Variation2.class.getMethod("newVariation2", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
