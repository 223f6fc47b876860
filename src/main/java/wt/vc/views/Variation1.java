package wt.vc.views;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class Variation1 extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.vc.views.Variation1RB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected Variation1() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (Variation1.class) {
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

    public static Variation1 newVariation1(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new Variation1();
    }

    public static Variation1 toVariation1(String s) throws WTInvalidParameterException {
        return (Variation1) toEnumeratedType(s, _valueSet());
    }

    public static Variation1 getVariation1Default() {
        return (Variation1) defaultEnumeratedType(_valueSet());
    }

    public static Variation1[] getVariation1Set() {
        Variation1 values[] = new Variation1[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getVariation1Set();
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
        java.lang.reflect.Method factoryMethod = Variation1.class.getMethod("newVariation1", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
