package wt.workflow.definer;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ProcessCategory extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.workflow.definer.ProcessCategoryRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ProcessCategory() {
    }

    public static final ProcessCategory GENERAL = toProcessCategoryConstant("GENERAL");

    private static ProcessCategory toProcessCategoryConstant(String value) {
        try {
            return toProcessCategory(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ProcessCategory.class) {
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

    public static ProcessCategory newProcessCategory(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new ProcessCategory();
    }

    public static ProcessCategory toProcessCategory(String s) throws WTInvalidParameterException {
        return (ProcessCategory) toEnumeratedType(s, _valueSet());
    }

    public static ProcessCategory getProcessCategoryDefault() {
        return (ProcessCategory) defaultEnumeratedType(_valueSet());
    }

    public static ProcessCategory[] getProcessCategorySet() {
        ProcessCategory states[] = new ProcessCategory[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getProcessCategorySet();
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
        java.lang.reflect.Method factoryMethod = ProcessCategory.class.getMethod("newProcessCategory", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
