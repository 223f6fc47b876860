package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class WfOverdueActionType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfOverdueActionTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected WfOverdueActionType() {
    }

    public static final WfOverdueActionType COMPLETE = toWfOverdueActionTypeConstant("COMPLETE");

    public static final WfOverdueActionType SKIP = toWfOverdueActionTypeConstant("SKIP");

    public static final WfOverdueActionType REASSIGN = toWfOverdueActionTypeConstant("REASSIGN");

    public static final WfOverdueActionType NOTIFY = toWfOverdueActionTypeConstant("NOTIFY");

    private static WfOverdueActionType toWfOverdueActionTypeConstant(String value) {
        try {
            return toWfOverdueActionType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (WfOverdueActionType.class) {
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

    public static WfOverdueActionType newWfOverdueActionType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new WfOverdueActionType();
    }

    public static WfOverdueActionType toWfOverdueActionType(String s) throws WTInvalidParameterException {
        return (WfOverdueActionType) toEnumeratedType(s, _valueSet());
    }

    public static WfOverdueActionType getWfOverdueActionTypeDefault() {
        return (WfOverdueActionType) defaultEnumeratedType(_valueSet());
    }

    public static WfOverdueActionType[] getWfOverdueActionTypeSet() {
        WfOverdueActionType states[] = new WfOverdueActionType[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getWfOverdueActionTypeSet();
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
        java.lang.reflect.Method factoryMethod = WfOverdueActionType.class.getMethod("newWfOverdueActionType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
