package wt.epm.util;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _EPMConflictType extends ConflictType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new EPMConflictType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.epm.util.EPMConflictTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.epm.util._EPMConflictType.class;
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

    public static EPMConflictType newEPMConflictType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new EPMConflictType();
    }

    public static EPMConflictType toEPMConflictType(String stringValue)
        throws WTInvalidParameterException
    {
        return (EPMConflictType)toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMConflictType getEPMConflictTypeDefault()
    {
        return (EPMConflictType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static EPMConflictType[] getEPMConflictTypeSet()
    {
        EPMConflictType types[] = new EPMConflictType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getEPMConflictTypeSet();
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
        return instantiateSet(wt.epm.util.EPMConflictType.class.getMethod("newEPMConflictType", new Class[] {
            Integer.TYPE
        }), "wt.epm.util.EPMConflictTypeRB", locale);
    }
}
