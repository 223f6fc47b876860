/*
 * Provides the externalization shell for SubFolderTypeInfo, an ObjectMappable that has no state of
 * its own. Its serialized form is a single version long that is checked on read, and its database
 * store and retrieve operations do nothing. toString and the introspection lookup both go through
 * the conceptual class name.
 */
package wt.folder;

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

/** Abstract base class for ObjectMappable SubFolderTypeInfos.
    For internal use only.
*/
public abstract class _SubFolderTypeInfo implements ObjectMappable, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.folder.folderResource";
    static final String CLASSNAME = SubFolderTypeInfo.class.getName();

  /** Externalization version identification. 
  *   For internal use only.
  **/
  public static final long EXTERNALIZATION_VERSION_UID =
    957977401221134810L;

  public _SubFolderTypeInfo() {}



    public String toString() {
        // Returns the concrete class name, because there are no field values to show.
        return getConceptualClassname();
    }

  /**
    @return The String name of the "conceptual" SubFolderTypeInfo class.
  **/
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  ///////////////////////////////////////////////////////////////////
  /// Externalization operations 
  //////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput output)
    throws IOException {
    // Only the version long is written, so readExternal must read exactly this one value and
    // nothing more.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException 
  {
    long version = input.readLong();
    // The flags have no effect on a matching version, since the reader has nothing further to
    // read.
    readVersion((SubFolderTypeInfo)this, input, version, false, false);
  }

  ////////////////////////////////////////////////////////////////////////
  //// Persistence operations 
  ///////////////////////////////////////////////////////////////////////
  public void writeExternal (PersistentStoreIfc store)
     throws SQLException, DatastoreException {
   }


  /**
   * Like the store method above, retrieval reads no columns, because the class maps no attributes.
   */
  public void readExternal (PersistentRetrieveIfc store)
    throws SQLException, DatastoreException {
  }

////////////////////////////////////////////////////////////////////////
// Evolution Operations
////////////////////////////////////////////////////////////////////////
    boolean readVersion957977401221134810L(ObjectInput input, long version,boolean thin) throws IOException, ClassNotFoundException {

        // A matching version needs no further reads, so the reader reports success straight away.
        return true;
    }


   protected boolean readVersion(SubFolderTypeInfo teObj, ObjectInput input,long version,boolean thin,boolean obj)  throws IOException, ClassNotFoundException
   {
       boolean returnValue = true;
       if(version == EXTERNALIZATION_VERSION_UID)
       {
           return this.readVersion957977401221134810L(input, version,obj);
       }
       // Any version other than EXTERNALIZATION_VERSION_UID goes to readOldVersion, which here
       // throws InvalidClassException.
       returnValue = this.readOldVersion(input, version, thin, obj);
       if(input instanceof PDSObjectInput )
       {
        // Only when readOldVersion returns normally does PDS-backed input ask for the blob to be
        // rewritten in the current format.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
       }

       return returnValue;

  }

   boolean readOldVersion(ObjectInput input,long version,boolean thin,boolean obj)  throws IOException, ClassNotFoundException {
      // Names both the stream and the local version so a mismatch can be diagnosed from the
      // exception text.
      throw new InvalidClassException( CLASSNAME, "Local class not compatible: " +
		"stream classdesc externalizationVersionUID=" + version +
		" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }

}
