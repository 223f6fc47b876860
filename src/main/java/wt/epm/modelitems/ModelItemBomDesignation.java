package wt.epm.modelitems;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ModelItemBomDesignation extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";
    static final String CLASSNAME = ModelItemBomDesignation.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.modelitems.ModelItemBomDesignationRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ModelItemBomDesignation() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ModelItemBomDesignation.class) {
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

    public static ModelItemBomDesignation newModelItemBomDesignation(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ModelItemBomDesignation();
    }

    public static ModelItemBomDesignation toModelItemBomDesignation(String stringValue) throws WTInvalidParameterException {
        return (ModelItemBomDesignation) toEnumeratedType(stringValue, _valueSet());
    }

    public static ModelItemBomDesignation getModelItemBomDesignationDefault() {
        return (ModelItemBomDesignation) defaultEnumeratedType(_valueSet());
    }

    public static ModelItemBomDesignation[] getModelItemBomDesignationSet() {
        ModelItemBomDesignation types[] = new ModelItemBomDesignation[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getModelItemBomDesignationSet();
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
        return instantiateSet(ModelItemBomDesignation.class.getMethod("newModelItemBomDesignation", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
