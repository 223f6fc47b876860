package wt.project;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class Role extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.project.RoleRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    public static final Role PROMOTER = toRoleConstant("PROMOTER");
    public static final Role SUBMITTER = toRoleConstant("SUBMITTER");

    private static Role toRoleConstant(String value) {
        try {
            return toRole(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected Role() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (Role.class) {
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

    public static Role newRole(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new Role();
    }

    public static Role toRole(String s) throws WTInvalidParameterException {
        return (Role) toEnumeratedType(s, _valueSet());
    }

    public static Role[] getRoleSet() {
        Role roles[] = new Role[_valueSet().length];
        System.arraycopy(valueSet, 0, roles, 0, valueSet.length);
        return roles;
    }

    public EnumeratedType[] getValueSet() {
        return getRoleSet();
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
        java.lang.reflect.Method factoryMethod = Role.class.getMethod("newRole", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
