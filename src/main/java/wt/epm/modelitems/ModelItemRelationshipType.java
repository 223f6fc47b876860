package wt.epm.modelitems;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ModelItemRelationshipType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";
    static final String CLASSNAME = ModelItemRelationshipType.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.modelitems.ModelItemRelationshipTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ModelItemRelationshipType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ModelItemRelationshipType.class) {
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

    public static ModelItemRelationshipType newModelItemRelationshipType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ModelItemRelationshipType();
    }

    public static ModelItemRelationshipType toModelItemRelationshipType(String stringValue) throws WTInvalidParameterException {
        return (ModelItemRelationshipType) toEnumeratedType(stringValue, _valueSet());
    }

    public static ModelItemRelationshipType getModelItemRelationshipTypeDefault() {
        return (ModelItemRelationshipType) defaultEnumeratedType(_valueSet());
    }

    public static ModelItemRelationshipType[] getModelItemRelationshipTypeSet() {
        ModelItemRelationshipType types[] = new ModelItemRelationshipType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getModelItemRelationshipTypeSet();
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
        return instantiateSet(ModelItemRelationshipType.class.getMethod("newModelItemRelationshipType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
