/*
 * Gives a link type-info object with no fields of its own a persistence and stream form. The
 * stream form holds only a version number, and on read that number is checked against this class's
 * number before anything else happens. The store form writes and reads nothing. The class name
 * used for display and introspection is the concrete subclass's.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Abstract superclass of WTPartAlternateLinkTypeInfo.
 */
public abstract class _WTPartAlternateLinkTypeInfo implements ObjectMappable, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.part.partResource";
   /**
    * Names the concrete subclass, so toString and the version-mismatch message report it.
    */
   static final String CLASSNAME = WTPartAlternateLinkTypeInfo.class.getName();

   public _WTPartAlternateLinkTypeInfo() {
   }


   /**
    * String representation: the conceptual class name.
    **/
   public String toString()  { return getConceptualClassname(); }


   /**
    * Get the conceptual class name for an instance.
    **/
   public String getConceptualClassname()  { return CLASSNAME; }


   /**
    * Returns the class info object representing the class.
    * @return ClassInfo
    **/
   public ClassInfo getClassInfo ()
      throws WTIntrospectionException
   {
      return WTIntrospector.getClassInfo( getConceptualClassname() );
   }

   /**
    * This is the only content in the stream form; readVersion compares it with the value read
    * back.
    */
   public static final long EXTERNALIZATION_VERSION_UID =  957977401221134810L;

/**
 * Writes the externalization version to a stream.
 **/
   public void writeExternal( ObjectOutput output )
      throws IOException
   {
      // Just the version is written; the class has no fields to follow it.
      output.writeLong( EXTERNALIZATION_VERSION_UID );

   }

/**
 * Reads the externalization version from a stream.
 **/
   public void readExternal( ObjectInput input )
      throws IOException, ClassNotFoundException
   {
      // The version is read first and passed on for checking.
      long transientVUID = input.readLong();
      readVersion( (WTPartAlternateLinkTypeInfo)this,input,transientVUID,false,false );
   }


   /**
    * Empty because the store form has no fields to write.
    */
   public void writeExternal( PersistentStoreIfc output )
      throws SQLException, DatastoreException
   {


   }

   /**
    * Empty to match writeExternal; nothing is read back from the store.
    */
   public void readExternal( PersistentRetrieveIfc input )
      throws SQLException, DatastoreException
   {


   }



   // Dispatches on the stream's externalization version; unknown versions go to readOldVersion.
   protected boolean readVersion(WTPartAlternateLinkTypeInfo theExternalizable, ObjectInput input,
      long vuid,boolean passItOn,boolean localOnly)
      throws IOException, ClassNotFoundException {

      int localVersion = 1;;
      // A matching version goes to a reader that consumes nothing more.
      if (EXTERNALIZATION_VERSION_UID == vuid) {
        return readVersion957977401221134810L(input,vuid,localOnly);
      }
     // A mismatch goes to readOldVersion, which throws here, so the rewrite request below is
     // reached only if readOldVersion returns instead.
     boolean back =  readOldVersion(input,  vuid,  passItOn,  localOnly);
      if (input instanceof PDSObjectInput) {
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return back;
   }

   boolean readVersion957977401221134810L(ObjectInput input, long vuid, boolean passItOn) throws IOException, ClassNotFoundException {

     // Returns true without reading, since the current layout is the version number alone.
     return true;
   }

   boolean readOldVersion(ObjectInput input, long vuid, boolean passItOn, boolean localOnly) throws IOException, ClassNotFoundException {
      // Any unknown version stops deserialization and names both version ids.
      throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + vuid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
   
}
