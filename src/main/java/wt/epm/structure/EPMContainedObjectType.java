package wt.epm.structure;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMContainedObjectType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.structure.structureResource";
    static final String CLASSNAME = EPMContainedObjectType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.structure.EPMContainedObjectTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EPMContainedObjectType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMContainedObjectType.class) {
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

    public static EPMContainedObjectType newEPMContainedObjectType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMContainedObjectType();
    }

    public static EPMContainedObjectType toEPMContainedObjectType(String stringValue) throws WTInvalidParameterException {
        return (EPMContainedObjectType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMContainedObjectType getEPMContainedObjectTypeDefault() {
        return (EPMContainedObjectType) defaultEnumeratedType(_valueSet());
    }

    public static EPMContainedObjectType[] getEPMContainedObjectTypeSet() {
        EPMContainedObjectType types[] = new EPMContainedObjectType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMContainedObjectTypeSet();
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
        return instantiateSet(EPMContainedObjectType.class.getMethod("newEPMContainedObjectType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
