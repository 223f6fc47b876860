package wt.fc;

import com.ptc.windchill.annotations.metadata.GenAsPrimitiveType;

import java.io.ObjectStreamException;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import wt.meta.LocalizedValues;
import wt.util.WTContext;
import wt.util.WTInvalidParameterException;
import wt.util.WTMessage;
import wt.util.resource.ResourceBundleFactory;

/**
 * The base Enumerated Type class. From this, all Enumerated Types will be implemented.
 *
 * The values of an enumerated type are read from its resource bundle. Keywords for each value are:
 * <PRE>
 * &lt;VALUE&gt;.display      = the localized values of the element
 * &lt;VALUE&gt;.order        = the order for selection lists
 * &lt;VALUE&gt;.defaultValue = whether the value is the default of the set
 * &lt;VALUE&gt;.selectable   = whether the value is user selectable
 * </PRE>
 * When no value has a non-zero order, the set is sorted by its display strings.
 *
 */
@GenAsPrimitiveType(String.class)
public abstract class EnumeratedType implements wt.meta.EnumeratedType, Comparable, Serializable {

    private static final String RESOURCE = "wt.fc.fcResource";
    private static final String CLASSNAME= EnumeratedType.class.getName();

    /**
     * The string value that represents this enumerated type instance.
     **/
    String value;

    /**
     * The order for selection lists
     **/
    private transient int     order;

    /**
     * Whether the EnumeratedType is the default value of the enumerated type set.
     **/
    private transient boolean defaultValue;

    /**
     * Whether the EnumeratedType is user selectable (i.e. may be displayed in a list of choices)
     **/
    private transient boolean selectable;

    /**
     * Attributes for the localized values of this EnumeratedType
     **/
    transient LocalizedValues localizedValues;


    private static final long serialVersionUID = 3776797366276687601L;

  /**
   * Displays verbose output for tracing code execution.
   **/
   private static final boolean TRACE = false;
  /**
  * Displays verbose output for debugging.
  **/
   private static final boolean DEBUG = TRACE||false;
   /**
    * Secret handshake value for setting up valid creations of this Enumerated Type.
    * <B>Only trusted Enumerated Types should be created.</B>
    * Insures direct object creations cannot be done.
    **/
   protected static final int secretHandshake = 132454321;

  /**
  * User locale at the time of code execution.
  **/
  private static final Locale userLocale = WTContext.getContext().getLocale();

    /**
     * This defines the Character used to separate the resource file localization keys.
     **/
    protected static final char SEP_CHAR = '.';

    /**
     * Suffix of the resource key that identifies the group of keys of each enumerated value.
     **/
    private static final String PRIMARY_KEY = SEP_CHAR + "display";

  /**
   * Returns the comment of this EnumeratedType for logging or error messaging.
   *
   * @return java.lang.String
   **/
  public String getComment() {

    // Any NullPointerException raised while loading or reading the localized values is treated as
    // "no comment" and gives null, instead of reaching the caller.
    try {
      return getLocalizedValues().getShortDescription();

    } catch (NullPointerException e) {
      // no localized values available
      return null;
    }

  }

  /**
   * Gets the order of this enum value relative to the other values
   * in its set. This is useful for understanding the proper order
   * to use an enum value in a set, i.e. for drawing a menu or
   * building a select statement.
   *
   * @return int
   **/
  @Override
  public int getOrder() {
    return order;
  }

  /**
   * Indicates if this enum value should be selected by default (if there is no previous selection).
   *
   * @return boolean
   **/
  @Override
  public boolean isDefaultValue() {
    return defaultValue;
  }

  /**
   * Indicates if this enum value is user selectable.
   *
   * @return boolean
   **/
  @Override
  public boolean isSelectable() {
    return selectable;
  }


  /**
   * Helper method to get the attributes of localized values for this object.
   *
   * @return wt.meta.LocalizedValues
   **/
  protected LocalizedValues getLocalizedValues() {

    // Instances built by the constructor start initialized, and a deserialized one leaves the
    // transient flag false, so the first access here reloads the transient fields from the value
    // set.
    if (!initialized) refresh();
    return localizedValues;
  }


