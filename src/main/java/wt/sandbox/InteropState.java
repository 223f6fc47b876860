package wt.sandbox;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class InteropState extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.sandbox.InteropStateRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected InteropState() {
    }

    public static final InteropState CHECKED_IN = toInteropStateConstant("c/i");
    public static final InteropState CHECKED_OUT = toInteropStateConstant("c/o");
    public static final InteropState LOCKED_BY_REPOSITORY = toInteropStateConstant("lbr");

    private static InteropState toInteropStateConstant(String value) {
        try {
            return toInteropState(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (InteropState.class) {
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

    public static InteropState newInteropState(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new InteropState();
    }

    public static InteropState toInteropState(String s) throws WTInvalidParameterException {
        return (InteropState) toEnumeratedType(s, _valueSet());
    }

    public static InteropState[] getInteropStateSet() {
        InteropState states[] = new InteropState[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getInteropStateSet();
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
        java.lang.reflect.Method factoryMethod = InteropState.class.getMethod("newInteropState", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
