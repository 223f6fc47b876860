package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfState extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new WfState()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfStateRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.workflow.engine._WfState.class;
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

    public static WfState newWfState(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new WfState();
    }

    public static WfState toWfState(String stringValue)
        throws WTInvalidParameterException
    {
        return (WfState)toEnumeratedType(stringValue, _valueSet());
    }

    public static WfState getWfStateDefault()
    {
        return (WfState)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static WfState[] getWfStateSet()
    {
        WfState types[] = new WfState[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getWfStateSet();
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
        return instantiateSet(wt.workflow.engine.WfState.class.getMethod("newWfState", new Class[] {
            Integer.TYPE
        }), "wt.workflow.engine.WfStateRB", locale);
    }
}
