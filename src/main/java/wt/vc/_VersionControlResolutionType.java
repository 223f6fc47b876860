package wt.vc;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _VersionControlResolutionType extends ResolutionType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new VersionControlResolutionType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.VersionControlResolutionTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.vc._VersionControlResolutionType.class;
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

    public static VersionControlResolutionType newVersionControlResolutionType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new VersionControlResolutionType();
    }

    public static VersionControlResolutionType toVersionControlResolutionType(String stringValue)
        throws WTInvalidParameterException
    {
        return (VersionControlResolutionType)toEnumeratedType(stringValue, _valueSet());
    }

    public static VersionControlResolutionType getVersionControlResolutionTypeDefault()
    {
        return (VersionControlResolutionType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static VersionControlResolutionType[] getVersionControlResolutionTypeSet()
    {
        VersionControlResolutionType types[] = new VersionControlResolutionType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getVersionControlResolutionTypeSet();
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
        return instantiateSet(wt.vc.VersionControlResolutionType.class.getMethod("newVersionControlResolutionType", new Class[] {
            Integer.TYPE
        }), "wt.vc.VersionControlResolutionTypeRB", locale);
    }
}
