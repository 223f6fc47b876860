package wt.project;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ActorRole extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.project.ActorRoleRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ActorRole() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ActorRole.class) {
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

    public static ActorRole newActorRole(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new ActorRole();
    }

    public static ActorRole[] getActorRoleSet() {
        ActorRole actorRoles[] = new ActorRole[_valueSet().length];
        System.arraycopy(valueSet, 0, actorRoles, 0, valueSet.length);
        return actorRoles;
    }

    public static ActorRole toActorRole(String value) throws WTInvalidParameterException {
        return (ActorRole) toEnumeratedType(value, _valueSet());
    }

    public EnumeratedType[] getValueSet() {
        return getActorRoleSet();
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
        java.lang.reflect.Method factoryMethod = ActorRole.class.getMethod("newActorRole", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
