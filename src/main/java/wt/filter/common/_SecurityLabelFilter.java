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
 * Generated base of SecurityLabelFilter: class identity and externalization versioning.
 *
 */
public abstract class _SecurityLabelFilter extends IncludeOrExcludeStringFilter implements Externalizable {

   static final long serialVersionUID = 1;

   
   
   static final String RESOURCE  = "wt.filter.common.commonResource";
   /**
    * The concrete SecurityLabelFilter name, used for the introspection lookup and in the
    * incompatibility message.
    */
   static final String CLASSNAME = SecurityLabelFilter.class.getName();


   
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
         // If introspection fails, getType still returns a name: the unqualified class name,
         // SecurityLabelFilter.
         s = WTStringUtilities.tail(getConceptualClassname(),'.');
      }
      return s;
   }



   /**
     * Writes the externalization version followed by the superclass state.
    **/ 
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version long precedes the superclass data; readExternal expects exactly this order.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
   };



   /**
     * Reads the externalization version and dispatches to readVersion.
    **/ 
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException { 
      long version = input.readLong();
      // Passing false for onlySuper means the superclass fields are read as well.
      readVersion( (SecurityLabelFilter) this, input, version, false, false);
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
         // Skipped when reading as an upgrade; the class has no fields of its own, so nothing else
         // is read.
         super.readExternal(input);
      }
      return true;
   } // End readVersion_5910657067002700556L()



   /**
     * Call the appropriate reader based upon the version.
     * <br>
    */
   protected boolean readVersion(SecurityLabelFilter obj,ObjectInput input,long version, boolean includeBaseCall, boolean onlySuper ) throws IOException,ClassNotFoundException {
      final boolean isUTD = true; // Is Up To Date
      // Any stream version other than EXTERNALIZATION_VERSION_UID is rejected, so changing that
      // constant makes previously written data unreadable here.
      if (version == EXTERNALIZATION_VERSION_UID) {
         return readVersion_5910657067002700556L(input,version,onlySuper);

      }
      else {
         boolean answerIfBase = readOldVersion(input,version,includeBaseCall,onlySuper);
         // Runs only when readOldVersion returns normally; as written it always throws, so this is
         // not reached. For PDS input it requests a rewrite of the evolved blobbed object.
         if(input instanceof PDSObjectInput )  EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         return answerIfBase;
      } // End if of version is up-to-date
   }

   /**
    * These _super_ methods give subclasses access to the superclass
    * readers and writers.
    */

   protected void super_readExternal_SecurityLabelFilter(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   protected void super_writeExternal_SecurityLabelFilter(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }


   protected boolean super_readVersion_SecurityLabelFilter(_SecurityLabelFilter obj, ObjectInput input, long version, boolean includeBaseCall, boolean undonable) throws IOException, ClassNotFoundException {
      // Hands the read to the superclass's versioned reader with the flags unchanged.
      return super.readVersion(obj, input, version,includeBaseCall,undonable);
   }


   /**
    * Rejects data written with an unknown externalization version.
    */  
   boolean readOldVersion(ObjectInput input, long version, boolean includeBaseCall, boolean undonable) throws IOException,ClassNotFoundException {
      // Fails deserialization with the stream's version and the local one in the message.
      throw new InvalidClassException(CLASSNAME,"Local class not compatible: " +"stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   } // End readOldVersion


} // End of class
