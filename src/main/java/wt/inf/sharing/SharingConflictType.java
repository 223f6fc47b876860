package wt.inf.sharing;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class SharingConflictType extends ConflictType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.inf.sharing.SharingConflictTypeRB";
    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    protected SharingConflictType() {
    }

    public static SharingConflictType newSharingConflictType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new SharingConflictType();
    }

    public static SharingConflictType toSharingConflictType(String stringValue) throws WTInvalidParameterException {
        return (SharingConflictType) toEnumeratedType(stringValue, valueSet);
    }

    public static SharingConflictType[] getSharingConflictTypeSet() {
        SharingConflictType[] set = new SharingConflictType[valueSet.length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getSharingConflictTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return valueSet;
    }

    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType[] set = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            set = (EnumeratedType[]) localeSets.get(locale);
        if (set == null) {
            try {
                set = initializeLocaleSet(locale);
            } catch (Throwable t) {
                set = null;
            }
            if (set != null)
                localeSets.put(locale, set);
        }
        return set;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(SharingConflictType.class.getMethod("newSharingConflictType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }

    public static final SharingConflictType PROJECT_SHARE_DELETE;

    static {
        try {
            valueSet = initializeLocaleSet(null);
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        PROJECT_SHARE_DELETE = toSharingConflictType("PROJECT_SHARE_DELETE");
    }
}
