package wt.epm.alternaterep;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMDefinitionRuleType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.alternaterep.alternaterepResource";
    static final String CLASSNAME = EPMDefinitionRuleType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.alternaterep.EPMDefinitionRuleTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EPMDefinitionRuleType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMDefinitionRuleType.class) {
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

    public static EPMDefinitionRuleType newEPMDefinitionRuleType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMDefinitionRuleType();
    }

    public static EPMDefinitionRuleType toEPMDefinitionRuleType(String stringValue) throws WTInvalidParameterException {
        return (EPMDefinitionRuleType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMDefinitionRuleType getEPMDefinitionRuleTypeDefault() {
        return (EPMDefinitionRuleType) defaultEnumeratedType(_valueSet());
    }

    public static EPMDefinitionRuleType[] getEPMDefinitionRuleTypeSet() {
        EPMDefinitionRuleType types[] = new EPMDefinitionRuleType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMDefinitionRuleTypeSet();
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
        return instantiateSet(EPMDefinitionRuleType.class.getMethod("newEPMDefinitionRuleType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
