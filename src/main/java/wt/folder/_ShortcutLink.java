/*
 * Supplies the shared base for ShortcutLink, a link between two objects. It reports the conceptual
 * class name, looks up introspection info and a display type, and handles externalization. A
 * version long is written ahead of the ObjectToObjectLink state. On read that long is checked by
 * readVersion, which reads the superclass state for the current version and hands any other
 * version to readOldVersion. Database store and retrieve go straight to the superclass, because no
 * fields are added here.
 */
package wt.folder;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectToObjectLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTStringUtilities;

/** Abstract base class for Persistable ShortcutLinks.
    For internal use only.
*/
public abstract class _ShortcutLink extends ObjectToObjectLink
    implements Shortcut, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.folder.folderResource";
    /**
     * Refers to the concrete ShortcutLink, so introspection and version-mismatch messages name the
     * subclass rather than this abstract base.
     */
    static final String CLASSNAME = ShortcutLink.class.getName();

  /** Externalization version identification. 
  *   For internal use only.
  **/
  public static final long EXTERNALIZATION_VERSION_UID =
    2538346186404157511L;

  public _ShortcutLink() {}

  /**
    @return The String name of the "conceptual" ShortcutLink class.
  **/
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    // The lookup key comes from getConceptualClassname, so overriding that method redirects this
    // lookup too.
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType () {
    try {
      // Uses the introspected display name and, on WTIntrospectionException, falls back to
      // WTStringUtilities.tail of the class name on '.', so getType does not throw.
      return getClassInfo().getDisplayName () ;
    } catch (WTIntrospectionException e) {
      return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  ///////////////////////////////////////////////////////////////////
  /// Externalization operations 
  //////////////////////////////////////////////////////////////////

  public void writeExternal(ObjectOutput output)
    throws IOException {
    // Readers take this long first to choose how to parse the rest, so it has to be written before
    // the superclass state.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   * Writes only the parent link state, leaving out the version long, for subclasses that manage
   * their own header.
   */
  protected void super_writeExternal_ShortcutLink(ObjectOutput output)
    throws IOException {
          super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException 
  {
    long version = input.readLong();
    // Passing false for both flags makes a matching version also read the ObjectToObjectLink
    // state.
    readVersion((ShortcutLink)this, input, version, false, false);
  }

  protected void super_readExternal_ShortcutLink (ObjectInput input)
    throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  ////////////////////////////////////////////////////////////////////////
  //// Persistence operations 
  ///////////////////////////////////////////////////////////////////////
  public void writeExternal (PersistentStoreIfc store)
     throws SQLException, DatastoreException {
       super.writeExternal( store );
   }


  public void readExternal (PersistentRetrieveIfc store)
    throws SQLException, DatastoreException {
      super.readExternal( store );
  }

////////////////////////////////////////////////////////////////////////
// Evolution Operations
////////////////////////////////////////////////////////////////////////
    boolean readVersion2538346186404157511L(ObjectInput input, long version,boolean thin) throws IOException, ClassNotFoundException {
        if(!thin)
        {
            // Skipped in thin mode; otherwise the parent state is the only data that follows the
            // version long.
            super.readExternal( input);
        }
        return true;
    }


   protected boolean readVersion(ShortcutLink teObj, ObjectInput input,long version,boolean thin,boolean obj)  throws IOException, ClassNotFoundException
   {
       boolean returnValue = true;
      // read super-class object
       if(version == EXTERNALIZATION_VERSION_UID)
       {
           // The obj flag becomes the reader's thin argument; readExternal passes false, so the
           // superclass state is read.
           return this.readVersion2538346186404157511L(input, version,obj);

       }
       
       if(version == EXTERNALIZATION_VERSION_UID)
       {
           return ((ShortcutLink)this).readVersion2538346186404157511L(input, version,obj);

       }
       
       // Versions that differ from EXTERNALIZATION_VERSION_UID come here, and this class's
       // readOldVersion throws InvalidClassException.
       returnValue = this.readOldVersion(input, version, thin, obj);
       if(input instanceof PDSObjectInput )
       {
        // Applies only when readOldVersion returns instead of throwing: PDS input then asks for
        // the blob to be stored again in the current layout.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
       }

       return returnValue;

  }

    /**
     * Exposes the ObjectToObjectLink readVersion to subclasses, bypassing the version check made
     * here.
     */
    protected boolean super_readVersion_ShortcutLink (_ShortcutLink teObj,
                                                  ObjectInput input, 
                                                  long version, 
                                                  boolean thin, 
                                                  boolean renamed)
    throws IOException, ClassNotFoundException {
	return super.readVersion( teObj, input, version, thin, renamed );
   }

   boolean readOldVersion(ObjectInput input,long version,boolean thin,boolean obj)  throws IOException, ClassNotFoundException {
      // Includes the stream version and the local version in the message so the mismatch is
      // visible from the exception alone.
      throw new InvalidClassException( CLASSNAME, "Local class not compatible: " +
		"stream classdesc externalizationVersionUID=" + version +
		" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }

}
