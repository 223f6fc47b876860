package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class BuildStatus extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.part.BuildStatusRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected BuildStatus() {
    }

    public static final BuildStatus BUILT = toBuildStatusConstant("BUILT");
    public static final BuildStatus TO_BE_BUILT = toBuildStatusConstant("TO_BE_BUILT");
    public static final BuildStatus NOT_BUILT = toBuildStatusConstant("NOT_BUILT");

    private static BuildStatus toBuildStatusConstant(String value) {
        try {
            return toBuildStatus(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (BuildStatus.class) {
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

    public static BuildStatus newBuildStatus(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new BuildStatus();
    }

    public static BuildStatus toBuildStatus(String s) throws WTInvalidParameterException {
        return (BuildStatus) toEnumeratedType(s, _valueSet());
    }

    public static BuildStatus getBuildStatusDefault() {
        return (BuildStatus) defaultEnumeratedType(_valueSet());
    }

    public static BuildStatus[] getBuildStatusSet() {
        BuildStatus values[] = new BuildStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
    }

    public EnumeratedType[] getValueSet() {
        return getBuildStatusSet();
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
        java.lang.reflect.Method factoryMethod = BuildStatus.class.getMethod("newBuildStatus", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
