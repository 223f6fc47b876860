package wt.epm.clients.relateditems;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class DependencyOption extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.epm.clients.relateditems.DependencyOptionRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected DependencyOption() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (DependencyOption.class) {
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

    public static DependencyOption newDependencyOption(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new DependencyOption();
    }

    public static DependencyOption toDependencyOption(String stringValue) throws WTInvalidParameterException {
        return (DependencyOption) toEnumeratedType(stringValue, _valueSet());
    }

    public static DependencyOption[] getDependencyOptionSet() {
        DependencyOption types[] = new DependencyOption[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getDependencyOptionSet();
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
        return instantiateSet(DependencyOption.class.getMethod("newDependencyOption", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
