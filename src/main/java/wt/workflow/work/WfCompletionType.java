package wt.workflow.work;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class WfCompletionType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.workflow.work.WfCompletionTypeRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected WfCompletionType() {
    }

    public static final WfCompletionType ALL = toWfCompletionTypeConstant("ALL");

    public static final WfCompletionType NUMBER = toWfCompletionTypeConstant("NUMBER");

    private static WfCompletionType toWfCompletionTypeConstant(String value) {
        try {
            return toWfCompletionType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (WfCompletionType.class) {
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

    public static WfCompletionType newWfCompletionType(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new WfCompletionType();
    }

    public static WfCompletionType toWfCompletionType(String s) throws WTInvalidParameterException {
        return (WfCompletionType) toEnumeratedType(s, _valueSet());
    }

    public static WfCompletionType getWfCompletionTypeDefault() {
        return (WfCompletionType) defaultEnumeratedType(_valueSet());
    }

    public static WfCompletionType[] getWfCompletionTypeSet() {
        WfCompletionType states[] = new WfCompletionType[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getWfCompletionTypeSet();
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
        java.lang.reflect.Method factoryMethod = WfCompletionType.class.getMethod("newWfCompletionType", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
