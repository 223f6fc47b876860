package wt.epm.conflict;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.conflict.MessageType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMErrorType extends ConflictType implements MessageType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.util.EPMResource";
    static final String CLASSNAME = EPMErrorType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.conflict.EPMErrorTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    public static final EPMErrorType DEFAULT_ERROR_TYPE = toEPMErrorType("DEFAULT_ERROR_TYPE");

    public static final EPMErrorType ATTR_NOT_IN_SOFTTYPE = toEPMErrorType("ATTR_NOT_IN_SOFTTYPE");

    public static final EPMErrorType DUPLICATE_CADNAME_ERROR_ON_CS = toEPMErrorType("DUPLICATE_CADNAME_ERROR_ON_CS");

    public static final EPMErrorType DUPLICATE_CADNAME_ERROR_ON_WS = toEPMErrorType("DUPLICATE_CADNAME_ERROR_ON_WS");

    public static final EPMErrorType INCOMPATIBLE_FT_IN_WORKASPACE = toEPMErrorType("INCOMPATIBLE_FT_IN_WORKASPACE");

    public static final EPMErrorType INVALID_ATTR_VALUE = toEPMErrorType("INVALID_ATTR_VALUE");

    public static final EPMErrorType REPLACE_DATA_MISMATCH = toEPMErrorType("REPLACE_DATA_MISMATCH");

    public static final EPMErrorType UNDOCHECKOUT_FAMILY_TABLE = toEPMErrorType("UNDOCHECKOUT_FAMILY_TABLE");

    protected EPMErrorType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMErrorType.class) {
                try {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable throwable) {
                    throw new ExceptionInInitializerError(throwable);
                }
            }
        }
        return valueSet;
    }

    public static EPMErrorType newEPMErrorType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMErrorType();
    }

    public static EPMErrorType toEPMErrorType(String stringValue) throws WTInvalidParameterException {
        return (EPMErrorType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMErrorType getEPMErrorTypeDefault() {
        return (EPMErrorType) defaultEnumeratedType(_valueSet());
    }

    public static EPMErrorType[] getEPMErrorTypeSet() {
        EPMErrorType types[] = new EPMErrorType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMErrorTypeSet();
    }

    protected EnumeratedType[] valueSet() {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale) {
        EnumeratedType types[] = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            types = (EnumeratedType[]) localeSets.get(locale);
        if (types == null) {
            try {
                types = initializeLocaleSet(locale);
            }
            catch (Throwable throwable) {
                throw new ExceptionInInitializerError(throwable);
            }
            localeSets.put(locale, types);
        }
        return types;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale) throws Throwable {
        return instantiateSet(EPMErrorType.class.getMethod("newEPMErrorType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
