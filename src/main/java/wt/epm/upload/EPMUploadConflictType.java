package wt.epm.upload;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMUploadConflictType extends ConflictType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.epm.upload.EPMUploadConflictTypeRB";
    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    protected EPMUploadConflictType() {
    }

    public static EPMUploadConflictType newEPMUploadConflictType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMUploadConflictType();
    }

    public static EPMUploadConflictType toEPMUploadConflictType(String stringValue) throws WTInvalidParameterException {
        return (EPMUploadConflictType) toEnumeratedType(stringValue, valueSet);
    }

    public static EPMUploadConflictType[] getEPMUploadConflictTypeSet() {
        EPMUploadConflictType[] set = new EPMUploadConflictType[valueSet.length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMUploadConflictTypeSet();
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
        return instantiateSet(EPMUploadConflictType.class.getMethod("newEPMUploadConflictType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }

    public static final EPMUploadConflictType IMAGE_HAS_REP_RULE_WITH_OTHER_VERSION_OF_ORIGINAL;
    public static final EPMUploadConflictType UPLOAD_DOCUMENT_NAME_DUPLICATION;
    public static final EPMUploadConflictType DOC_MISSING_CHOICES;
    public static final EPMUploadConflictType LINK_MISSING_CHOICES;
    public static final EPMUploadConflictType DOC_AMBIGUOUS_CHOICES;
    public static final EPMUploadConflictType LINK_AMBIGUOUS_CHOICES;
    public static final EPMUploadConflictType DEF_RULES_ALREADY_EXIST;

    static {
        try {
            valueSet = initializeLocaleSet(null);
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        IMAGE_HAS_REP_RULE_WITH_OTHER_VERSION_OF_ORIGINAL = toEPMUploadConflictType("IMAGE_HAS_REP_RULE_WITH_OTHER_VERSION_OF_ORIGINAL");
        UPLOAD_DOCUMENT_NAME_DUPLICATION = toEPMUploadConflictType("UPLOAD_DOCUMENT_NAME_DUPLICATION");
        DOC_MISSING_CHOICES = toEPMUploadConflictType("DOC_MISSING_CHOICES");
        LINK_MISSING_CHOICES = toEPMUploadConflictType("LINK_MISSING_CHOICES");
        DOC_AMBIGUOUS_CHOICES = toEPMUploadConflictType("DOC_AMBIGUOUS_CHOICES");
        LINK_AMBIGUOUS_CHOICES = toEPMUploadConflictType("LINK_AMBIGUOUS_CHOICES");
        DEF_RULES_ALREADY_EXIST = toEPMUploadConflictType("DEF_RULES_ALREADY_EXIST");
    }
}
