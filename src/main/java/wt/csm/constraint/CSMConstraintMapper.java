package wt.csm.constraint;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class CSMConstraintMapper extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.csm.constraint.CSMConstraintMapperRB";
    private static final String DEF_PATH = "defPath";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected CSMConstraintMapper() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (CSMConstraintMapper.class) {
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

    public static CSMConstraintMapper newCSMConstraintMapper(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new CSMConstraintMapper();
    }

    public static CSMConstraintMapper toCSMConstraintMapper(String s) throws WTInvalidParameterException {
        return (CSMConstraintMapper) toEnumeratedType(s, _valueSet());
    }

    public static CSMConstraintMapper[] getCSMConstraintMapperSet() {
        CSMConstraintMapper[] values = new CSMConstraintMapper[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public String getDefPath() {
        return getLocalizedValues().getProperty(DEF_PATH);
    }

    public EnumeratedType[] getValueSet() {
        return getCSMConstraintMapperSet();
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
        java.lang.reflect.Method factoryMethod = CSMConstraintMapper.class.getMethod("newCSMConstraintMapper", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
