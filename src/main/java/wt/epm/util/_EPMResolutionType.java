package wt.epm.util;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _EPMResolutionType extends ResolutionType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new EPMResolutionType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.epm.util.EPMResolutionTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.epm.util._EPMResolutionType.class;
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

    public static EPMResolutionType newEPMResolutionType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new EPMResolutionType();
    }

    public static EPMResolutionType toEPMResolutionType(String stringValue)
        throws WTInvalidParameterException
    {
        return (EPMResolutionType)toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMResolutionType getEPMResolutionTypeDefault()
    {
        return (EPMResolutionType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static EPMResolutionType[] getEPMResolutionTypeSet()
    {
        EPMResolutionType types[] = new EPMResolutionType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getEPMResolutionTypeSet();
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
        return instantiateSet(wt.epm.util.EPMResolutionType.class.getMethod("newEPMResolutionType", new Class[] {
            Integer.TYPE
        }), "wt.epm.util.EPMResolutionTypeRB", locale);
    }
}