  /**
   * Compare two Objects to determine if they are equals.
   *
   * This is <code>true</code> when the other object is of the same or a related
   * enumerated type class and has the same value.
   *
   * @return boolean
   * @param other Object the object to compare
   */
  @Override
  public boolean equals(Object other) {

    // Two values match when either class is assignable to the other, so a subclass value equals
    // its parent's value with the same string. hashCode uses only value, which keeps it consistent
    // with this.
    return ( (this == other) ||
             ( (other != null) &&
               (other instanceof EnumeratedType) &&
               ((getClass().isAssignableFrom(other.getClass())) ||
                (other.getClass().isAssignableFrom(getClass()))) &&
               value.equals(((EnumeratedType)other).value))
            );

  }

  /**
   * Get the display string for for the EnumeratedType value in the locale provided.
   *
   * @param locale Locale the locale in which to display the value.
   *
   * @return String the display string.
   **/
  @Override
  public String getDisplay(Locale locale) {

    //if the passed locale is the runtime locale, we can use the already loaded values.

    if (userLocale.equals(locale))
      return getDisplay();
    else {
      // Locales other than the runtime locale are loaded through the subclass's locale set and
      // matched by value. A value absent from that set makes toEnumeratedType throw
      // WTInvalidParameterException.
      EnumeratedType[] locValues = getLocaleSet(locale);
      return EnumeratedTypeUtil.toEnumeratedType(value,locValues).getDisplay();
    }

  }

   /**
    * Get the possible value set for this enum type from the resource file.
    *
    * @return EnumeratedType[]
    **/
   public abstract EnumeratedType[] getValueSet();


  /**
   * The hashcode is the hashcode of the value Strings of this object.
   *
   * @see java.lang.Object#hashCode()
   *
   * @return int
   **/
  @Override
  public int hashCode() {
    return value.hashCode();
  }

  /**
   * String representation of Enumerated Type is the value name.
   *
   * @see java.lang.Object#toString()
   * @return java.lang.String
   **/
  @Override
  public String toString() {
    return value;
  }

    /**
     * Compare this Enumerated Type with another one by their getOrder values.
     *
     * @see java.lang.Comparable#compareTo(Object)
     * @param   o   Object
     * @return int
     **/
    @Override
    public int compareTo(Object o) {

      if (o instanceof EnumeratedType) {
        EnumeratedType eo = (EnumeratedType)o;
        // This is ordered only by the order field. Values that give no order resource all compare
        // as 0, so this ordering does not agree with equals.
        Integer val1 = new Integer(this.getOrder());
        Integer val2 = new Integer(eo.getOrder());
        return val1.compareTo(val2);
      } else {
        // A null argument fails the instanceof test and then throws NullPointerException from
        // o.getClass(), not ClassCastException.
        throw new ClassCastException("Can only compare instances of EnumeratedType"
                                     + " but tried to compare " + o.getClass());
      }

    }

  /**
   * Returns the abbreviated-display version of an EnumeratedType value
   * object's name. It is more readable than an ID number, and
   * more concise than the full-display version. It should be a
   * short phrase that would be appropriate to display in a list
   * view.
   *
   * @return java.lang.String
   **/
  @Override
  public String getAbbreviatedDisplay() {
    // This reads the field directly, without the refresh that getLocalizedValues does, so on a
    // deserialized instance that has not been refreshed it sees null.
    return localizedValues.getAbbreviatedDisplay();
  }

    /**
     * Returns the intermediate-display version of an EnumeratedType value
     * object's name. It is more descriptive than the abbreviated-display
     * version but less verbose than the full-display version.  This
     * version of the display string should allow the user to understand
     * exactly what type of value the EnumeratedType represents,
     * in a brief but unambiguous fashion.
     *
     * @return java.lang.String
     **/
    @Override
    public String getDisplay() {
      return localizedValues.getDisplay();
    }

