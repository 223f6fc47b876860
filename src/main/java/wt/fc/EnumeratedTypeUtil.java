package wt.fc;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.StringTokenizer;

import wt.util.WTContext;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.WTStringUtilities;

/**
 * An utility class used to simplify interaction with enumerated type objects.
 * The EnumeratedTypeUtil class provides useful methods to interact with EnumeratedType objects.
 *
 */
public class EnumeratedTypeUtil {

  private static final String RESOURCE = "wt.fc.fcResource";
  private static final String CLASSNAME= EnumeratedType.class.getName();
  private static final String versionID = "$Header: $";


  /**
   * Displays verbose output for tracing code execution.
   **/
   private static final boolean TRACE = false;
  /**
  * Displays verbose output for debugging.
  **/
   private static final boolean DEBUG = TRACE||false;

  /**
  * User locale at the time of code execution.
  **/
  private static final Locale userLocale = WTContext.getContext().getLocale();

    /**
     * This defines the Character used to separate the resource file localization keys.
     **/
    protected static final char SEP_CHAR = '.';



  protected EnumeratedTypeUtil() {}


 /**
  * Get the default enumerated type for this typed set.
  *
  * @return EnumeratedType
  **/
   protected static EnumeratedType defaultEnumeratedType(EnumeratedType[] set) {
     // The first value marked default wins. When no value is marked default, the result is null.
     for (int ii=0; ii<set.length; ii++)
       if (set[ii].isDefaultValue())
         return set[ii];

     return null;
  }


  /**
   * Returns a String object composed of the enumerated type class name provided followed
   * by a dot, followed by the enumerated value string provided.
   * This object uniquely identifies an enumerated value and can be used for persistence
   * and comparison purposes which are not affected by API changes of the enumerated types.
   *
   * @param enumClassName java.lang.String Fully qualified name of the implementing class.
   * @param enumValue java.lang.String Value of the enumerated value of the fully qualified class name.
   *
   * @return java.lang.String
   **/
  public static String getStringValue(String enumClassName, String enumValue) {
    // The value is joined with a dot and is not escaped, so splitting it again depends on the
    // class-search loop in toEnumeratedType.
    return enumClassName + SEP_CHAR + enumValue;
  }


  /**
   * Prints the results of obtaining display string information
   * via the EnumeratedType API. Information includes all display strings for
   * <B>args[0]</B> class in the user locale, or in the locale given by the
   * remaining arguments.
   *
   * @param args String[]
   **/
  public static void main(String[] args) {

    if (args.length==0) {
      System.out.println("Usage: <fully.qualified.Classname> [<language>] [<country>] [<variant>]");
      System.out.println("  e.g. user locale:   my.test.MyTestType");
      System.out.println("  e.g. GERMAN:        my.test.MyTestType de");
      System.out.println("  e.g. CANADA_FRENCH: my.test.MyTestType fr CA");
    } else {
      String enumClass = args[0];
      try {

        Class c = Class.forName(enumClass);
        Class[] noarg = {};
        Object[] noinv = {};
        String className = enumClass;

        if (args.length>1) {
          // The set getter must be a static method named "get" plus the simple class name plus
          // "Set". For example, "my.test.MyTestType" needs getMyTestTypeSet().
          Method getset =  c.getMethod("get"+(WTStringUtilities.tail(className, '.'))+"Set", noarg);
          EnumeratedType[] set = (EnumeratedType[])getset.invoke(null, noinv);
          String[] locale = new String[args.length-1];
          System.arraycopy( args, 1, locale, 0, locale.length );
          // Only the first element is needed here, because getLocaleSet and getValueSet give the
          // whole set. An empty set throws ArrayIndexOutOfBoundsException.
          test( set[0], locale );

        } else {
          Method getset =  c.getMethod("get"+(WTStringUtilities.tail(className, '.'))+"Set", noarg);
          EnumeratedType[] set = (EnumeratedType[])getset.invoke(null, noinv);
          test( set, null );
        }

      } catch(ExceptionInInitializerError e)  {
        e.getException().printStackTrace();
      } catch(Exception e)  {
        e.printStackTrace();
      }

    }
  }


