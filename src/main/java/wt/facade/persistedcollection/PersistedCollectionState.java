package wt.facade.persistedcollection;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class PersistedCollectionState extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.facade.persistedcollection.PersistedCollectionStateRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];
    public static final PersistedCollectionState CHECKED_IN = toPersistedCollectionState("CHECKED_IN");
    public static final PersistedCollectionState CHECKED_OUT = toPersistedCollectionState("CHECKED_OUT");
    public static final PersistedCollectionState FROZEN = toPersistedCollectionState("FROZEN");

    protected PersistedCollectionState() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (PersistedCollectionState.class) {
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

    public static PersistedCollectionState newPersistedCollectionState(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new PersistedCollectionState();
    }

    public static PersistedCollectionState toPersistedCollectionState(String s) throws WTInvalidParameterException {
        return (PersistedCollectionState) toEnumeratedType(s, _valueSet());
    }

    public EnumeratedType[] getValueSet() {
        EnumeratedType[] values = new PersistedCollectionState[_valueSet().length];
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
        java.lang.reflect.Method factoryMethod = PersistedCollectionState.class.getMethod("newPersistedCollectionState", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
