package wt.workflow.definer;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class WfDestination extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.workflow.definer.WfDestinationRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected WfDestination() {
    }

    public static final WfDestination LOCAL = toWfDestinationConstant("LOCAL");

    public static final WfDestination INOUT = toWfDestinationConstant("INOUT");

    private static WfDestination toWfDestinationConstant(String value) {
        try {
            return toWfDestination(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (WfDestination.class) {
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

    public static WfDestination newWfDestination(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new WfDestination();
    }

    public static WfDestination toWfDestination(String s) throws WTInvalidParameterException {
        return (WfDestination) toEnumeratedType(s, _valueSet());
    }

    public static WfDestination getWfDestinationDefault() {
        return (WfDestination) defaultEnumeratedType(_valueSet());
    }

    public static WfDestination[] getWfDestinationSet() {
        WfDestination states[] = new WfDestination[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getWfDestinationSet();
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
        java.lang.reflect.Method factoryMethod = WfDestination.class.getMethod("newWfDestination", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