  /**
   * Returns the full-display version of an EnumeratedType value object's
   * name. It is much more verbose than either the abbreviated-display
   * or intermediate-display versions.  This version should be a phrase or
   * full sentence that describes the EnumeratedType value in more detail
   * then the other versions. This version of the display would be used
   * nicely in an explain dialog.
   *
   * @return java.lang.String
   **/
  @Override
  public String getFullDisplay() {
    return localizedValues.getFullDisplay();
  }

  /**
   * Returns the short-description version of an EnumeratedType value object's
   * name. This description is more verbose than the displays above.
   * This version would be used nicely in tool tips or key binding hints somewhere.
   * Should be a phrase, not sentence, and a brief description of the EnumeratedType value.
   *
   * @return java.lang.String
   **/
  @Override
  public String getShortDescription() {
    return localizedValues.getShortDescription();
  }

  /**
   * Returns the long-description version of an EnumeratedType value object's
   * name. This description is more verbose than the other descriptions.
   * This version would be used nicely in online help files.
   * Should be a sentence, and a verbose description of the EnumeratedType value.
   *
   * @return java.lang.String
   **/
  @Override
  public String getLongDescription() {
    return localizedValues.getLongDescription();
  }


    /**
     * Returns a copy of the passed array of enumerated types.
     *
     * @return a new array holding the same elements.
     **/
    protected static EnumeratedType[] getValidSet(EnumeratedType[] typeArray) {
      // The caller gets a new array but the same elements, so changing the array does not change
      // the cached set.
      EnumeratedType[] result = new EnumeratedType[typeArray.length];
      System.arraycopy(typeArray, 0, result, 0, typeArray.length);
      return result;
    }

    /**
     * Create a new instance of the enum types from the resource localized to the locale passed.
     *
     * @param locale The locale to create the selectable list for or null for runtime locale
     * @param toEnumType The Method of the enum type (in the implementation) to call to create the enumeration set
     * @param sPkgName The name of the enum type's package used to find this type's objects in the resource file.
     * @return EnumeratedType[] of enumerated types created for the named enum type.
     *
     * @exception   IllegalAccessException
     * @exception   InvocationTargetException
     * @exception   MissingResourceException
     * @exception   Throwable
     **/
    protected static EnumeratedType[] instantiateSet( Method    toEnumType,
                                                      String sPkgName,
                                                      Locale  locale
                                                    ) throws
                                                             IllegalAccessException,
                                                             InvocationTargetException,
                                                             MissingResourceException,
                                                             Throwable {
        // A null locale means the locale captured when the class was loaded, not the locale of the
        // current context at call time.
        if (locale==null) locale = userLocale;
        EnumeratedType enumet = null;
        ResourceBundle rb = null;
        rb = ResourceBundleFactory.getBundle("EnumTypeResource", sPkgName, locale);
        Object[] args = new Object[1];
        // The handshake is passed to the subclass factory method, which is expected to pass it to
        // validateFriendship, so only this path builds instances.
        args[0] = new Integer(secretHandshake);

        ArrayList  alsValueSet   = new ArrayList();
        boolean displayOrderSupplied = true;
      try {
            rb.getKeys();
            String sKey = null;

            for (Enumeration ekeys = rb.getKeys(); ekeys.hasMoreElements(); ) {
                sKey = (String)ekeys.nextElement();
                // Each key ending in ".display" starts one value, and its sibling keys are looked
                // up under the same prefix. For example, "OPEN.display" gives the value "OPEN",
                // and "OPEN.order" is read next.
                if (isPrimaryKey(sKey)) {
                   enumet= (EnumeratedType)toEnumType.invoke(null, args);
                   enumet.localizedValues = (LocalizedValues)rb.getObject(sKey);
                   enumet.value = getInternalKey(sKey);

                   // Get the enum value name from the key => the value
                   //  Check to see if order, defaultValue or selectable are there.
                   try { enumet.order = ((Integer)rb.getObject(enumet.value+SEP_CHAR+"order")).intValue(); } catch (MissingResourceException e) { }
                   // A missing optional key leaves the field at its default of 0 or false. A key
                   // whose type does not match throws ClassCastException and ends the whole load.
                   try { enumet.defaultValue = ((Boolean)rb.getObject(enumet.value+SEP_CHAR+"defaultValue")).booleanValue(); } catch (MissingResourceException e) { }
                   try { enumet.selectable = ((Boolean)rb.getObject(enumet.value+SEP_CHAR+"selectable")).booleanValue(); } catch (MissingResourceException e) { }
                  // One non-zero order anywhere switches the whole set to sorting by order. Values
                  // that give no order then sort as 0, ahead of positive orders.
                  if (enumet.order != 0)
                    displayOrderSupplied = false;
                  alsValueSet.add( enumet );
                }

            }

            // Both sorts are stable, so values with equal keys keep the order in which the bundle
            // listed its keys.
            if (displayOrderSupplied)
              Collections.sort(alsValueSet, new OrderOnDisplay());
            else
              Collections.sort(alsValueSet, new OrderOnOrder());

      } catch (IllegalAccessException e) {
          throw e;
      } catch (InvocationTargetException e) {
          throw e;
      } catch (Throwable e) {
          throw e;
      }

      EnumeratedType[] aete = new EnumeratedType[alsValueSet.size()];
      int i = 0;
      Iterator e = alsValueSet.iterator();
      while (e.hasNext())
        aete[i++] = (EnumeratedType)e.next();

      return aete;
    }


