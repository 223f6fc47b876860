package wt.meta;

import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.log4j.Logger;

import wt.log4j.LogR;
import wt.util.LocaleUtilities;
import wt.util.WTContext;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTStringUtilities;

/*
 * <P>This class contains static utility methods commonly used by enumerated types.</P>
 */
public class EnumeratedTypeUtil
{
    private
    static final String CLASSNAME = EnumeratedTypeUtil.class.getName();

    private
    static final Logger logger = LogR.getLogger(CLASSNAME);

    private
    static final boolean TRACE = logger.isTraceEnabled();

    /**
     * Captured once when the class loads, so later changes to the context locale are not reflected
     * in the test output.
     */
    private
    static final Locale userLocale = WTContext.getContext().getLocale();

    protected
    static final char SEP_CHAR = '.';


/*
 * --------------------------------------------------------------------------------------
 * Common Utility Methods
 * --------------------------------------------------------------------------------------
 */

    /*
     * <p>This class only provides static methods and is not meant to be instantiated directly.
     */
    protected EnumeratedTypeUtil()
    {
    }

    /*
     * <p>This method finds the default value of a set of enumerated types.  A null value
     * may be returned if no default is found.</p>
     * @return The member of the enumerated type set which is designated as the default.  A
     * null value indicates that no default exists.
     */
    protected
    static EnumeratedType defaultEnumeratedType(EnumeratedType[] types)
    {
        // A null array throws NullPointerException. An empty array, or one with no default member,
        // returns null.
        for (int i=0; i < types.length; i++)
        {
            // The first member flagged as default wins, so any later flagged members are ignored.
            if (types[i].isDefaultValue())
            {
                if (TRACE)
                    System.out.println("  defaultEnumeratedType() found");
                return types[i];
            }
        }
        if (TRACE)
            System.out.println("  defaultEnumeratedType() not found");
        return null;
    }

