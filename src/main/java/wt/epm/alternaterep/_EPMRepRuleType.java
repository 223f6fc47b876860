/*
 * Supplies the value set of the EPMRepRuleType enumerated type, built from the EPMRepRuleTypeRB
 * resource through the reflected newEPMRepRuleType factory. The default-locale set is built once
 * on first use and cached, while sets for other locales are cached per locale. String lookup, the
 * default value and copies of the set are all served from the default-locale set.
 */
package wt.epm.alternaterep;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.navigation.NavigationTag;
import wt.util.WTInvalidParameterException;

public abstract class _EPMRepRuleType extends EnumeratedType
    implements NavigationTag
{
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.epm.alternaterep.alternaterepResource";
    /**
     * Determined by constructing an instance when the class is initialized.
     */
    static final String CLASSNAME = (new EPMRepRuleType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.epm.alternaterep.EPMRepRuleTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    /**
     * Double-checked locking: the volatile field makes the array safe to publish, and the second
     * null check inside the lock stops a second build; any build failure is rethrown as
     * ExceptionInInitializerError.
     */
    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.epm.alternaterep._EPMRepRuleType.class;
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

    public static EPMRepRuleType newEPMRepRuleType(int friendship)
        throws IllegalAccessException
    {
        // Throws IllegalAccessException unless the friendship value passes validateFriendship.
        validateFriendship(friendship);
        return new EPMRepRuleType();
    }

    public static EPMRepRuleType toEPMRepRuleType(String stringValue)
        throws WTInvalidParameterException
    {
        return (EPMRepRuleType)toEnumeratedType(stringValue, _valueSet());
    }

    public static EPMRepRuleType getEPMRepRuleTypeDefault()
    {
        return (EPMRepRuleType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static EPMRepRuleType[] getEPMRepRuleTypeSet()
    {
        EPMRepRuleType types[] = new EPMRepRuleType[_valueSet().length];
        // _valueSet() is called first so the field is initialized before arraycopy reads it;
        // callers get a copy and cannot alter the cached array.
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getEPMRepRuleTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return _valueSet();
    }

    /**
     * The first call only creates the map; later calls look up the locale and build and cache a
     * set when none is stored yet.
     */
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

    /**
     * Passes the reflected int factory to instantiateSet; a null locale builds the default set
     * used by _valueSet.
     */
    static EnumeratedType[] initializeLocaleSet(Locale locale)
        throws Throwable
    {
        return instantiateSet(wt.epm.alternaterep.EPMRepRuleType.class.getMethod("newEPMRepRuleType", new Class[] {
            Integer.TYPE
        }), "wt.epm.alternaterep.EPMRepRuleTypeRB", locale);
    }
}
