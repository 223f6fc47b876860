package wt.dataops.objectcol;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class UsageInfo extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.dataops.objectcol.UsageInfoRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    public static final UsageInfo REPLICATION_RULE = toUsageInfoConstant("REPLICATION_RULE");

    private static UsageInfo toUsageInfoConstant(String value) {
        try {
            return toUsageInfo(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected UsageInfo() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (UsageInfo.class) {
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

    public static UsageInfo newUsageInfo(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new UsageInfo();
    }

    public static UsageInfo toUsageInfo(String s) throws WTInvalidParameterException {
        return (UsageInfo) toEnumeratedType(s, _valueSet());
    }

    public EnumeratedType[] getValueSet() {
        EnumeratedType[] values = new UsageInfo[_valueSet().length];
        System.arraycopy(valueSet, 0, values, 0, valueSet.length);
        return values;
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
        java.lang.reflect.Method factoryMethod = UsageInfo.class.getMethod("newUsageInfo", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