  /**
   * Prints all values of the passed set and, for dynamic enum types, a dynamically
   * created value.
   *
   * @param defaultSet Values to print
   * @param locales Locale to test, or null.
   */
  private static void test(EnumeratedType[] defaultSet, Locale locales) {

    System.out.println("  User Locale: "+userLocale);
    System.out.println("");

    for (int ii=0; ii<defaultSet.length; ii++) {
      System.out.println("  "+defaultSet[ii].getValue()+":");
      System.out.println("    display             = "+defaultSet[ii].getDisplay());
      System.out.println("    abbreviatedDisplay  = "+defaultSet[ii].getAbbreviatedDisplay());
      System.out.println("    fullDisplay         = "+defaultSet[ii].getFullDisplay());
      System.out.println("    shortDescription    = "+defaultSet[ii].getShortDescription());
      System.out.println("    longDescription     = "+defaultSet[ii].getLongDescription());
      System.out.println("    comment (deprecated)= "+defaultSet[ii].getComment());
      System.out.println("    order               = "+defaultSet[ii].getOrder());
      System.out.println("    isDefault           = "+defaultSet[ii].isDefaultValue());
      System.out.println("    selectable          = "+defaultSet[ii].isSelectable());
      System.out.println("    stringValue         = "+defaultSet[ii].getStringValue());
      System.out.println("    enumValue           = "+toEnumeratedType(defaultSet[ii].getStringValue()));
      testMessageUsage(defaultSet[ii], locales);
    }


    System.out.println("");
    System.out.println("  Default Value: "+defaultEnumeratedType(defaultSet));


    // Get the first name value and dynamically create a new enum value from it, then get its dynamic attributes.
    if (defaultSet[0] instanceof DynamicEnumType) {

      EnumeratedType toTest = toEnumeratedType(WTStringUtilities.trimTail(defaultSet[0].getStringValue(),SEP_CHAR),"DynamicInstanceTest");

      System.out.println("");
      System.out.println("  Dynamic Test Value: "+toTest);
      System.out.println("    display             = "+toTest.getDisplay());
      System.out.println("    abbreviatedDisplay  = "+toTest.getAbbreviatedDisplay());
      System.out.println("    fullDisplay         = "+toTest.getFullDisplay());
      System.out.println("    shortDescription    = "+toTest.getShortDescription());
      System.out.println("    longDescription     = "+toTest.getLongDescription());
      System.out.println("    comment (deprecated)= "+toTest.getComment());
      System.out.println("    order               = "+toTest.getOrder());
      System.out.println("    isDefault           = "+toTest.isDefaultValue());
      System.out.println("    selectable          = "+toTest.isSelectable());
      System.out.println("    stringValue         = "+toTest.getStringValue());
      System.out.println("    enumValue           = "+toEnumeratedType(toTest.getStringValue()));
      testMessageUsage(toTest, locales);

      if (locales != null) {
        System.out.println("    display( "+locales+" )          = "+toTest.getDisplay(locales));
        System.out.println("    shortDescription( "+locales+" ) = "+toTest.getShortDescription(locales));
      }

    }

  }


  /**
   * Test the enum type in one locale and dump the specific things of interest.
   *
   * @param enumType a value of the enum type to test
   * @param locales array of strings that identify the locale
   */
  private static void test(EnumeratedType enumType, String[] locales) {

    if (locales.length==0) {
      System.out.println("Cannot determine locale to test");
      return;
    }

    String language = "";
    String country  = "";
    String variant  = "";

    // One argument such as "fr_CA" is split on underscores. Otherwise the country and variant come
    // from the next arguments, as in "fr CA".
    StringTokenizer candidate = new StringTokenizer(locales[0],"_");
    if (candidate.hasMoreTokens()) {
      language = candidate.nextToken();
      if (candidate.hasMoreTokens()) {
        country = candidate.nextToken();
        if (candidate.hasMoreTokens()) {
          variant = candidate.nextToken();
        }
      } else {
        if (locales.length>1) {
          country = locales[1];
          if (locales.length>2)
            variant = locales[2];
        }
      }

    }

    Locale testLocale = new Locale(language, country, variant);

    test( enumType, testLocale );
  }




  /**
   * Test the enum type in one locale and dump the specific things of interest.
   * Also checks that the values of the locale set are in the default value set.
   */
  private static void test(EnumeratedType enumType, Locale locale) {

    System.out.println("");
    System.out.println("");
    System.out.println("  For Locale : "+locale);
    test( enumType.getLocaleSet(locale), locale );
    // This reports every value of the locale set that is missing from the default set. Values
    // present only in the default set are not reported.
    verifyValues(enumType.getValueSet(), enumType.getLocaleSet(locale) );

  }


