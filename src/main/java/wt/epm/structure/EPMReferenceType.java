package wt.epm.structure;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMReferenceType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.structure.structureResource";
    static final String CLASSNAME = EPMReferenceType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.structure.EPMReferenceTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EPMReferenceType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMReferenceType.class) {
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

    public static EPMReferenceType newEPMReferenceType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMReferenceType();
    }

    public static EPMReferenceType toEPMReferenceType(String stringValue) throws WTInvalidParameterException {
        return (EPMReferenceType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMReferenceType getEPMReferenceTypeDefault() {
        return (EPMReferenceType) defaultEnumeratedType(_valueSet());
    }

    public static EPMReferenceType[] getEPMReferenceTypeSet() {
        EPMReferenceType types[] = new EPMReferenceType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMReferenceTypeSet();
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
        return instantiateSet(EPMReferenceType.class.getMethod("newEPMReferenceType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
