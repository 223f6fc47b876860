package wt.conflict;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ResolutionType extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new ResolutionType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.conflict.ResolutionTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.conflict._ResolutionType.class;
            synchronized (lock)
            {
                try
                {
                    if (valueSet == null)
                        valueSet = initializeLocaleSet(null);
                }
                catch (Throwable throwable)
                {
                    throw new ExceptionInInitializerError(throwable);
                }
            }
        }
        return valueSet;
    }

    public static ResolutionType newResolutionType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new ResolutionType();
    }

    public static ResolutionType toResolutionType(String stringValue)
        throws WTInvalidParameterException
    {
        return (ResolutionType)toEnumeratedType(stringValue, _valueSet());
    }

    public static ResolutionType getResolutionTypeDefault()
    {
        return (ResolutionType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static ResolutionType[] getResolutionTypeSet()
    {
        ResolutionType types[] = new ResolutionType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getResolutionTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    protected EnumeratedType[] getLocaleSet(Locale locale)
    {
        EnumeratedType types[] = null;
        if (localeSets == null)
            localeSets = new Hashtable();
        else
            types = (EnumeratedType[])(EnumeratedType[])localeSets.get(locale);
        if (types == null)
        {
            try
            {
                types = initializeLocaleSet(locale);
            }
            catch (Throwable throwable)
            {
                throw new ExceptionInInitializerError(throwable);
            }
            localeSets.put(locale, types);
        }
        return types;
    }

    static EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable
    {
        return instantiateSet(wt.conflict.ResolutionType.class.getMethod("newResolutionType", new Class[] {
            Integer.TYPE
        }), "wt.conflict.ResolutionTypeRB", locale);
    }
}
