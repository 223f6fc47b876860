package wt.filter.common;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/**
 * Generated base of OrgFilter: class identity and externalization versioning.
 *
 */
public abstract class _OrgFilter extends IncludeOrExcludeStringFilter implements Externalizable {

   static final long serialVersionUID = 1;

   
   
   static final String RESOURCE  = "wt.filter.common.commonResource";
   /**
    * Names the concrete OrgFilter, not this abstract base; introspection and the version error
    * message both use it.
    */
   static final String CLASSNAME = wt.filter.common.OrgFilter.class.getName();

   
   
   /** If this object's structure changes, this static final number  
     * must be correspondingly changed.  See the version reading section below    
     **/
   public static final long EXTERNALIZATION_VERSION_UID = -5910657067002700556L;


   /**
    * Returns the conceptual class name of this object.
    */
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	/** 
     * getClassInfo helper method
	 **/
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}


   /**
	* Returns the display name of this object class, or the unqualified
    * class name if introspection fails.
	**/ 
   public String getType() {
      String s;
      try {                                                       
	      ClassInfo aClassInfo = getClassInfo();
          s = aClassInfo.getDisplayName();               
      } catch (WTIntrospectionException wie) { 
          // An introspection failure is not passed on; the fallback is the unqualified class name,
          // OrgFilter.
          s = WTStringUtilities.tail(getConceptualClassname(),'.');
      }
      return s;
   }

   
   
   /**
     * Writes the externalization version followed by the superclass state.
	 **/ 
   @Override
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version must go first: readExternal reads it back before any superclass data, so the
      // two orders must stay in step.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   };


      
   /**
     * Reads the externalization version and dispatches to readVersion.
	 **/ 
   @Override
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Both flags are false, so the current-version reader also restores the superclass state.
      readVersion( (OrgFilter) this, input, version, false, false);
   };


   

      
   /**
    * Stores the superclass state.
    *
    * @see wt.pds.PersistentStoreIfc
    **/ 
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException{
      super.writeExternal(output);
   }
      
   /**
    * Retrieves the superclass state.
    *
    * @see wt.pds.PersistentRetrieveIfc
    **/ 
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException{
      super.readExternal(input);

   }


   
	/** 
	* Reads data written with the current externalization version.
	*/  		
	boolean readVersion_5910657067002700556L( ObjectInput input, long version, boolean asUpgrade) throws IOException, ClassNotFoundException {
		// Regenerate super-class state:
		// Skip super-class data only if we are an upgrade (asUpgrade)
		if (!asUpgrade) {
			// With asUpgrade true nothing is read, since this class adds no fields of its own.
			super.readExternal(input);
		}
		return true;
	} // End readVersion_5910657067002700556L()



	/**
     * Call the appropriate reader based upon the version.
     * <br>
	 */
   protected boolean readVersion(OrgFilter obj,ObjectInput input,long version, boolean includeBaseCall, boolean onlySuper ) throws IOException,ClassNotFoundException {
		final boolean isUTD = true; // Is Up To Date
		// Only an exact match with the current version is readable; every other value goes to
		// readOldVersion, which throws.
		if (version == EXTERNALIZATION_VERSION_UID) {
			return readVersion_5910657067002700556L(input,version,onlySuper);
		
		}
		else {
			boolean answerIfBase = readOldVersion(input,version,includeBaseCall,onlySuper);
			// Reached only if readOldVersion returns instead of throwing, which it never does
			// here; a PDS read then asks for the evolved blob to be rewritten.
			if(input instanceof PDSObjectInput )  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return answerIfBase;
		} // End if of version is up-to-date
   }

/** 
* These _super_ methods give subclasses access to the superclass
* readers and writers.
*/

protected void super_readExternal_OrgFilter(ObjectInput input) throws IOException, ClassNotFoundException {
	super.readExternal(input);
}
 
protected void super_writeExternal_OrgFilter(ObjectOutput output) throws IOException {
	super.writeExternal(output);
}

 
protected boolean super_readVersion_OrgFilter(_OrgFilter obj, ObjectInput input, long version, boolean includeBaseCall, boolean undonable) throws IOException, ClassNotFoundException {
	return super.readVersion(obj, input, version,includeBaseCall,undonable);
}

   
	/**
     * Rejects data written with an unknown externalization version.
     */ 	
   boolean readOldVersion(ObjectInput input, long version, boolean includeBaseCall, boolean undonable) throws IOException,ClassNotFoundException {
		// Thrown for any version but the current one; the message carries both values.
		throw new InvalidClassException(CLASSNAME,"Local class not compatible: " +"stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   } // End readOldVersion

   
   	
} // End of class
