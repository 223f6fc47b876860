package wt.epm;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMDocSubType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.epmResource";
    static final String CLASSNAME = EPMDocSubType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.EPMDocSubTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EPMDocSubType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMDocSubType.class) {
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

    public static EPMDocSubType newEPMDocSubType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMDocSubType();
    }

    public static EPMDocSubType toEPMDocSubType(String stringValue) throws WTInvalidParameterException {
        return (EPMDocSubType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMDocSubType getEPMDocSubTypeDefault() {
        return (EPMDocSubType) defaultEnumeratedType(_valueSet());
    }

    public static EPMDocSubType[] getEPMDocSubTypeSet() {
        EPMDocSubType types[] = new EPMDocSubType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMDocSubTypeSet();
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
        return instantiateSet(EPMDocSubType.class.getMethod("newEPMDocSubType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