    /**
     * For testing puruposes only: prints the results of obtaining display string information
     * via the EnumeratedType API.
     *
     * @param args String[]
     **/
    public static void main(String[] args) {
      EnumeratedTypeUtil.main(args);
    }




  /**
   * The matching value is looked up by string in the current value set, and its fields are copied
   * in. If the value is not in the set, WTInvalidParameterException propagates out of this method.
   */
  private void refresh() {
    EnumeratedType toLoad = EnumeratedTypeUtil.toEnumeratedType( value, valueSet() );
    this.value = toLoad.value;
    this.localizedValues = toLoad.localizedValues;

    this.order = toLoad.order;
    this.defaultValue = toLoad.defaultValue;
    this.selectable = toLoad.selectable;

    this.initialized = true;

  }

  protected static EnumeratedType toEnumeratedType(String value, EnumeratedType[] set) throws WTInvalidParameterException {

    return EnumeratedTypeUtil.toEnumeratedType(value, set);
  }



  protected static EnumeratedType defaultEnumeratedType(EnumeratedType[] set) {

    return EnumeratedTypeUtil.defaultEnumeratedType(set);
  }


   /**
    * Get the enum value set.
    *
    * @return the values of the enum type in the user locale
    **/
   abstract protected EnumeratedType[] valueSet();


   abstract protected EnumeratedType[] getLocaleSet(Locale locale);


   protected String getValue() {
     return value;
   }



   // Private class used to sort acording to order.
   private static final class OrderOnOrder implements Comparator {

     @Override
     public int compare(Object o1, Object o2) {
       int i1 = ((EnumeratedType)o1).order;
       int i2 = ((EnumeratedType)o2).order;
       return ((i1==i2) ? 0 : (i1>i2 ? 1 : -1));
     }
     @Override
     public boolean equals(Object o) {return super.equals(o);}
   }


   // Private class used to sort acording to the display.
   private static final class OrderOnDisplay implements Comparator {

     @Override
     public int compare(Object o1, Object o2) {
       String d1 = ((EnumeratedType)o1).getDisplay();
       String d2 = ((EnumeratedType)o2).getDisplay();
       return d1.compareTo(d2);
     }
     @Override
     public boolean equals(Object o) {return super.equals(o);}
   }


   /**
    * Direct construction counts as initialized because instantiateSet or dynamicInstance fills in
    * the fields right after creation.
    */
   protected EnumeratedType() {
     initialized = true;

   }

