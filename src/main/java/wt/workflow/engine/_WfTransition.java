package wt.workflow.engine;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _WfTransition extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new WfTransition()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.workflow.engine.WfTransitionRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.workflow.engine._WfTransition.class;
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

    public static WfTransition newWfTransition(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new WfTransition();
    }

    public static WfTransition toWfTransition(String stringValue)
        throws WTInvalidParameterException
    {
        return (WfTransition)toEnumeratedType(stringValue, _valueSet());
    }

    public static WfTransition getWfTransitionDefault()
    {
        return (WfTransition)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static WfTransition[] getWfTransitionSet()
    {
        WfTransition types[] = new WfTransition[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getWfTransitionSet();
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
        return instantiateSet(wt.workflow.engine.WfTransition.class.getMethod("newWfTransition", new Class[] {
            Integer.TYPE
        }), "wt.workflow.engine.WfTransitionRB", locale);
    }
}
