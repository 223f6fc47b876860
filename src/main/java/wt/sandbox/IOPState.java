package wt.sandbox;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class IOPState extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.sandbox.IOPStateRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected IOPState() {
    }

    public static final IOPState IOP_O_O = toIOPStateConstant("IOP_O_O");
    public static final IOPState IOP_TERMINAL = toIOPStateConstant("IOP_TERMINAL");
    public static final IOPState IOP_ABANDONED = toIOPStateConstant("IOP_ABANDONED");
    public static final IOPState IOP_DEPRECATED = toIOPStateConstant("IOP_DEPRECATED");

    private static IOPState toIOPStateConstant(String value) {
        try {
            return toIOPState(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (IOPState.class) {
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

    public static IOPState newIOPState(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new IOPState();
    }

    public static IOPState toIOPState(String s) throws WTInvalidParameterException {
        return (IOPState) toEnumeratedType(s, _valueSet());
    }

    public static IOPState[] getIOPStateSet() {
        IOPState states[] = new IOPState[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getIOPStateSet();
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
        java.lang.reflect.Method factoryMethod = IOPState.class.getMethod("newIOPState", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