  /**
   * A wrong handshake throws IllegalAccessException with a localized message, and stops the value
   * from being created.
   */
  protected static void validateFriendship(int secretHandshake) throws IllegalAccessException {
    if (secretHandshake != EnumeratedType.secretHandshake) {
      Object[] args ={ EnumeratedType.class };
      throw new IllegalAccessException(WTMessage.getLocalizedMessage(RESOURCE, "34", args));
    }
  }


  /**
   * Returns a String object composed of the enumerated value's class name followed
   * by dot followed by the enumerated value. This object uniquely identifies an enumerated value.
   *
   * @see EnumeratedType#getStringValue(String,String)
   *
   * @return java.lang.String
   **/
  @Override
  public String getStringValue() {
    return EnumeratedTypeUtil.getStringValue(getClass().getName(), getValue());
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
    return EnumeratedTypeUtil.getStringValue(enumClassName, enumValue);
  }


   /**
    * Get the Enumerated Type when the value and class name of the Enumeration are both specified.
    * The toXXX method is used to get the desired type.
    *
    * @return EnumeratedType
    **/
    public static EnumeratedType toEnumeratedType(String fullyQualifiedClassName, String value) throws WTInvalidParameterException {

       return EnumeratedTypeUtil.toEnumeratedType(fullyQualifiedClassName, value);
    }

   /**
    * Get the Enumerated Type from its string value (class name, dot, value).
    * The toXXX method is used to get the desired type.
    *
    * @return EnumeratedType
    **/
    public static EnumeratedType toEnumeratedType(String sClassSVal) throws WTInvalidParameterException {

        return EnumeratedTypeUtil.toEnumeratedType(sClassSVal);
    }


  /**
   * Returns the localized value of this type in the  provided locale.
   *
   * @param locale Locale to get the value for
   *
   * @return java.lang.String
   **/
  @Override
  public String getLocalizedMessage(Locale locale) {
    return getDisplay(locale);
  }


  /**
   * Determine if this instance is the default value for its type in the provided locale.
   * Note that the default value for one locale may be different than for other locales.
   * For this instance to be true for a given locale it must be the default type for that locale
   * and not just for another locale (i.e. the default type in english but not french as well
   * when using fr locale).
   *
   * @see EnumeratedType#isDefaultValue()
   *
   * @return boolean
   **/
  @Override
  public boolean isDefaultValue(Locale locale) {
    if (userLocale.equals(locale))
      return isDefaultValue();
    else {
      EnumeratedType[] locValues = getLocaleSet(locale);
      return EnumeratedTypeUtil.toEnumeratedType(value,locValues).isDefaultValue();
    }
  }


    /**
     * Get the possible value set of selectable elements for this type.
     * Selectable values are elements that are suitable to be listed in an end user selection list.
     * These elements keep the order of the value set.
     *
     * @return EnumeratedType[] the possible values when 'Selectable'
     **/
    public EnumeratedType[] getSelectableValueSet() {

      EnumeratedType[] set = valueSet();
      int len = 0;
      for (int ii=0; ii<set.length; ii++)
        if (set[ii].isSelectable())
          len++;

      EnumeratedType[] selSet = new EnumeratedType[len];
      // do it backwards so that the order is preserved
      for (int ii=set.length-1, jj=len; ii>-1; ii--)
        if (set[ii].isSelectable())
          selSet[--jj] = set[ii];

      return selSet;

    }


  /**
   * Returns the comment of this EnumeratedType in the provided locale.
   *
   * @param locale Locale to get the comment for
   * @return java.lang.String
   **/
  public String getComment(Locale locale) {
    return getShortDescription(locale);
  }


  /**
   * Get the short description for the EnumeratedType value in the locale provided.
   *
   * @param locale Locale the locale of the description.
   * @return java.lang.String
   **/
  @Override
  public String getShortDescription(Locale locale) {
    if (userLocale.equals(locale))
      return getShortDescription();
    else {
      EnumeratedType[] locValues = getLocaleSet(locale);
      return EnumeratedTypeUtil.toEnumeratedType(value,locValues).getShortDescription();
    }
  }


