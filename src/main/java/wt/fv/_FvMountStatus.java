package wt.fv;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _FvMountStatus extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new FvMountStatus()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.fv.FvMountStatusRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.fv._FvMountStatus.class;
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

    public static FvMountStatus newFvMountStatus(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new FvMountStatus();
    }

    public static FvMountStatus toFvMountStatus(String stringValue)
        throws WTInvalidParameterException
    {
        return (FvMountStatus)toEnumeratedType(stringValue, _valueSet());
    }

    public static FvMountStatus getFvMountStatusDefault()
    {
        return (FvMountStatus)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static FvMountStatus[] getFvMountStatusSet()
    {
        FvMountStatus types[] = new FvMountStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getFvMountStatusSet();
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
        return instantiateSet(wt.fv.FvMountStatus.class.getMethod("newFvMountStatus", new Class[] {
            Integer.TYPE
        }), "wt.fv.FvMountStatusRB", locale);
    }
}
