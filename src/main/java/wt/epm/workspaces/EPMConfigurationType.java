package wt.epm.workspaces;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMConfigurationType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
    static final String CLASSNAME = EPMConfigurationType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.workspaces.EPMConfigurationTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];
    public static final EPMConfigurationType AS_CHECKED_IN = toEPMConfigurationType("AS_CHECKED_IN");
    public static final EPMConfigurationType AS_PUBLISHED = toEPMConfigurationType("AS_PUBLISHED");

    protected EPMConfigurationType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMConfigurationType.class) {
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

    public static EPMConfigurationType newEPMConfigurationType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMConfigurationType();
    }

    public static EPMConfigurationType toEPMConfigurationType(String stringValue) throws WTInvalidParameterException {
        return (EPMConfigurationType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMConfigurationType getEPMConfigurationTypeDefault() {
        return (EPMConfigurationType) defaultEnumeratedType(_valueSet());
    }

    public static EPMConfigurationType[] getEPMConfigurationTypeSet() {
        EPMConfigurationType types[] = new EPMConfigurationType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMConfigurationTypeSet();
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
        return instantiateSet(EPMConfigurationType.class.getMethod("newEPMConfigurationType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
