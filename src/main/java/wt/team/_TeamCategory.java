package wt.team;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _TeamCategory extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new TeamCategory()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.team.TeamCategoryRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.team._TeamCategory.class;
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

    public static TeamCategory newTeamCategory(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new TeamCategory();
    }

    public static TeamCategory toTeamCategory(String stringValue)
        throws WTInvalidParameterException
    {
        return (TeamCategory)toEnumeratedType(stringValue, _valueSet());
    }

    public static TeamCategory getTeamCategoryDefault()
    {
        return (TeamCategory)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static TeamCategory[] getTeamCategorySet()
    {
        TeamCategory types[] = new TeamCategory[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getTeamCategorySet();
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
        return instantiateSet(wt.team.TeamCategory.class.getMethod("newTeamCategory", new Class[] {
            Integer.TYPE
        }), "wt.team.TeamCategoryRB", locale);
    }
}