  /**
   * Get the long description for the EnumeratedType value in the locale provided.
   *
   * @param locale Locale the locale of the description.
   * @return java.lang.String
   **/
  public String getLongDescription(Locale locale) {
    if (userLocale.equals(locale))
      return getLongDescription();
    else {
      EnumeratedType[] locValues = getLocaleSet(locale);
      return EnumeratedTypeUtil.toEnumeratedType(value,locValues).getLongDescription();
    }
  }




   /**
    * The Enuerated Type is ready to be used when the class is instantiated.
    **/
   private transient boolean initialized = true;



   /**
    * Only the value of an Enumerated Type is serialized. The localized properties are not
    * serialized since deserialized instances are resolved to the existing ones.
    **/
   private static final ObjectStreamField[] serialPersistentFields = {
     new ObjectStreamField("value", String.class)
   };



     /**
     * Resolves a deserialized instance to the instance for its class and value.
     *
     * @return Object -- the resolved version of this object.
     *
     * @exception ObjectStreamException
     **/
     protected Object readResolve() throws ObjectStreamException {
        // Resolution goes through the class's static to<ClassName>(String) factory. A value the
        // class no longer knows makes deserialization fail with WTInvalidParameterException.
        return toEnumeratedType(getClass().getName(), getValue());
     }


  /**
   * Return true when the key passed is the one that uniquely identifies the group of related
   * keys for the localized resource file for the enumerated type element.
   * The primary key is the denominator used to group like resource keys together for the
   * enumerated type element.
   *
   * @param key java.lang.String key from the resource bundle for the enumerated type
   * @return boolean, true is the key is the primary key for the group of related keys.
   **/
  protected static boolean isPrimaryKey(String key) {
    return key.endsWith(PRIMARY_KEY);
  }


  /**
   * Return the key without the primary key suffix.
   * The key passed is assumed to be the primary key -- the one that uniquely identifies the group
   * of related keys within the passed ResourceBundle.
   *
   * @param key java.lang.String key from the resource bundle for the enumerated type
   * @return java.lang.String the key for the enumerated type given the properties passed.
   **/
  protected static String getInternalKey(String key) {
    // indexOf finds the first ".display", so a value name that itself contains ".display" is cut
    // at that first match.
    return key.substring(0, key.indexOf(PRIMARY_KEY));
  }

    /**
     * Use this method to create Enumerated Types dynamically.
     *
     * @param eType the enumerated type from which to create the dynamic element.
     * @param externalValue the value to use in the dynamic creation of the element.
     * @param dynamicEnumTypes the already created dynamic elements, keyed by value.
     *
     * @return T the element registered for externalValue (never null).
     **/
    @SuppressWarnings("unchecked")
    protected static <T extends EnumeratedType> T dynamicInstance(T eType,
                                                                  String externalValue,
                                                                  Map<String,T> dynamicEnumTypes) {
        Hashtable<String,String> ushared = new Hashtable<String,String>(1);
        ushared.put("display",externalValue);
        // The localized values of the passed element are replaced even when the map already holds
        // an element for this value, in which case that existing element is returned.
        eType.localizedValues = new LocalizedValues(ushared);
        eType.value = externalValue;
        T typeForReturn = null;

        if (dynamicEnumTypes instanceof ConcurrentHashMap) {
            // putIfAbsent returns the element already mapped, or null when eType was just stored.
            // In the second case eType is returned below.
            typeForReturn = (T)(((ConcurrentHashMap)dynamicEnumTypes).putIfAbsent(externalValue,eType));
        } else {
            // Other maps are locked around the get and put pairing so that two callers cannot both
            // add an element for the same value.
            synchronized(dynamicEnumTypes) {
                typeForReturn = dynamicEnumTypes.get(externalValue);
                if (typeForReturn == null) {
                    dynamicEnumTypes.put(externalValue,eType);
                }
            }
        }

        return (typeForReturn != null) ? typeForReturn : eType;
    }
}
