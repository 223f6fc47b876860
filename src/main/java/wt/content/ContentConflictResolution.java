package wt.content;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ContentConflictResolution extends ResolutionType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.content.ContentConflictResolutionRB";
    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    protected ContentConflictResolution() {
    }

    public static ContentConflictResolution newContentConflictResolution(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ContentConflictResolution();
    }

    public static ContentConflictResolution toContentConflictResolution(String stringValue) throws WTInvalidParameterException {
        return (ContentConflictResolution) toEnumeratedType(stringValue, valueSet);
    }

    public static ContentConflictResolution[] getContentConflictResolutionSet() {
        ContentConflictResolution[] set = new ContentConflictResolution[valueSet.length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getContentConflictResolutionSet();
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
        return instantiateSet(ContentConflictResolution.class.getMethod("newContentConflictResolution", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }

    public static final ContentConflictResolution CANCEL;

    static {
        try {
            valueSet = initializeLocaleSet(null);
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        CANCEL = toContentConflictResolution("CANCEL");
    }
}
