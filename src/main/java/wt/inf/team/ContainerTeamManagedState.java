package wt.inf.team;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ContainerTeamManagedState extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.inf.team.ContainerTeamManagedStateRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ContainerTeamManagedState() {
    }

    public static final ContainerTeamManagedState DEFINED = toContainerTeamManagedStateConstant("DEFINED");
    public static final ContainerTeamManagedState RUNNING = toContainerTeamManagedStateConstant("RUNNING");
    public static final ContainerTeamManagedState COMPLETED = toContainerTeamManagedStateConstant("COMPLETED");
    public static final ContainerTeamManagedState CANCELLED = toContainerTeamManagedStateConstant("CANCELLED");

    private static ContainerTeamManagedState toContainerTeamManagedStateConstant(String value) {
        try {
            return toContainerTeamManagedState(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ContainerTeamManagedState.class) {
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

    public static ContainerTeamManagedState newContainerTeamManagedState(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new ContainerTeamManagedState();
    }

    public static ContainerTeamManagedState toContainerTeamManagedState(String s) throws WTInvalidParameterException {
        return (ContainerTeamManagedState) toEnumeratedType(s, _valueSet());
    }

    public static ContainerTeamManagedState[] getContainerTeamManagedStateSet() {
        ContainerTeamManagedState states[] = new ContainerTeamManagedState[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getContainerTeamManagedStateSet();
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
        java.lang.reflect.Method factoryMethod = ContainerTeamManagedState.class.getMethod("newContainerTeamManagedState", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
