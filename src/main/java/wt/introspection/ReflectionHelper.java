package wt.introspection;

import java.lang.reflect.Method;
import java.util.Hashtable;

import wt.util.WTException;

/**
* ReflectionHelper provides a set of helpful static methods which
* perform operations on Java classes.
**/
public class ReflectionHelper
{
    private final static String RESOURCE = "wt.introspection.introspectionResource";
    //
    // For internal use only.  This object serves as a cache to speed
    // the lookup of attribute-to-method mappings.
    //
    private static Hashtable cache = new Hashtable();


    /**
    * Retrieves the get method for accessing the property from the class.
    * If the class, method, or property cannot be located, the method
    * throws the NoSuchMethodException.  This is functionally equivalent
    * to calling PropertyDescriptor.getReadMethod, but using this method
    * caches the lookup results, including failed lookups.
    **/
    public static Method getReadMethod(Class cls, String property)
                    throws NoSuchMethodException
    {
        Hashtable hash = (Hashtable) cache.get(cls);

        //
        // Create the cache for attribute methods if it does not already exist.
        //
        if (hash == null)
        {
            hash = new Hashtable();
            cache.put(cls, hash);
        }

        Object obj;

        //
        // Attempt to locate a previously cached entry.
        //
        if ((obj = hash.get(property)) != null)
        {
            if (obj instanceof NoSuchMethodException)
            {
                //
                // A cached no such method exception means that neither
                // the "get" nor "is" methods exist in the past, so quit
                // immediately.
                //
                NoSuchMethodException noSuchMethodException =
                    (NoSuchMethodException) obj;

                // The same cached exception instance is rethrown each time; refilling the stack
                // trace makes it point at the current caller.
                noSuchMethodException.fillInStackTrace();
                throw noSuchMethodException;
            }
            else if (obj instanceof Method)
            {
                return (Method) obj;
            }
        }

        Method readMethod;

        try
        {
            //
            // Attempt to get the "getXXXXX" method.  Immediately return
            // if found.
            //
            String getMethodString = convertAttributeNameToMethodName(
                                         property, false);

            // Only public methods with no parameters are found, inherited ones included.
            readMethod = cls.getMethod(getMethodString, (Class[])null);

            hash.put(property, readMethod);
            return readMethod;
        }
        catch (NoSuchMethodException nsme)
        {
            try
            {
                //
                // Attempt to get the "isXXXXX" method.  Immediately return
                // if found.
                //
                String isMethodString = convertAttributeNameToMethodName(
                                            property, true);

                readMethod = cls.getMethod(isMethodString, (Class[])null);

                hash.put(property, readMethod);
                return readMethod;
            }
            catch (NoSuchMethodException nsme2)
            {
                // Cache the first exception and throw it.
                hash.put(property, nsme);
                throw nsme;
            }
        }
    }


    /**
    * This method converts a property name into a method name using the
    * simple JavaBeans rules.  For example, a property "size" would
    * be converted to "getSize" and/or "isSize", while a property
    * "dueDate" would be converted to "getDueDate" and/or "isDueDate".
    * Note that by calling with isMethodName argument set to false,
    * the rule for generating the "get" method is used, and when
    * calling with the argument set to true, the "is" method name is
    * generated.
    *
    * @param propertyName The name of the property to lookup.
    * @param isMethodName If true, then build an "is" method name, otherwise build a "get" method name.
    * @return The name of the read method.
    **/
    private static String convertAttributeNameToMethodName(String propertyName,
                                                           boolean isMethodName)
    {
        // propertyName must be non-empty or substring throws. Only the first character is
        // uppercased, so "dueDate" becomes "getDueDate".
        if (isMethodName)
        {
            return "is" + propertyName.substring(0, 1).toUpperCase() +
                   propertyName.substring(1);
        }
        else
        {
            return "get" + propertyName.substring(0, 1).toUpperCase() +
                   propertyName.substring(1);
        }
    }


    /**
     * Dynamically calls the named static method of the named class.
     */
    public static Object dynamicInvoke(String aClass,
                                       String methodName,
                                       Class[] classes,
                                       Object[] args)
                    throws WTException
    {
        try
        {
            return dynamicInvoke(null, Class.forName(aClass), methodName, classes, args);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new WTException(cnfe);
        }
    }


    /**
     * Dynamically calls the named method of the object provided.
     */
    public static Object dynamicInvoke(final Object theObject,
                                       final String methodName,
                                       final Class[] classes,
                                       final Object[] args)
                    throws WTException
    {

        // With assertions off, a null object fails on getClass with a NullPointerException
        // instead.
        assert (theObject != null);
        return dynamicInvoke(theObject, theObject.getClass(), methodName, classes, args);
    }

    /**
     * @param theObject
     * @param theClass Use Class.forName() or else just theObject.getClass()
     */
    public static Object dynamicInvoke(final Object theObject,
                                       final Class theClass,
                                       final String methodName,
                                       final Class[] classes,
                                       final Object[] args)
                    throws WTException
    {
        // Every failure, including exceptions thrown by the invoked method itself (wrapped in
        // InvocationTargetException), is turned into a WTException. A null theObject works only
        // for static methods.
        try
        {
            Method aMethod = theClass.getMethod(methodName, classes);
            return aMethod.invoke(theObject, args);
        }
        catch (Exception e)
        {
            throw new WTException(e, RESOURCE, introspectionResource.UNABLE_TO_INVOKE,
                                  new Object[]
                                  {theClass.getName() + "." + methodName});
        }
    }


    /**
     * Provides a public version of Class.newInstance.
     *
     * @param theClassName Pass in the fully qualified class name.
     */
    public static Object newInstance(final String theClassName)
                    throws WTException
    {
        assert theClassName != null && !theClassName.equals("");
        Object newObj = null;
        try
        {
            newObj = Class.forName(theClassName).newInstance();
        }
        catch (Exception e)
        {
            throw new WTException(e, RESOURCE, introspectionResource.UNABLE_TO_INSTANTIATE,
                                  new Object[] {theClassName});
        }
        return newObj;
    }


    /**
     * This is here to provide a centralized location for exception handling when
     * a new instance is created via reflection.
     *
     * @param theClassName Pass in the fully qualified class name.
     */
    public static Object newInstance(final String theClassName,
                                     final Class classes[],
                                     final Object args[])
                    throws WTException
    {
        assert theClassName != null && !theClassName.equals("");
        Object newObj = null;
        try
        {
            // getDeclaredConstructor finds non-public constructors too, but without setAccessible
            // the call still fails for those it cannot access.
            newObj = Class.forName(theClassName).getDeclaredConstructor(classes).newInstance(args);
        }
        catch (Exception e)
        {
            throw new WTException(e, RESOURCE, introspectionResource.UNABLE_TO_INSTANTIATE,
                                  new Object[] {theClassName});
        }
        return newObj;
    }

}
