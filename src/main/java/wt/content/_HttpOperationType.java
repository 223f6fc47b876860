package wt.content;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _HttpOperationType extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new HttpOperationType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.content.HttpOperationTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.content._HttpOperationType.class;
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

    public static HttpOperationType newHttpOperationType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new HttpOperationType();
    }

    public static HttpOperationType toHttpOperationType(String stringValue)
        throws WTInvalidParameterException
    {
        return (HttpOperationType)toEnumeratedType(stringValue, _valueSet());
    }

    public static HttpOperationType getHttpOperationTypeDefault()
    {
        return (HttpOperationType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static HttpOperationType[] getHttpOperationTypeSet()
    {
        HttpOperationType types[] = new HttpOperationType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getHttpOperationTypeSet();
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
        return instantiateSet(wt.content.HttpOperationType.class.getMethod("newHttpOperationType", new Class[] {
            Integer.TYPE
        }), "wt.content.HttpOperationTypeRB", locale);
    }
}
