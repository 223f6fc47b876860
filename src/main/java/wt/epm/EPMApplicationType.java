package wt.epm;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMApplicationType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.epmResource";
    static final String CLASSNAME = EPMApplicationType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.EPMApplicationTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EPMApplicationType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMApplicationType.class) {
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

    public static EPMApplicationType newEPMApplicationType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMApplicationType();
    }

    public static EPMApplicationType toEPMApplicationType(String stringValue) throws WTInvalidParameterException {
        return (EPMApplicationType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMApplicationType getEPMApplicationTypeDefault() {
        return (EPMApplicationType) defaultEnumeratedType(_valueSet());
    }

    public static EPMApplicationType[] getEPMApplicationTypeSet() {
        EPMApplicationType types[] = new EPMApplicationType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMApplicationTypeSet();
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
        return instantiateSet(EPMApplicationType.class.getMethod("newEPMApplicationType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
