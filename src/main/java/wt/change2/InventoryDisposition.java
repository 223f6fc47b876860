package wt.change2;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class InventoryDisposition extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.change2.InventoryDispositionRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected InventoryDisposition() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (InventoryDisposition.class) {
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

    public static InventoryDisposition newInventoryDisposition(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new InventoryDisposition();
    }

    public static InventoryDisposition toInventoryDisposition(String s) throws WTInvalidParameterException {
        return (InventoryDisposition) toEnumeratedType(s, _valueSet());
    }

    public EnumeratedType[] getValueSet() {
        EnumeratedType[] values = new InventoryDisposition[_valueSet().length];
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
        java.lang.reflect.Method factoryMethod = InventoryDisposition.class.getMethod("newInventoryDisposition", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
