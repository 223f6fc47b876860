package wt.ixb.clientAccess;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ExportImportFormatType extends EnumeratedType {

    static final long serialVersionUID = 1;

    static final String CLASS_RESOURCE = "wt.ixb.clientAccess.ExportImportFormatTypeRB";

    static Hashtable localeSets;

    private static volatile EnumeratedType[] valueSet;

    public static final ExportImportFormatType WNC_FORMAT = toExportImportFormatType("WNC_FORMAT");
    public static final ExportImportFormatType PLM_FORMAT = toExportImportFormatType("PLM_FORMAT");
    public static final ExportImportFormatType AP214AIM_21 = toExportImportFormatType("AP214AIM_21");
    public static final ExportImportFormatType AP214AIM_28 = toExportImportFormatType("AP214AIM_28");
    public static final ExportImportFormatType CONTENT_ONLY = toExportImportFormatType("CONTENT_ONLY");

    protected ExportImportFormatType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ExportImportFormatType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                } catch (Throwable t) {
                    throw new ExceptionInInitializerError(t);
                }
            }
        }
        return valueSet;
    }

    public static ExportImportFormatType newExportImportFormatType(int key) throws IllegalAccessException {
        validateFriendship(key);
        return new ExportImportFormatType();
    }

    public static ExportImportFormatType toExportImportFormatType(String name) throws WTInvalidParameterException {
        return (ExportImportFormatType) toEnumeratedType(name, _valueSet());
    }

    public static ExportImportFormatType getExportImportFormatTypeDefault() {
        return (ExportImportFormatType) defaultEnumeratedType(_valueSet());
    }

    public static ExportImportFormatType[] getExportImportFormatTypeSet() {
        ExportImportFormatType[] set = new ExportImportFormatType[_valueSet().length];
        System.arraycopy(valueSet, 0, set, 0, valueSet.length);
        return set;
    }

    public boolean isPart21Format() {
        return AP214AIM_21.equals(this);
    }

    public EnumeratedType[] getValueSet() {
        return getExportImportFormatTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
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
                throw new ExceptionInInitializerError(t);
            }
            localeSets.put(locale, set);
        }
        return set;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(ExportImportFormatType.class.getMethod("newExportImportFormatType", new Class[] { int.class }),
                CLASS_RESOURCE, locale);
    }
}
