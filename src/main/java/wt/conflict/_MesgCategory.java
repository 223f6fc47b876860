package wt.conflict;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _MesgCategory extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new MesgCategory()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.conflict.MesgCategoryRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.conflict._MesgCategory.class;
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

    public static MesgCategory newMesgCategory(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new MesgCategory();
    }

    public static MesgCategory toMesgCategory(String stringValue)
        throws WTInvalidParameterException
    {
        return (MesgCategory)toEnumeratedType(stringValue, _valueSet());
    }

    public static MesgCategory getMesgCategoryDefault()
    {
        return (MesgCategory)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static MesgCategory[] getMesgCategorySet()
    {
        MesgCategory types[] = new MesgCategory[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getMesgCategorySet();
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
        return instantiateSet(wt.conflict.MesgCategory.class.getMethod("newMesgCategory", new Class[] {
            Integer.TYPE
        }), "wt.conflict.MesgCategoryRB", locale);
    }
}
