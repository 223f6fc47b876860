package wt.change2;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ChangeIntent extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.change2.ChangeIntentRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ChangeIntent() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ChangeIntent.class) {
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

    public static ChangeIntent newChangeIntent(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new ChangeIntent();
    }

    public static ChangeIntent toChangeIntent(String s) throws WTInvalidParameterException {
        return (ChangeIntent) toEnumeratedType(s, _valueSet());
    }

    public EnumeratedType[] getValueSet() {
        EnumeratedType[] values = new ChangeIntent[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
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
        java.lang.reflect.Method factoryMethod = ChangeIntent.class.getMethod("newChangeIntent", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
