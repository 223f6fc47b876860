package wt.epm.modelitems;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ModelItemType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";
    static final String CLASSNAME = ModelItemType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.modelitems.ModelItemTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ModelItemType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ModelItemType.class) {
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

    public static ModelItemType newModelItemType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ModelItemType();
    }

    public static ModelItemType toModelItemType(String stringValue) throws WTInvalidParameterException {
        return (ModelItemType) toEnumeratedType(stringValue, _valueSet());
    }

    public static ModelItemType getModelItemTypeDefault() {
        return (ModelItemType) defaultEnumeratedType(_valueSet());
    }

    public static ModelItemType[] getModelItemTypeSet() {
        ModelItemType types[] = new ModelItemType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getModelItemTypeSet();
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
        return instantiateSet(ModelItemType.class.getMethod("newModelItemType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
