package wt.epm.modelitems;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class ModelItemStatus extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.epm.modelitems.modelitemsResource";
    static final String CLASSNAME = ModelItemStatus.class.getName();
    static final String CLASS_RESOURCE = "wt.epm.modelitems.ModelItemStatusRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    protected ModelItemStatus() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (ModelItemStatus.class) {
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

    public static ModelItemStatus newModelItemStatus(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new ModelItemStatus();
    }

    public static ModelItemStatus toModelItemStatus(String stringValue) throws WTInvalidParameterException {
        return (ModelItemStatus) toEnumeratedType(stringValue, _valueSet());
    }

    public static ModelItemStatus getModelItemStatusDefault() {
        return (ModelItemStatus) defaultEnumeratedType(_valueSet());
    }

    public static ModelItemStatus[] getModelItemStatusSet() {
        ModelItemStatus types[] = new ModelItemStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getModelItemStatusSet();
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
        return instantiateSet(ModelItemStatus.class.getMethod("newModelItemStatus", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
