package wt.epm.attributes;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMAttributeDataType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.epm.attributes.EPMAttributeDataTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EPMAttributeDataType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMAttributeDataType.class) {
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

    public static EPMAttributeDataType newEPMAttributeDataType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMAttributeDataType();
    }

    public static EPMAttributeDataType toEPMAttributeDataType(String stringValue) throws WTInvalidParameterException {
        return (EPMAttributeDataType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMAttributeDataType[] getEPMAttributeDataTypeSet() {
        EPMAttributeDataType types[] = new EPMAttributeDataType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMAttributeDataTypeSet();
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
        return instantiateSet(EPMAttributeDataType.class.getMethod("newEPMAttributeDataType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
