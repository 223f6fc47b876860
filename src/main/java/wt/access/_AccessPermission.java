package wt.access;

import java.util.Hashtable;
import java.util.Locale;

import wt.fc.EnumeratedType;

public abstract class _AccessPermission extends EnumeratedType
{
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.access.accessResource";
    static final String CLASSNAME = new AccessPermission().getClass().getName();
    static final String CLASS_RESOURCE = "wt.access.AccessPermissionRB";


    static Hashtable localeSets;
    private static volatile EnumeratedType valueSet[];

   static EnumeratedType[] _valueSet ( ) {

         if ( valueSet == null ) {

               synchronized ( _AccessPermission.class )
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
   public static AccessPermission newAccessPermission(int id) throws IllegalAccessException  {
         validateFriendship(id);
         return new AccessPermission();
     }

   /**
    * Get the default state of an EnumeratedType created from this class.
    *
    * @return The state of an EnumeratedType corresponding to the
    * default constant of this class.
    */
    public static AccessPermission getAccessPermissionDefault()
   {
         return (AccessPermission)defaultEnumeratedType(_valueSet());
     }


   /**
    * Get the set of states for EnumeratedTypes constructed from this class.
    *
    * @return EnumeratedType[] Array of states of EnumeratedTypes
    * corresponding to the constants of this class.
    */
    public static AccessPermission[] getAccessPermissionSet()
   {
         AccessPermission types[] = new AccessPermission[_valueSet().length];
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
        return getAccessPermissionSet();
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
   java.lang.reflect.Method factoryMethod = AccessPermission.class.getMethod("newAccessPermission", new Class[]{Integer.TYPE });
   return instantiateSet (factoryMethod, CLASS_RESOURCE, loc);
   }


}
