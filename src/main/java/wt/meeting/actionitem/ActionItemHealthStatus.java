package wt.meeting.actionitem;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ActionItemHealthStatus extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.meeting.actionitem.ActionItemHealthStatusRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ActionItemHealthStatus() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ActionItemHealthStatus.class) {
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

    public static ActionItemHealthStatus newActionItemHealthStatus(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new ActionItemHealthStatus();
    }

    public static ActionItemHealthStatus toActionItemHealthStatus(String s) throws WTInvalidParameterException {
        return (ActionItemHealthStatus) toEnumeratedType(s, _valueSet());
    }

    public static ActionItemHealthStatus getActionItemHealthStatusDefault() {
        return (ActionItemHealthStatus) defaultEnumeratedType(_valueSet());
    }

    public static ActionItemHealthStatus[] getActionItemHealthStatusSet() {
        ActionItemHealthStatus values[] = new ActionItemHealthStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getActionItemHealthStatusSet();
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
        java.lang.reflect.Method factoryMethod = ActionItemHealthStatus.class.getMethod("newActionItemHealthStatus", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
