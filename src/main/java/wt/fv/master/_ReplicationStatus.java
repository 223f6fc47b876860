package wt.fv.master;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ReplicationStatus extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new ReplicationStatus()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.fv.master.ReplicationStatusRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.fv.master._ReplicationStatus.class;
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

    public static ReplicationStatus newReplicationStatus(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new ReplicationStatus();
    }

    public static ReplicationStatus toReplicationStatus(String stringValue)
        throws WTInvalidParameterException
    {
        return (ReplicationStatus)toEnumeratedType(stringValue, _valueSet());
    }

    public static ReplicationStatus getReplicationStatusDefault()
    {
        return (ReplicationStatus)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static ReplicationStatus[] getReplicationStatusSet()
    {
        ReplicationStatus types[] = new ReplicationStatus[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getReplicationStatusSet();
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
        return instantiateSet(wt.fv.master.ReplicationStatus.class.getMethod("newReplicationStatus", new Class[] {
            Integer.TYPE
        }), "wt.fv.master.ReplicationStatusRB", locale);
    }
}
