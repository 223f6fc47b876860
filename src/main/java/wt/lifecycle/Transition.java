package wt.lifecycle;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class Transition extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.lifecycle.TransitionRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected Transition() {
    }

    public static final Transition NEXT = toTransitionConstant("NEXT");

    private static Transition toTransitionConstant(String value) {
        try {
            return toTransition(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (Transition.class) {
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

    public static Transition newTransition(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new Transition();
    }

    public static Transition toTransition(String s) throws WTInvalidParameterException {
        return (Transition) toEnumeratedType(s, _valueSet());
    }

    public static Transition getTransitionDefault() {
        return (Transition) defaultEnumeratedType(_valueSet());
    }

    public static Transition[] getTransitionSet() {
        Transition states[] = new Transition[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getTransitionSet();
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
        java.lang.reflect.Method factoryMethod = Transition.class.getMethod("newTransition", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
