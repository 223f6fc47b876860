package wt.inf.sharing;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class SharingResolutionType extends ResolutionType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.inf.sharing.SharingResolutionTypeRB";
    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    protected SharingResolutionType() {
    }

    public static SharingResolutionType newSharingResolutionType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new SharingResolutionType();
    }

    public static SharingResolutionType toSharingResolutionType(String stringValue) throws WTInvalidParameterException {
        return (SharingResolutionType) toEnumeratedType(stringValue, valueSet);
    }

    public static SharingResolutionType[] getSharingResolutionTypeSet() {
        SharingResolutionType[] set = new SharingResolutionType[valueSet.length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getSharingResolutionTypeSet();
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
        return instantiateSet(SharingResolutionType.class.getMethod("newSharingResolutionType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }

    public static final SharingResolutionType ALLOW_PROJECT_SHARE_DELETE;

    static {
        try {
            valueSet = initializeLocaleSet(null);
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        ALLOW_PROJECT_SHARE_DELETE = toSharingResolutionType("ALLOW_PROJECT_SHARE_DELETE");
    }
}