  /**
   * Test usage of a localized error message lookup using this enum as a substitution parameter
   * when creating a message. Sends output to standard output.
   *
   * @param enumType the enum type to test.
   * @param localeToTest indicates the locale to use when calling WTMessage method.
   */
  private static void testMessageUsage(EnumeratedType enumType, Locale localeToTest) {

    Object[] messageParms = new Object[1];
    messageParms[0] = enumType;

    System.out.println("     Localized error message test, not an actual error: ");
    System.out.println("       "+WTMessage.getLocalizedMessage( RESOURCE, fcResource.DUPLICATE_FAILED, messageParms, localeToTest ));

  }

  public static EnumeratedType toEnumeratedType(String value) throws WTInvalidParameterException {

     if (value==null) return null;

     // The text after the last dot is the starting value. For example, "a.b.MyType.X" is split
     // into the class "a.b.MyType" and the value "X".
     String enumValue = (WTStringUtilities.tail(value, SEP_CHAR));
     String enumClassName = null;
     if (value.indexOf(SEP_CHAR)>-1) {
       enumClassName    = (WTStringUtilities.trimTail(value, SEP_CHAR));
       int tryHard = 1;

       // move trailing segments from the class name into the value until a class is found
       while (tryHard<99) {
         if (tryHard>1) {
           // Each retry moves one more segment into the value. For example, if "a.b.MyType.X" is
           // not a class, the next try is "a.b.MyType" with "X.Y", so values that contain dots can
           // still be resolved.
           enumValue = WTStringUtilities.tail(enumClassName, SEP_CHAR) + SEP_CHAR + enumValue;
           enumClassName = (WTStringUtilities.trimTail(enumClassName, SEP_CHAR));
         }

         try {
           Class.forName(enumClassName);
           break; // OK
         } catch(ClassNotFoundException e)  {
           // When the name has no dots left, the loop stops and the last candidate is passed on.
           // That call then reports the failure as WTInvalidParameterException.
           if (enumClassName.indexOf(".")<0)
             break; // no more segments to move
           tryHard++;
         }
       }

     }

     // With no dot in the input, enumClassName stays null, so the call below throws
     // WTInvalidParameterException.
     return toEnumeratedType( enumClassName, enumValue );
  }


  /**
   * Get the matching enum value from the typed set.
   */
  protected static EnumeratedType toEnumeratedType(String value, EnumeratedType[] set) throws WTInvalidParameterException {
    if (value==null)
      return null;

    for (int ii=0; ii<set.length; ii++)
      if (set[ii].getValue().equals(value))
        return set[ii];

    Object[] messageParms = { value };
    throw new WTInvalidParameterException(RESOURCE, fcResource.INVALID_VALUE, messageParms);
  }


  public static EnumeratedType toEnumeratedType(String className, String value) throws WTInvalidParameterException {
    // A null value gives null even when the class name is missing, because this check runs before
    // the validation below.
    if (value==null)
      return null;

     if ((className == null) || (className.length()==0) || (value==null) || (value.length()==0)) {
       Object[] args = new Object[1];
       args[0] = getStringValue(className, value);
       throw new WTInvalidParameterException(RESOURCE, fcResource.INVALID_VALUE, args);
     }

     // Call the static toXXX(String) method of the enum class
     try {
       Class c = Class.forName(className);
       Class[] parms = new Class[1];
       parms[0] = String.class;
       Object[] inv = new Object[1];
       inv[0] = value;

       // The factory method must be named "to" plus the simple class name. For example, a class
       // "a.b.MyType" must have a static toMyType(String).
       Method toDesiredType =  c.getMethod("to"+(WTStringUtilities.tail(className, SEP_CHAR)), parms);

       return (EnumeratedType)toDesiredType.invoke(null, inv);

     } catch (Exception e) {
       Object[] args = new Object[1];
       args[0] = getStringValue(className, value);
       throw new WTInvalidParameterException(e, RESOURCE, fcResource.INVALID_VALUE, args);
     }

  }


  /**
   * Reports values of the ResourceBundle that are not in the enum value set.
   */
  private static void verifyValues(EnumeratedType[] eV, EnumeratedType[] rV) {

    boolean found;
    for (int ii=0; ii<rV.length; ii++) {
      found = false;
      for (int jj=0; jj<eV.length; jj++) {
        // The match is by value string only, one element against all elements, so the cost grows
        // with the product of the two set sizes.
        if (rV[ii].getValue().equals(eV[jj].getValue())) {
          found = true; break;
        }
      }
      if (!found)
        System.out.println("ERROR: \""+rV[ii]+"\" not found in default set!");
    }
  }


}
