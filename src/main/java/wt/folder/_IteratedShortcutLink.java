/*
 * Supplies the shared base for IteratedShortcutLink: it reports the conceptual class name,
 * resolves introspection info and a display type, and reads and writes the externalized form.
 * Writing puts a version long ahead of the superclass state. readExternal reads that long back and
 * hands it to readVersion, which reads the superclass state when the version matches and otherwise
 * defers to readOldVersion. Database store and retrieve pass straight to ObjectToVersionLink,
 * since this class adds no fields of its own.
 */
package wt.folder;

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
import wt.vc.ObjectToVersionLink;

/** Abstract base class for Persistable IteratedShortcutLinks.
    For internal use only.
*/
public abstract class _IteratedShortcutLink extends ObjectToVersionLink
    implements Shortcut, Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.folder.folderResource";
    /**
     * Holds the concrete IteratedShortcutLink name rather than this abstract class, so
     * introspection lookups and error messages refer to the subclass type.
     */
    static final String CLASSNAME = IteratedShortcutLink.class.getName();

  /** Externalization version identification. 
  *   For internal use only.
  **/
  public static final long EXTERNALIZATION_VERSION_UID =
    -3060132777145846922L;

  public _IteratedShortcutLink() {}

  /**
    @return The String name of the "conceptual" IteratedShortcutLink class.
  **/
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    // Looks up metadata by the conceptual name, so a subclass that overrides
    // getConceptualClassname also changes which class info comes back.
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType () {
    try {
      // Prefers the display name from introspection; if that lookup throws, the catch returns
      // WTStringUtilities.tail of the class name on '.', so callers get a name instead of an
      // exception.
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
    // The version long must come before the superclass data because readExternal reads it first to
    // choose a reader; reordering would break reading of existing streams.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   * Lets a subclass write the parent link state without the version long this class puts in front
   * of it.
   */
  protected void super_writeExternal_IteratedShortcutLink(ObjectOutput output)
    throws IOException {
          super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException 
  {
    long version = input.readLong();
    // Both flags are false, so on a matching version the superclass state is read from the stream
    // as well.
    readVersion((IteratedShortcutLink)this, input, version, false, false);
  }

  protected void super_readExternal_IteratedShortcutLink (ObjectInput input)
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
    boolean readVersion_3060132777145846922L(ObjectInput input, long version,boolean thin) throws IOException, ClassNotFoundException {
        // With thin true the superclass state is skipped; this class has no fields of its own, so
        // nothing else is read either way.
        if(!thin)
        {
            super.readExternal( input);
        }
        return true;
    }


   protected boolean readVersion(IteratedShortcutLink teObj, ObjectInput input,long version,boolean thin,boolean obj)  throws IOException, ClassNotFoundException
   {
       boolean returnValue = true;
      // read super-class object
       if(version == EXTERNALIZATION_VERSION_UID)
       {
           // The obj argument is passed as the reader's thin flag; coming from readExternal it is
           // false, so super.readExternal runs.
           return this.readVersion_3060132777145846922L(input, version,obj);

       }
       
       if(version == EXTERNALIZATION_VERSION_UID)
       {
           return ((IteratedShortcutLink)this).readVersion_3060132777145846922L(input, version,obj);

       }
       
       // Any version other than EXTERNALIZATION_VERSION_UID ends up here, and readOldVersion in
       // this class throws InvalidClassException.
       returnValue = this.readOldVersion(input, version, thin, obj);
       if(input instanceof PDSObjectInput )
       {
        // Reached only if readOldVersion returns normally; for PDS-backed input it asks for the
        // stored blob to be rewritten in the current format.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
       }

       return returnValue;

  }

    /**
     * Gives subclasses direct access to the ObjectToVersionLink version reader, without this
     * class's version check.
     */
    protected boolean super_readVersion_IteratedShortcutLink (_IteratedShortcutLink teObj,
                                                  ObjectInput input, 
                                                  long version, 
                                                  boolean thin, 
                                                  boolean renamed)
    throws IOException, ClassNotFoundException {
	return super.readVersion( teObj, input, version, thin, renamed );
   }

   boolean readOldVersion(ObjectInput input,long version,boolean thin,boolean obj)  throws IOException, ClassNotFoundException {
      // The message carries both the stream and the local version numbers, so a mismatch can be
      // traced to the data that caused it.
      throw new InvalidClassException( CLASSNAME, "Local class not compatible: " +
		"stream classdesc externalizationVersionUID=" + version +
		" local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID );
    }

}
