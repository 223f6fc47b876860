/*
 * Enumerated resolution type for sandbox conflicts, whose values are built by instantiateSet from
 * the resource bundle named by CLASS_RESOURCE. initializeLocaleSet finds
 * newSandboxResolutionType(int) by reflection and hands it to instantiateSet as the factory for
 * each value. The static block loads the default valueSet once, and getLocaleSet caches per-locale
 * arrays in localeSets.
 */
package wt.sandbox;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ResolutionType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public class SandboxResolutionType extends ResolutionType
    implements Serializable
{

    protected SandboxResolutionType()
    {
    }

    /**
     * Factory used reflectively by instantiateSet; validateFriendship gates the call and may throw
     * IllegalAccessException.
     */
    public static SandboxResolutionType newSandboxResolutionType(int value)
        throws IllegalAccessException
    {
        validateFriendship(value);
        return new SandboxResolutionType();
    }

    public static SandboxResolutionType toSandboxResolutionType(String stringValue)
        throws WTInvalidParameterException
    {
        return (SandboxResolutionType)toEnumeratedType(stringValue, valueSet);
    }

    public static SandboxResolutionType getSandboxResolutionTypeDefault()
    {
        return (SandboxResolutionType)defaultEnumeratedType(valueSet);
    }

    public static SandboxResolutionType[] getSandboxResolutionTypeSet()
    {
        // Returns a copy so that callers cannot alter the shared valueSet array.
        SandboxResolutionType theArray[] = new SandboxResolutionType[valueSet.length];
        System.arraycopy(valueSet, 0, theArray, 0, valueSet.length);
        return theArray;
    }

    public EnumeratedType[] getValueSet()
    {
        return getSandboxResolutionTypeSet();
    }

    protected EnumeratedType[] valueSet()
    {
        return valueSet;
    }

    /**
     * The table is created lazily on first call. If building a locale's set fails, the call
     * returns null and nothing is cached, so a later call for that locale tries again.
     */
    protected EnumeratedType[] getLocaleSet(Locale theLocale)
    {
        EnumeratedType theSet[] = null;
        if(localeSets == null)
            localeSets = new Hashtable();
        else
            theSet = (EnumeratedType[])(EnumeratedType[])localeSets.get(theLocale);
        if(theSet == null)
        {
            try
            {
                theSet = initializeLocaleSet(theLocale);
            }
            catch(Throwable e)
            {
                theSet = null;
            }
            if(theSet != null)
                localeSets.put(theLocale, theSet);
        }
        return theSet;
    }

    private static EnumeratedType[] initializeLocaleSet(Locale theLocale)
        throws Throwable
    {
        Method method = null;
        Class signature[] = new Class[1];
        signature[0] = Integer.TYPE;
        // The single int parameter must match newSandboxResolutionType(int) exactly, or getMethod
        // throws and class initialization fails.
        method = SandboxResolutionType.class.getMethod("newSandboxResolutionType", signature);
        return instantiateSet(method, CLASS_RESOURCE, theLocale);
    }

    private static final String RESOURCE = "wt.sandbox.sandboxResource";
    private static final String CLASSNAME = SandboxResolutionType.class.getName();
    private static final String CLASS_RESOURCE = "wt.sandbox.SandboxResolutionTypeRB";
    private static final EnumeratedType valueSet[];
    private static Hashtable localeSets;
    public static final SandboxResolutionType ALLOW_SANDBOX_BASELINE_MEMBER_DELETE;

    static 
    {
        try
        {
            valueSet = initializeLocaleSet(null);
        }
        catch(Throwable e)
        {
            throw new ExceptionInInitializerError(e);
        }
        // Must run after valueSet is assigned, because the lookup by name searches valueSet.
        ALLOW_SANDBOX_BASELINE_MEMBER_DELETE = toSandboxResolutionType("ALLOW_SANDBOX_BASELINE_MEMBER_DELETE");
    }
}
