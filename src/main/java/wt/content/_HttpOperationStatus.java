package wt.content;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _HttpOperationStatus extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new HttpOperationStatus()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.content.HttpOperationStatusRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.content._HttpOperationStatus.class;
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

    public static HttpOperationStatus newHttpOperationStatus(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new HttpOperationStatus();
    }

    public static HttpOperationStatus toHttpOperationStatus(String stringValue)
        throws WTInvalidParameterException
    {
        return (HttpOperationStatus)toEnumeratedType(stringValue, _valueSet());
    }

    public static HttpOperationStatus getHttpOperationStatusDefault()
    {
        return (HttpOperationStatus)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static HttpOperationStatus[] getHttpOperationStatusSet()
    {
        HttpOperationStatus types[] = new HttpOperationStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getHttpOperationStatusSet();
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
        return instantiateSet(wt.content.HttpOperationStatus.class.getMethod("newHttpOperationStatus", new Class[] {
            Integer.TYPE
        }), "wt.content.HttpOperationStatusRB", locale);
    }
}
