package wt.doc;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class DepartmentList extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.doc.DepartmentListRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected DepartmentList() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (DepartmentList.class) {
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

    public static DepartmentList newDepartmentList(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new DepartmentList();
    }

    public static DepartmentList toDepartmentList(String s) throws WTInvalidParameterException {
        return (DepartmentList) toEnumeratedType(s, _valueSet());
    }

    public static DepartmentList getDepartmentListDefault() {
        return (DepartmentList) defaultEnumeratedType(_valueSet());
    }

    public static DepartmentList[] getDepartmentListSet() {
        DepartmentList values[] = new DepartmentList[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getDepartmentListSet();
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
        java.lang.reflect.Method factoryMethod = DepartmentList.class.getMethod("newDepartmentList", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
