package wt.vc.wip;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class WorkInProgressState extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.vc.wip.WorkInProgressStateRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected WorkInProgressState() {
    }

    public static final WorkInProgressState CHECKED_IN = toWorkInProgressStateConstant("c/i");

    public static final WorkInProgressState CHECKED_OUT = toWorkInProgressStateConstant("c/o");

    public static final WorkInProgressState WORKING = toWorkInProgressStateConstant("wrk");

    public static final WorkInProgressState PRIVATE_WORKING = toWorkInProgressStateConstant("pwrk");

    public static final WorkInProgressState TO_DELETED = toWorkInProgressStateConstant("todel");

    public static final WorkInProgressState PRIVATE_TO_DELETED = toWorkInProgressStateConstant("ptodel");

    public static final WorkInProgressState TO_CHECKED_IN = toWorkInProgressStateConstant("toci");

    private static WorkInProgressState toWorkInProgressStateConstant(String value) {
        try {
            return toWorkInProgressState(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (WorkInProgressState.class) {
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

    public static WorkInProgressState newWorkInProgressState(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new WorkInProgressState();
    }

    public static WorkInProgressState toWorkInProgressState(String s) throws WTInvalidParameterException {
        return (WorkInProgressState) toEnumeratedType(s, _valueSet());
    }

    public static WorkInProgressState getWorkInProgressStateDefault() {
        return (WorkInProgressState) defaultEnumeratedType(_valueSet());
    }

    public static WorkInProgressState[] getWorkInProgressStateSet() {
        WorkInProgressState states[] = new WorkInProgressState[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getWorkInProgressStateSet();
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
        java.lang.reflect.Method factoryMethod = WorkInProgressState.class.getMethod("newWorkInProgressState", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
