package wt.epm.clients.relateditems;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class RelatedItemsOption extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String CLASS_RESOURCE = "wt.epm.clients.relateditems.RelatedItemsOptionRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected RelatedItemsOption() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (RelatedItemsOption.class) {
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

    public static RelatedItemsOption newRelatedItemsOption(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new RelatedItemsOption();
    }

    public static RelatedItemsOption toRelatedItemsOption(String stringValue) throws WTInvalidParameterException {
        return (RelatedItemsOption) toEnumeratedType(stringValue, _valueSet());
    }

    public static RelatedItemsOption[] getRelatedItemsOptionSet() {
        RelatedItemsOption types[] = new RelatedItemsOption[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getRelatedItemsOptionSet();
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
        return instantiateSet(RelatedItemsOption.class.getMethod("newRelatedItemsOption", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
