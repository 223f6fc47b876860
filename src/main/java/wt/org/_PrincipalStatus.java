package wt.org;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _PrincipalStatus extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.org.orgResource";
    static final String CLASSNAME = (new PrincipalStatus()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.org.PrincipalStatusRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.org._PrincipalStatus.class;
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

    public static PrincipalStatus newPrincipalStatus(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new PrincipalStatus();
    }

    public static PrincipalStatus toPrincipalStatus(String stringValue)
        throws WTInvalidParameterException
    {
        return (PrincipalStatus)toEnumeratedType(stringValue, _valueSet());
    }

    public static PrincipalStatus getPrincipalStatusDefault()
    {
        return (PrincipalStatus)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static PrincipalStatus[] getPrincipalStatusSet()
    {
        PrincipalStatus types[] = new PrincipalStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getPrincipalStatusSet();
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
        return instantiateSet(wt.org.PrincipalStatus.class.getMethod("newPrincipalStatus", new Class[] {
            Integer.TYPE
        }), "wt.org.PrincipalStatusRB", locale);
    }
}
