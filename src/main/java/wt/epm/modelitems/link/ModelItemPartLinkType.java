package wt.epm.modelitems.link;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ModelItemPartLinkType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.modelitems.link.linkResource";
    static final String CLASSNAME = ModelItemPartLinkType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.modelitems.link.ModelItemPartLinkTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ModelItemPartLinkType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ModelItemPartLinkType.class) {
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

    public static ModelItemPartLinkType newModelItemPartLinkType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ModelItemPartLinkType();
    }

    public static ModelItemPartLinkType toModelItemPartLinkType(String stringValue) throws WTInvalidParameterException {
        return (ModelItemPartLinkType) toEnumeratedType(stringValue, _valueSet());
    }

    public static ModelItemPartLinkType getModelItemPartLinkTypeDefault() {
        return (ModelItemPartLinkType) defaultEnumeratedType(_valueSet());
    }

    public static ModelItemPartLinkType[] getModelItemPartLinkTypeSet() {
        ModelItemPartLinkType types[] = new ModelItemPartLinkType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getModelItemPartLinkTypeSet();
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
        return instantiateSet(ModelItemPartLinkType.class.getMethod("newModelItemPartLinkType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
