package wt.epm.alternaterep;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMRuleActionType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.alternaterep.alternaterepResource";
    static final String CLASSNAME = EPMRuleActionType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.alternaterep.EPMRuleActionTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected EPMRuleActionType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMRuleActionType.class) {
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

    public static EPMRuleActionType newEPMRuleActionType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMRuleActionType();
    }

    public static EPMRuleActionType toEPMRuleActionType(String stringValue) throws WTInvalidParameterException {
        return (EPMRuleActionType) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMRuleActionType getEPMRuleActionTypeDefault() {
        return (EPMRuleActionType) defaultEnumeratedType(_valueSet());
    }

    public static EPMRuleActionType[] getEPMRuleActionTypeSet() {
        EPMRuleActionType types[] = new EPMRuleActionType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMRuleActionTypeSet();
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
        return instantiateSet(EPMRuleActionType.class.getMethod("newEPMRuleActionType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
