package wt.access;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _AccessPermissionType extends EnumeratedType
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.access.accessResource";
    static final String CLASSNAME = new AccessPermissionType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.access.AccessPermissionTypeRB";


    public static final AccessPermissionType GRANT = toAccessPermissionTypeConstant("0");
    public static final AccessPermissionType DENY = toAccessPermissionTypeConstant("1");
    public static final AccessPermissionType ABSOLUTE_DENY = toAccessPermissionTypeConstant("2");

    private static AccessPermissionType toAccessPermissionTypeConstant(String value) {
        try {
            return toAccessPermissionType(value);
        } catch (WTInvalidParameterException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

   static EnumeratedType[] _valueSet ( ) {

         if ( valueSet == null ) {

               synchronized ( _AccessPermissionType.class )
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
   public static AccessPermissionType newAccessPermissionType(int id) throws IllegalAccessException  {
         validateFriendship(id);
         return new AccessPermissionType();
     }

   /**
    *  Converts a String into a constant from this class.
    *
    * @param  s the constant expressed as a String.
    * @return  the constant for this String.
    */
   public static AccessPermissionType toAccessPermissionType(String s)
           throws WTInvalidParameterException 
   {
         return (AccessPermissionType)toEnumeratedType (s, _valueSet());
     }

   /**
    * Get the default state of an EnumeratedType created from this class.
    *
    * @return The state of an EnumeratedType corresponding to the
    * default constant of this class.
    */
    public static AccessPermissionType getAccessPermissionTypeDefault()
   {
         return (AccessPermissionType)defaultEnumeratedType(_valueSet());
     }


   /**
    * Get the set of states for EnumeratedTypes constructed from this class.
    *
    * @return EnumeratedType[] Array of states of EnumeratedTypes
    * corresponding to the constants of this class.
    */
    public static AccessPermissionType[] getAccessPermissionTypeSet()
   {
         AccessPermissionType types[] = new AccessPermissionType[_valueSet().length];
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
        return getAccessPermissionTypeSet();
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
   java.lang.reflect.Method factoryMethod = AccessPermissionType.class.getMethod("newAccessPermissionType", new Class[]{Integer.TYPE });
   return instantiateSet (factoryMethod, CLASS_RESOURCE, loc);
   }


}
