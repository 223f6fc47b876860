package wt.lifecycle;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class State extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.lifecycle.StateRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected State() {
    }

    public static final State RELEASED = toStateConstant("RELEASED");

    private static State toStateConstant(String value) {
        try {
            return toState(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (State.class) {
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

    public static State newState(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new State();
    }

    public static State toState(String s) throws WTInvalidParameterException {
        return (State) toEnumeratedType(s, _valueSet());
    }

    public static State getStateDefault() {
        return (State) defaultEnumeratedType(_valueSet());
    }

    public static State[] getStateSet() {
        State states[] = new State[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getStateSet();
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
        java.lang.reflect.Method factoryMethod = State.class.getMethod("newState", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
