package wt.access;

import java.util.Hashtable;
import java.util.Locale;

import wt.conflict.ConflictType;
import wt.fc.EnumeratedType;
import wt.util.WTInvalidParameterException;

public abstract class _AccessControlConflictType extends ConflictType
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.access.accessResource";
    /**
     * Computed by constructing an instance during static initialization.
     */
    static final String CLASSNAME = new AccessControlConflictType().getClass().getName();
    static final String CLASS_RESOURCE = "wt.access.AccessControlConflictTypeRB";


    static Hashtable localeSets;
    /**
     * Volatile so the double-checked null test in _valueSet sees a fully built array from another
     * thread.
     */
    private static volatile EnumeratedType valueSet[];

   static EnumeratedType[] _valueSet ( ) {

         if ( valueSet == null ) {

               synchronized ( _AccessControlConflictType.class )
               {
                     try
                     {
                           if ( valueSet == null )
                           {
                                 // The base set is built with a null locale.
                                 valueSet = initializeLocaleSet(null);
                           }
                     }
                     catch (Throwable t)
                     {
                           // Any failure while building the set surfaces as
                           // ExceptionInInitializerError.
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
   public static AccessControlConflictType newAccessControlConflictType(int id) throws IllegalAccessException  {
         // The id is used only for validateFriendship; every call builds a new instance.
         validateFriendship(id);
         return new AccessControlConflictType();
     }

   /**
    *  Converts a String into a constant from this class.
    *
    * @param  s the constant expressed as a String.
    * @return  the constant for this String.
    */
   public static AccessControlConflictType toAccessControlConflictType(String s)
           throws WTInvalidParameterException 
   {
         return (AccessControlConflictType)toEnumeratedType (s, _valueSet());
     }

   /**
    * Get the default state of an EnumeratedType created from this class.
    *
    * @return The state of an EnumeratedType corresponding to the
    * default constant of this class.
    */
    public static AccessControlConflictType getAccessControlConflictTypeDefault()
   {
         return (AccessControlConflictType)defaultEnumeratedType(_valueSet());
     }


   /**
    * Get the set of states for EnumeratedTypes constructed from this class.
    *
    * @return EnumeratedType[] Array of states of EnumeratedTypes
    * corresponding to the constants of this class.
    */
    public static AccessControlConflictType[] getAccessControlConflictTypeSet()
   {
         AccessControlConflictType types[] = new AccessControlConflictType[_valueSet().length];
         // _valueSet() in the length expression initializes valueSet before it is copied. Callers
         // get a copy, not the shared array.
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
        return getAccessControlConflictTypeSet();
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
         // Built on the first request for a locale, then cached in localeSets.
         if (localeSet == null) {
               try {
                     localeSet = initializeLocaleSet(loc);
                 }
               catch ( Throwable e ) {
                     // Surface the failure with its original cause.
                     throw new ExceptionInInitializerError(e);
                 }
               localeSets.put(loc, localeSet);
           }
         return localeSet;
     }

   static EnumeratedType[] initializeLocaleSet(Locale loc) throws Throwable {
   // The factory is found by reflection, by name and int parameter, so renaming
   // newAccessControlConflictType or changing its signature breaks every set lookup.
   java.lang.reflect.Method factoryMethod = AccessControlConflictType.class.getMethod("newAccessControlConflictType", new Class[]{Integer.TYPE });
   return instantiateSet (factoryMethod, CLASS_RESOURCE, loc);
   }


}