    /*
     * <p>This method prints the full set of enumerated types for the class passed in as
     * the first argument.  If a locale is passed in, it is used for the localized message test.</p>
     * @param args[0] The class name of the object for which to get the enumerated types.
     * The class MUST have a get<ClassNameTail>Set() method where the last period (.) in the
     * class name is followed by the class name without the package name.
     * E.g. for wt.doc.docResource the class MUST have a getdocResourceSet method.  If this
     * naming convention is not used output will be the exception printed below:
     * java.lang.NoSuchMethodException: my.test.Coke.getCokeSet
     */
    public static void main(String[] args)
    {
        if (args.length == 0)
        {
            System.out.println("Usage: <fully.qualified.Classname> [<language>] [<country>] [<variant>]");
            System.out.println("  e.g. user locale:                  my.test.MyTestType");
            System.out.println("  e.g. GERMAN:                       my.test.MyTestType de");
            System.out.println("  e.g. CANADA_FRENCH:                my.test.MyTestType fr CA");
            System.out.println("  e.g. Traditional Chinese (Taiwan): wt.doc.docResource zh_Hant_TW");
        }
        else
        {
            String className = args[0];
            try
            {
                // Get the set of enumerated types for a class instance
                Class cls = Class.forName(className);
                Class[] argTypes = null;
                // The method name is built from the text after the last '.' of the class name,
                // e.g. wt.doc.docResource gives getdocResourceSet. Null argTypes selects the
                // no-argument method.
                Method mthd = cls.getMethod("get" + WTStringUtilities.tail(className, '.') + "Set", argTypes);
                Object[] argValues = null;
                // The null target only works because the set getter is expected to be static.
                EnumeratedType[] types = (EnumeratedType[]) mthd.invoke(null, argValues);
                Locale locale = null;
                if (args.length > 1)
                {
                    // A single underscore form such as zh_Hant_TW is parsed whole. Otherwise
                    // language, country and variant are read as separate arguments starting at
                    // index 1.
                    if (args[1].contains("_"))
                    {
                        locale = LocaleUtilities.makeLocale(args[1]);
                    }
                    else
                    {
                        locale = LocaleUtilities.makeLocale(args, 1);
                    }

                }
                // With localeTypes null, only the default set is printed and verifyValues is
                // skipped. The locale is used only for the message test.
                test(types, null, locale);
            }
            catch (ExceptionInInitializerError e)
            {
                // Unwraps the failure from the class's static initialiser so the stack trace shows
                // the underlying cause rather than the wrapper.
                e.getException().printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /*
     * <p>Prints the display values, descriptions, order, flags and string value of each member
     * of the given enumerated type set, followed by the default value.  If localized types are
     * given, they are printed instead and checked against the default set.</p>
     */
    private
    static void test(EnumeratedType[] types, EnumeratedType[] localeTypes, Locale locale)
    {
        EnumeratedType[] typesToPrint;
        if (localeTypes == null)
        {
            typesToPrint = types;
        }
        else
        {
            typesToPrint = localeTypes;
        }
        System.out.println("");
        if (localeTypes != null)
        {
            System.out.println("  For Locale : " + LocaleUtilities.toString(locale));
        }
        System.out.println("  User Locale: " + userLocale);
        System.out.println("");
        int i = 0;
        while (i < typesToPrint.length)
        {
            System.out.println("  " + typesToPrint[i].toString() + ":");
            System.out.println("    display             = " + typesToPrint[i].getDisplay());
            System.out.println("    abbreviatedDisplay  = " + typesToPrint[i].getAbbreviatedDisplay());
            System.out.println("    fullDisplay         = " + typesToPrint[i].getFullDisplay());
            System.out.println("    shortDescription    = " + typesToPrint[i].getShortDescription());
            System.out.println("    longDescription     = " + typesToPrint[i].getLongDescription());
            System.out.println("    order               = " + typesToPrint[i].getOrder());
            System.out.println("    isDefault           = " + typesToPrint[i].isDefaultValue());
            System.out.println("    selectable          = " + typesToPrint[i].isSelectable());
            System.out.println("    stringValue         = " + typesToPrint[i].getStringValue());
            System.out.println("    enumValue           = " + EnumeratedTypeUtil.toEnumeratedType(typesToPrint[i].getStringValue()));

            // The index advances only here. Moving or dropping the ++ would make the loop repeat
            // forever.
            testMessageUsage(typesToPrint[i++], locale);

        }
        System.out.println("");
        System.out.println("  Default Value: " +
                EnumeratedTypeUtil.defaultEnumeratedType(typesToPrint));
        if (localeTypes != null)
        {
            verifyValues(types, localeTypes);
        }
    }

    private
    static void testMessageUsage(EnumeratedType type, Locale locale)
    {
        Object[] arr = new Object[1];
        arr[0] = type;
        // Test for localized message, doesn't have to be an actual error
        System.out.println("     Localized error message test, not an actual error: ");
        System.out.println("       " + WTMessage.getLocalizedMessage("wt.meta.metaResource", metaResource.VALUE_NOT_ALLOWED, arr, locale));
    }

    private
    static void verifyValues(EnumeratedType[] types, EnumeratedType[] localeTypes)
    {
        for (int i = 0; i < localeTypes.length; i++)
        {
            boolean found = false;
            for (int j = 0; j < types.length; j++)
            {
                // Members are matched by toString, not by identity, because localized members are
                // separate instances.
                if (localeTypes[i].toString().equals(types[j].toString()))
                {
                    found = true;
                    break;
                }
            }
            if (!found)
            {
                System.out.println("ERROR: \"" + localeTypes[i] + "\" not found in default set!");
            }
        }
    }


    /*
     * <p>Parses a string of the form <className>.<value> and converts it to an EnumeratedType.
     * Trailing segments are moved from the class name candidate to the value until the
     * candidate names a loadable class, e.g. for foo.bar.baz the candidates are foo.bar
     * (value "baz") and then foo (value "bar.baz").</p>
     * @param str The string value of the enumerated type
     */
    public
    static EnumeratedType toEnumeratedType(String str) throws WTInvalidParameterException
    {
        // A null string maps to null rather than throwing.
        if (str == null)
        {
            return null;
        }
        // Find the class name in the string
        boolean found = false;
        String candName = str;
        String candValue = "";
        int pass = 0;
        String remainder = "";
        boolean done = false;
        // Worked example for foo.bar.baz. Pass 1 tries class foo.bar with value baz. Pass 2 tries
        // class foo with value bar.baz. The loop then stops, because foo has no separator left.
        while (!found && !done)
        {
            pass += 1;
            // A string with no separator leaves candName as the whole string and candValue
            // empty. The two-argument overload then rejects the empty value with
            // WTInvalidParameterException.
            if (str.indexOf(SEP_CHAR) > -1)
            {
                remainder = candValue;
                if (candName.indexOf(SEP_CHAR) == candName.lastIndexOf(SEP_CHAR))
                {
                    done = true;
                }
                candValue = WTStringUtilities.tail(candName, SEP_CHAR);
                if (pass > 1)
                {
                    // From the second pass on, the segments stripped earlier are appended so the
                    // value keeps every part after the class name.
                    candValue += "." + remainder;
                }
                candName = WTStringUtilities.trimTail(candName, SEP_CHAR);
            }
            else
            {
                // Without a separator there is nothing left to strip
                done = true;
            }
            try
            {
                Class.forName(candName);
                found = true;
            }
            catch (ClassNotFoundException cnf)
            {
                found = false;
            }
        }
        // This is reached whether or not a class loaded. If none did, the last candidate is passed
        // on and the error is raised there.
        return EnumeratedTypeUtil.toEnumeratedType(candName, candValue);
    }


    /*
     * <p>Converts the string to an EnumeratedType provided that it is in the provided EnumeratedType
     * array.  If no match for the string is found an exception is thrown.</p>
     * @param name The string to be converted to an EnumeratedType
     * @param types The EnumeratedType array from which to get the enumerated type
     * @throws WTInvalidParameterException if the string is not a member of the provided
     * EnumeratedType array
     * @return The EnumeratedType corresponding to the string.
     */
    protected
    static EnumeratedType toEnumeratedType(String name, EnumeratedType[] types) throws WTInvalidParameterException
    {
        if (name == null)
        {
            return null;
        }
        // A null types array throws NullPointerException, but only when name is not null.
        for (int i=0; i < types.length; i++)
        {
            if (types[i].toString().equals(name))
            {
                if (TRACE)
                    System.out.println("  toEnumeratedType( "+name+" ) found");
                return types[i];
            }
        }
        if (TRACE)
            System.out.println("  toEnumeratedType( "+name+" ) not found");
        Object[] arr = new Object[] {name};
        throw new WTInvalidParameterException("wt.meta.metaResource", metaResource.NOT_A_VALUE, arr);
    }


    /*
     * <p>Converts the string to an EnumeratedType by calling the static method
     * to<ClassNameTail>(String str) of the provided class, where <ClassNameTail> is the class
     * name without the package name.  If that fails and the string is all upper case, the
     * string is looked up as a constant field of the class.</p>
     * @param className The name of the class which has a method to convert the string, str.
     * @param str The string to be converted to an EnumeratedType
     * @throws WTInvalidParameterException if the string could not be resolved a WTInvalidParameterException
     * will be thrown.
     * @return The EnumeratedType corresponding to the string.
     */
    public
    static EnumeratedType toEnumeratedType(String className, String str) throws WTInvalidParameterException
    {
        if (str == null)
        {
            return null;
        }
        // A null or empty class name, or an empty value, is rejected. The message carries the
        // combined className.str form.
        if (className == null || className.length() <= 0 || str.length() <= 0)
        {
            Object[] arr = new Object[] {getStringValue(className, str)};
            throw new WTInvalidParameterException("wt.meta.metaResource", metaResource.NOT_A_VALUE, arr);
        }
        Class cls;
        try
        {
            cls = Class.forName(className);
            Class[] argTypes = new Class[1];
            argTypes[0] = String.class;
            // The conversion method is named "to" followed by the class name without its package
            Method toMethod = cls.getMethod("to" + WTStringUtilities.tail(className, '.'), argTypes);
            Object[] arr = new Object[] {str};
            return (EnumeratedType) toMethod.invoke(null, arr);
        }
        catch (Exception e)
        {
            // Try to get the enum as we would for Java typed enumerations
            if (str.equals(str.toUpperCase()))
            {
                return toEnumeratedTypeConstant(className, str);
            }
            else
            {
                Object[] arr = new Object[] {getStringValue(className, str)};
                throw new WTInvalidParameterException(e, "wt.meta.metaResource", metaResource.NOT_A_VALUE, arr);
            }
        }
    }


    /*
     * <p>Converts the string to an EnumeratedType by reading the public static field named by
     * the string from the provided class.  If the field does not exist or cannot be read a
     * WTInvalidParameterException will be thrown.</p>
     * @param className The name of the class which declares the constant.
     * @param str The name of the constant
     * @throws WTInvalidParameterException if the class does not have such a constant
     * @return The EnumeratedType corresponding to the string.
     */
    public
    static EnumeratedType toEnumeratedTypeConstant(String className, String str) throws WTInvalidParameterException
    {
        if (str == null)
        {
            return null;
        }
        else if (className == null || className.length() <= 0 || str.length() <= 0)
        {
            Object[] arr = new Object[] {getStringValue(className, str)};
            // Empty input uses message 26 here, while a failed lookup uses 25.
            throw new WTInvalidParameterException("wt.meta.metaResource", metaResource.NOT_A_CONSTANT, arr);
        }
        else
        {
            try
            {
                // get(null) only reads static fields. A non-static field, a missing field or a
                // field of another type ends in the catch below.
                return (EnumeratedType) Class.forName(className).getField(str).get(null);
            }
            catch (Exception e)
            {
                Object[] arr = new Object[] {getStringValue(className, str)};
                throw new WTInvalidParameterException(e, "wt.meta.metaResource", metaResource.NOT_A_VALUE, arr);
            }
        }
    }


    /*
     * <p>A convenience method to get the string value of an enumerated type in the following
     * format: <className>.<str></p>
     * @param className The name of the class
     * @param str The string which represents the enumerated type
     * @return String The string value of an enumerated type.
     */
    public static String getStringValue(String className, String str)
    {
        // A null className is concatenated as the text "null", so this never throws.
        return className + '.' + str;
    }
}
