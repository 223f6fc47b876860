package wt.meeting.actionitem;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ActionItemPriority extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.meeting.actionitem.ActionItemPriorityRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ActionItemPriority() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ActionItemPriority.class) {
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

    public static ActionItemPriority newActionItemPriority(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new ActionItemPriority();
    }

    public static ActionItemPriority toActionItemPriority(String s) throws WTInvalidParameterException {
        return (ActionItemPriority) toEnumeratedType(s, _valueSet());
    }

    public static ActionItemPriority getActionItemPriorityDefault() {
        return (ActionItemPriority) defaultEnumeratedType(_valueSet());
    }

    public static ActionItemPriority[] getActionItemPrioritySet() {
        ActionItemPriority values[] = new ActionItemPriority[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getActionItemPrioritySet();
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
        java.lang.reflect.Method factoryMethod = ActionItemPriority.class.getMethod("newActionItemPriority", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
