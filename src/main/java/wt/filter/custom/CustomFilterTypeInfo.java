package wt.filter.custom;

import com.ptc.windchill.annotations.metadata.GenAsObjectMappable;
import com.ptc.windchill.annotations.metadata.Serialization;

import wt.util.WTException;

/**
 * No mapped properties are declared, matching the base class, which externalizes only its version.
 */
@GenAsObjectMappable(properties = {
    
}, serializable = Serialization.EXTERNALIZABLE_BASIC)
public class CustomFilterTypeInfo extends _CustomFilterTypeInfo {
   
   static final long serialVersionUID = 1;
  
    /**  This constant defines the size of the columns that store string values.
      */
   public static final int STRING_COLUMN_SIZE = 500;
   //------------------------------------------------------------------------------------
   //  Creation Support
   //------------------------------------------------------------------------------------
   
   /**
    * The public static constructor to generate a Custom Filter Type Info
    * object.  It creates the object and then runs its initialize method.
    * 
    * @return The new CustomFilterTypeInfo object
    * @exception wt.util.WTException if initialization fails
    * @see #initialize
    */
   
   public static CustomFilterTypeInfo newCustomFilterTypeInfo() throws WTException {
      // Create instances through this factory so initialize always runs.
      CustomFilterTypeInfo theCustomFilterTypeInfo = new CustomFilterTypeInfo();
      // initialize runs after construction; if it throws WTException, no object is returned.
      theCustomFilterTypeInfo.initialize();
      return theCustomFilterTypeInfo;
   }
   
   /**
    * Lets subclasses of the CustomFilterTypeInfo initialize themselves after
    * construction.  This method is invoked by the newCustomFilterTypeInfo() method.
    * <br>
    * @exception wt.util.WTException if initialization fails
    * @see #newCustomFilterTypeInfo
    */
   protected void initialize() throws WTException {
   }


} // End of class
