package wt.epm.upload;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMUploadResolutionType extends ResolutionType {

    static final long serialVersionUID = 1;

    private static final String CLASS_RESOURCE = "wt.epm.upload.EPMUploadResolutionTypeRB";
    private static final EnumeratedType[] valueSet;
    private static Hashtable localeSets;

    protected EPMUploadResolutionType() {
    }

    public static EPMUploadResolutionType newEPMUploadResolutionType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMUploadResolutionType();
    }

    public static EPMUploadResolutionType toEPMUploadResolutionType(String stringValue) throws WTInvalidParameterException {
        return (EPMUploadResolutionType) toEnumeratedType(stringValue, valueSet);
    }

    public static EPMUploadResolutionType[] getEPMUploadResolutionTypeSet() {
        EPMUploadResolutionType[] set = new EPMUploadResolutionType[valueSet.length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMUploadResolutionTypeSet();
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
        return instantiateSet(EPMUploadResolutionType.class.getMethod("newEPMUploadResolutionType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }

    public static final EPMUploadResolutionType UPDATE_IMAGE_TO_NEW_VERSION;
    public static final EPMUploadResolutionType OVERRIDE_DOCUMENT_IN_WORKSPACE;
    public static final EPMUploadResolutionType REMOVE_MISSING_CHOICES;
    public static final EPMUploadResolutionType REMOVE_AMBIGUOUS_CHOICES;
    public static final EPMUploadResolutionType OVERWRITE_DEFINITION_RULES;
    public static final EPMUploadResolutionType DO_NOT_OVERWRITE_DEFINITION_RULES;

    static {
        try {
            valueSet = initializeLocaleSet(null);
        } catch (Throwable t) {
            throw new ExceptionInInitializerError(t);
        }
        UPDATE_IMAGE_TO_NEW_VERSION = toEPMUploadResolutionType("UPDATE_IMAGE_TO_NEW_VERSION");
        OVERRIDE_DOCUMENT_IN_WORKSPACE = toEPMUploadResolutionType("OVERRIDE_DOCUMENT_IN_WORKSPACE");
        REMOVE_MISSING_CHOICES = toEPMUploadResolutionType("REMOVE_MISSING_CHOICES");
        REMOVE_AMBIGUOUS_CHOICES = toEPMUploadResolutionType("REMOVE_AMBIGUOUS_CHOICES");
        OVERWRITE_DEFINITION_RULES = toEPMUploadResolutionType("OVERWRITE_DEFINITION_RULES");
        DO_NOT_OVERWRITE_DEFINITION_RULES = toEPMUploadResolutionType("DO_NOT_OVERWRITE_DEFINITION_RULES");
    }
}
