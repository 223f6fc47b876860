package wt.epm.modelitems;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ModelItemSubType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";
    static final String CLASSNAME = ModelItemSubType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.modelitems.ModelItemSubTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ModelItemSubType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ModelItemSubType.class) {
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

    public static ModelItemSubType newModelItemSubType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ModelItemSubType();
    }

    public static ModelItemSubType toModelItemSubType(String stringValue) throws WTInvalidParameterException {
        return (ModelItemSubType) toEnumeratedType(stringValue, _valueSet());
    }

    public static ModelItemSubType getModelItemSubTypeDefault() {
        return (ModelItemSubType) defaultEnumeratedType(_valueSet());
    }

    public static ModelItemSubType[] getModelItemSubTypeSet() {
        ModelItemSubType types[] = new ModelItemSubType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getModelItemSubTypeSet();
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
        return instantiateSet(ModelItemSubType.class.getMethod("newModelItemSubType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
