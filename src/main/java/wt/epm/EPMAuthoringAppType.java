package wt.epm;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMAuthoringAppType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.epmResource";
    static final String CLASSNAME = EPMAuthoringAppType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.EPMAuthoringAppTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    public static final EPMAuthoringAppType WINDCHILL = toEPMAuthoringAppType("WINDCHILL");

    protected EPMAuthoringAppType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMAuthoringAppType.class) {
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

    public static EPMAuthoringAppType newEPMAuthoringAppType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMAuthoringAppType();
    }

    public static EPMAuthoringAppType toEPMAuthoringAppType(String stringValue) throws WTInvalidParameterException {
        return (EPMAuthoringAppType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMAuthoringAppType getEPMAuthoringAppTypeDefault() {
        return (EPMAuthoringAppType) defaultEnumeratedType(_valueSet());
    }

    public static EPMAuthoringAppType[] getEPMAuthoringAppTypeSet() {
        EPMAuthoringAppType types[] = new EPMAuthoringAppType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMAuthoringAppTypeSet();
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
        return instantiateSet(EPMAuthoringAppType.class.getMethod("newEPMAuthoringAppType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
