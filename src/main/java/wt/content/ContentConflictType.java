package wt.content;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ContentConflictType extends ConflictType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.content.ContentConflictTypeRB";
    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    protected ContentConflictType() {
    }

    public static ContentConflictType newContentConflictType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ContentConflictType();
    }

    public static ContentConflictType toContentConflictType(String stringValue) throws WTInvalidParameterException {
        return (ContentConflictType) toEnumeratedType(stringValue, valueSet);
    }

    public static ContentConflictType[] getContentConflictTypeSet() {
        ContentConflictType[] set = new ContentConflictType[valueSet.length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getContentConflictTypeSet();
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
        return instantiateSet(ContentConflictType.class.getMethod("newContentConflictType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }

    public static final ContentConflictType NO_DOWNLOAD_PERMISSION;

    static {
        try {
            valueSet = initializeLocaleSet(null);
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        NO_DOWNLOAD_PERMISSION = toContentConflictType("NO_DOWNLOAD_PERMISSION");
    }
}
