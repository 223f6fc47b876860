package wt.fc.adminlock;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _AdministrativeLockType extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.fc.adminlock.adminlockResource";
    static final String CLASSNAME = (new AdministrativeLockType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.fc.adminlock.AdministrativeLockTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.fc.adminlock._AdministrativeLockType.class;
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

    public static AdministrativeLockType newAdministrativeLockType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new AdministrativeLockType();
    }

    public static AdministrativeLockType toAdministrativeLockType(String stringValue)
        throws WTInvalidParameterException
    {
        return (AdministrativeLockType)toEnumeratedType(stringValue, _valueSet());
    }

    public static AdministrativeLockType getAdministrativeLockTypeDefault()
    {
        return (AdministrativeLockType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static AdministrativeLockType[] getAdministrativeLockTypeSet()
    {
        AdministrativeLockType types[] = new AdministrativeLockType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getAdministrativeLockTypeSet();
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
        return instantiateSet(wt.fc.adminlock.AdministrativeLockType.class.getMethod("newAdministrativeLockType", new Class[] {
            Integer.TYPE
        }), "wt.fc.adminlock.AdministrativeLockTypeRB", locale);
    }
}
