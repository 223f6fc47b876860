package wt.generic;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class GenericType extends EnumeratedType {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.generic.genericResource";
    static final String CLASSNAME = GenericType.class.getName();
    static final String CLASS_RESOURCE = "wt.generic.GenericTypeRB";
    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

    public static final GenericType STANDARD = toGenericType("STANDARD");

    public static final GenericType DYNAMIC = toGenericType("DYNAMIC");

    public static final GenericType GENERIC = toGenericType("GENERIC");

    public static final GenericType CONFIGURABLE_GENERIC = toGenericType("CONFIGURABLE_GENERIC");

    protected GenericType() {
    }

    static EnumeratedType[] _valueSet() {
        if (valueSet == null) {
            synchronized (GenericType.class) {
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

    public static GenericType newGenericType(int friendship) throws IllegalAccessException {
        validateFriendship(friendship);
        return new GenericType();
    }

    public static GenericType toGenericType(String stringValue) throws WTInvalidParameterException {
        return (GenericType) toEnumeratedType(stringValue, _valueSet());
    }

    public static GenericType getGenericTypeDefault() {
        return (GenericType) defaultEnumeratedType(_valueSet());
    }

    public static GenericType[] getGenericTypeSet() {
        GenericType types[] = new GenericType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet() {
        return getGenericTypeSet();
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
        return instantiateSet(GenericType.class.getMethod("newGenericType", new Class[] { Integer.TYPE }), CLASS_RESOURCE, locale);
    }
}
