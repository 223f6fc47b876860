package wt.meeting.actionitem;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ActionItemStatus extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.meeting.actionitem.ActionItemStatusRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ActionItemStatus() {
    }

    public static final ActionItemStatus OPEN = toActionItemStatusConstant("OPEN");
    public static final ActionItemStatus RESOLVED = toActionItemStatusConstant("RESOLVED");

    private static ActionItemStatus toActionItemStatusConstant(String value) {
        try {
            return toActionItemStatus(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ActionItemStatus.class) {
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

    public static ActionItemStatus newActionItemStatus(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new ActionItemStatus();
    }

    public static ActionItemStatus toActionItemStatus(String s) throws WTInvalidParameterException {
        return (ActionItemStatus) toEnumeratedType(s, _valueSet());
    }

    public static ActionItemStatus[] getActionItemStatusSet() {
        ActionItemStatus states[] = new ActionItemStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getActionItemStatusSet();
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
        java.lang.reflect.Method factoryMethod = ActionItemStatus.class.getMethod("newActionItemStatus", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
