package wt.part;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class SyncedWithCADStatus extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.part.SyncedWithCADStatusRB";

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected SyncedWithCADStatus() {
    }

    public static final SyncedWithCADStatus YES = toSyncedWithCADStatusConstant("YES");

    public static final SyncedWithCADStatus NO = toSyncedWithCADStatusConstant("NO");

    public static final SyncedWithCADStatus PENDING = toSyncedWithCADStatusConstant("PENDING");

    public static final SyncedWithCADStatus SYNCED_PENDING = toSyncedWithCADStatusConstant("SYNCED_PENDING");

    private static SyncedWithCADStatus toSyncedWithCADStatusConstant(String value) {
        try {
            return toSyncedWithCADStatus(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (SyncedWithCADStatus.class) {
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

    public static SyncedWithCADStatus newSyncedWithCADStatus(int id) throws IllegalAccessException {
        validateFriendship(id);
        return new SyncedWithCADStatus();
    }

    public static SyncedWithCADStatus toSyncedWithCADStatus(String s) throws WTInvalidParameterException {
        return (SyncedWithCADStatus) toEnumeratedType(s, _valueSet());
    }

    public static SyncedWithCADStatus getSyncedWithCADStatusDefault() {
        return (SyncedWithCADStatus) defaultEnumeratedType(_valueSet());
    }

    public static SyncedWithCADStatus[] getSyncedWithCADStatusSet() {
        SyncedWithCADStatus states[] = new SyncedWithCADStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, states, 0, valueSet.length);
        return states;
    }

    public EnumeratedType[] getValueSet() {
        return getSyncedWithCADStatusSet();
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
        java.lang.reflect.Method factoryMethod = SyncedWithCADStatus.class.getMethod("newSyncedWithCADStatus", new Class[]{Integer.TYPE});
        return instantiateSet(factoryMethod, CLASS_RESOURCE, loc);
    }
}
