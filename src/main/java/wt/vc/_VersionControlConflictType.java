package wt.vc;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _VersionControlConflictType extends ConflictType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new VersionControlConflictType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.vc.VersionControlConflictTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.vc._VersionControlConflictType.class;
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

    public static VersionControlConflictType newVersionControlConflictType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new VersionControlConflictType();
    }

    public static VersionControlConflictType toVersionControlConflictType(String stringValue)
        throws WTInvalidParameterException
    {
        return (VersionControlConflictType)toEnumeratedType(stringValue, _valueSet());
    }

    public static VersionControlConflictType getVersionControlConflictTypeDefault()
    {
        return (VersionControlConflictType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static VersionControlConflictType[] getVersionControlConflictTypeSet()
    {
        VersionControlConflictType types[] = new VersionControlConflictType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getVersionControlConflictTypeSet();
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
        return instantiateSet(wt.vc.VersionControlConflictType.class.getMethod("newVersionControlConflictType", new Class[] {
            Integer.TYPE
        }), "wt.vc.VersionControlConflictTypeRB", locale);
    }
}
