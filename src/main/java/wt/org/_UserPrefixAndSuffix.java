package wt.org;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _UserPrefixAndSuffix extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.org.orgResource";
    static final String CLASSNAME = (new UserPrefixAndSuffix()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.org.UserPrefixAndSuffixRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.org._UserPrefixAndSuffix.class;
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

    public static UserPrefixAndSuffix newUserPrefixAndSuffix(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new UserPrefixAndSuffix();
    }

    public static UserPrefixAndSuffix toUserPrefixAndSuffix(String stringValue)
        throws WTInvalidParameterException
    {
        return (UserPrefixAndSuffix)toEnumeratedType(stringValue, _valueSet());
    }

    public static UserPrefixAndSuffix getUserPrefixAndSuffixDefault()
    {
        return (UserPrefixAndSuffix)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static UserPrefixAndSuffix[] getUserPrefixAndSuffixSet()
    {
        UserPrefixAndSuffix types[] = new UserPrefixAndSuffix[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getUserPrefixAndSuffixSet();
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
        return instantiateSet(wt.org.UserPrefixAndSuffix.class.getMethod("newUserPrefixAndSuffix", new Class[] {
            Integer.TYPE
        }), "wt.org.UserPrefixAndSuffixRB", locale);
    }
}
