package wt.content;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _ContentRoleType extends EnumeratedType
{
    static final long serialVersionUID = 1;

    static final String CLASSNAME = (new ContentRoleType()).getClass().getName();
    static final String CLASS_RESOURCE = "wt.content.ContentRoleTypeRB";
    static Hashtable localeSets;

    private static volatile EnumeratedType valueSet[];

    static EnumeratedType[] _valueSet() {
        if (valueSet == null)
        {
            Class lock = wt.content._ContentRoleType.class;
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

    public static ContentRoleType newContentRoleType(int friendship)
        throws IllegalAccessException
    {
        validateFriendship(friendship);
        return new ContentRoleType();
    }

    public static ContentRoleType toContentRoleType(String stringValue)
        throws WTInvalidParameterException
    {
        return (ContentRoleType)toEnumeratedType(stringValue, _valueSet());
    }

    public static ContentRoleType getContentRoleTypeDefault()
    {
        return (ContentRoleType)wt.fc.EnumeratedType.defaultEnumeratedType(_valueSet());
    }

    public static ContentRoleType[] getContentRoleTypeSet()
    {
        ContentRoleType types[] = new ContentRoleType[_valueSet().length];
        System.arraycopy(valueSet, 0, types, 0, valueSet.length);
        return types;
    }

    public EnumeratedType[] getValueSet()
    {
        return getContentRoleTypeSet();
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
        return instantiateSet(wt.content.ContentRoleType.class.getMethod("newContentRoleType", new Class[] {
            Integer.TYPE
        }), "wt.content.ContentRoleTypeRB", locale);
    }
}
