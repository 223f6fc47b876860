package wt.epm;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMDocumentType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.epmResource";
    static final String CLASSNAME = EPMDocumentType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.EPMDocumentTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EPMDocumentType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMDocumentType.class) {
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

    public static EPMDocumentType newEPMDocumentType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMDocumentType();
    }

    public static EPMDocumentType toEPMDocumentType(String stringValue) throws WTInvalidParameterException {
        return (EPMDocumentType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMDocumentType getEPMDocumentTypeDefault() {
        return (EPMDocumentType) defaultEnumeratedType(_valueSet());
    }

    public static EPMDocumentType[] getEPMDocumentTypeSet() {
        EPMDocumentType types[] = new EPMDocumentType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMDocumentTypeSet();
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
        return instantiateSet(EPMDocumentType.class.getMethod("newEPMDocumentType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
