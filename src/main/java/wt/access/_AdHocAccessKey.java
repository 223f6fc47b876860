package wt.access;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _AdHocAccessKey extends EnumeratedType
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.access.accessResource";
    static final String CLASSNAME = new AdHocAccessKey().getClass().getName();
    static final String CLASS_RESOURCE = "wt.access.AdHocAccessKeyRB";


    public static final AdHocAccessKey WNC_ACCESS_CONTROL = toAdHocAccessKeyConstant("WNC_ACCESS_CONTROL");
    public static final AdHocAccessKey WNC_CONTAINER = toAdHocAccessKeyConstant("WNC_CONTAINER");
    public static final AdHocAccessKey WNC_LIFECYCLE = toAdHocAccessKeyConstant("WNC_LIFECYCLE");
    public static final AdHocAccessKey WNC_MEETING = toAdHocAccessKeyConstant("WNC_MEETING");
    public static final AdHocAccessKey WNC_NOTIFY = toAdHocAccessKeyConstant("WNC_NOTIFY");
    public static final AdHocAccessKey WNC_SESSION_ITERATION = toAdHocAccessKeyConstant("WNC_SESSION_ITERATION");
    public static final AdHocAccessKey WNC_SHARING = toAdHocAccessKeyConstant("WNC_SHARING");
    public static final AdHocAccessKey WNC_TEAM = toAdHocAccessKeyConstant("WNC_TEAM");
    public static final AdHocAccessKey WNC_WORK_ITEM = toAdHocAccessKeyConstant("WNC_WORK_ITEM");

    private static AdHocAccessKey toAdHocAccessKeyConstant(String value) {
        try {
            return toAdHocAccessKey(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

   static EnumeratedType[] _valueSet ( ) {

         if ( valueSet == null ) {

               synchronized ( _AdHocAccessKey.class )
               {
                     try
                     {
                           if ( valueSet == null )
                           {
                                 valueSet = initializeLocaleSet(null);
                           }
                     }
                     catch (Throwable t)
                     {
                           throw new ExceptionInInitializerError(t);
                     }
               }
         }
         return valueSet;
      }

   /**
    *  Factory method to instantiate a constant from this class.
    *
    * @param  id the identifier for this constant.
    */
   public static AdHocAccessKey newAdHocAccessKey(int id) throws IllegalAccessException  {
         validateFriendship(id);
         return new AdHocAccessKey();
     }

   /**
    *  Converts a String into a constant from this class.
    *
    * @param  s the constant expressed as a String.
    * @return  the constant for this String.
    */
   public static AdHocAccessKey toAdHocAccessKey(String s)
           throws WTInvalidParameterException 
   {
         return (AdHocAccessKey)toEnumeratedType (s, _valueSet());
     }

   /**
    * Get the default state of an EnumeratedType created from this class.
    *
    * @return The state of an EnumeratedType corresponding to the
    * default constant of this class.
    */
    public static AdHocAccessKey getAdHocAccessKeyDefault()
   {
         return (AdHocAccessKey)defaultEnumeratedType(_valueSet());
     }


   /**
    * Get the set of states for EnumeratedTypes constructed from this class.
    *
    * @return EnumeratedType[] Array of states of EnumeratedTypes
    * corresponding to the constants of this class.
    */
    public static AdHocAccessKey[] getAdHocAccessKeySet()
   {
         AdHocAccessKey types[] = new AdHocAccessKey[_valueSet().length];
         System.arraycopy(valueSet, 0, types, 0, valueSet.length);
         return types;
     }


    /**
     * Get the set of states for EnumeratedTypes constructed from this
     * class.
     *
     * @return EnumeratedType[] Array of states of EnumeratedTypes
     * corresponding to the constants of this class.
     */
    public EnumeratedType[] getValueSet()
    {
        return getAdHocAccessKeySet();
    }


   protected EnumeratedType[] valueSet() {
         return _valueSet();
     }

   protected EnumeratedType[] getLocaleSet(Locale loc) {
         EnumeratedType[] localeSet = null;
         if ( localeSets == null ) {
               localeSets = new Hashtable();
           }
         else
           {
               localeSet = (EnumeratedType[])localeSets.get(loc);
           }
         if (localeSet == null) {
               try {
                     localeSet = initializeLocaleSet(loc);
                 }
               catch ( Throwable e ) {
                     throw new ExceptionInInitializerError(e);
                 }
               localeSets.put(loc, localeSet);
           }
         return localeSet;
     }

   static EnumeratedType[] initializeLocaleSet(Locale loc) throws Throwable {
   java.lang.reflect.Method factoryMethod = AdHocAccessKey.class.getMethod("newAdHocAccessKey", new Class[]{Integer.TYPE });
   return instantiateSet (factoryMethod, CLASS_RESOURCE, loc);
   }


}
