package wt.epm.workspaces;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class EPMPopulateRule extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.workspaces.workspacesResource";
    static final String CLASSNAME = EPMPopulateRule.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.workspaces.EPMPopulateRuleRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];
    public static final EPMPopulateRule REQUIRED = toEPMPopulateRule("REQUIRED");
    public static final EPMPopulateRule ALL = toEPMPopulateRule("ALL");

    protected EPMPopulateRule() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (EPMPopulateRule.class) {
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

    public static EPMPopulateRule newEPMPopulateRule(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new EPMPopulateRule();
    }

    public static EPMPopulateRule toEPMPopulateRule(String stringValue) throws WTInvalidParameterException {
        return (EPMPopulateRule) toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMPopulateRule getEPMPopulateRuleDefault() {
        return (EPMPopulateRule) defaultEnumeratedType(_valueSet());
    }

    public static EPMPopulateRule[] getEPMPopulateRuleSet() {
        EPMPopulateRule types[] = new EPMPopulateRule[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getEPMPopulateRuleSet();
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
        return instantiateSet(EPMPopulateRule.class.getMethod("newEPMPopulateRule", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
