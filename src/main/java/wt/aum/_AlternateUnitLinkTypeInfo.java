/*
 * Supplies the generated base behaviour of AlternateUnitLinkTypeInfo: its class name as its string
 * form, its introspection class info, and an externalized form that carries only a version marker,
 * since the class declares no properties. writeExternal writes EXTERNALIZATION_VERSION_UID, and
 * readExternal reads that long back and hands it to readVersion. readVersion accepts only the
 * current ID and otherwise defers to readOldVersion, which here always throws
 * InvalidClassException. The datastore read and write forms do nothing.
 */
package wt.aum;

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

public abstract class _AlternateUnitLinkTypeInfo implements ObjectMappable, Externalizable
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.aum.aumResource";
  static final String CLASSNAME = wt.aum.AlternateUnitLinkTypeInfo.class.getName();
  
  /**
   * The string form is just the conceptual class name, so every instance prints the same text.
   */
  public String toString() {
    return getConceptualClassname();
  }
  
  public String getConceptualClassname() {
    return CLASSNAME;
  }
    
  public ClassInfo getClassInfo() throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  
  // ---------------------------------------------------------------------------
  // ----------- Externalizable Interface --------- Start ---------------------
  // ---------------------------------------------------------------------------
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

    /**
     * The stream holds nothing but this one long, and readExternal must read exactly one long to
     * stay aligned with it.
     */
    public void writeExternal (ObjectOutput output) throws IOException
    {
        // Identify the version ID

        long stream_version_id = EXTERNALIZATION_VERSION_UID;
        output.writeLong(stream_version_id);
    }

    public void readExternal (ObjectInput input)
        throws IOException, ClassNotFoundException
    {
        // Standard entry point for all reads.  Use the stream's version ID
        // to determine which readVersion method to use

        long stream_version_id = input.readLong ();

        // The cast requires the runtime object to be an AlternateUnitLinkTypeInfo. Both flags
        // start as false because this is the top-level read.
        readVersion ((wt.aum.AlternateUnitLinkTypeInfo) this, input, stream_version_id, false, false);
    }
    
    /**
     * There are no columns to write or read, so both datastore methods are empty.
     */
    public void writeExternal (PersistentStoreIfc store)
        throws SQLException, DatastoreException
    {
    }

    public void readExternal (PersistentRetrieveIfc retrieve)
        throws SQLException, DatastoreException
    {
    }
    
  
  
  
  /**
   * After the version ID there is nothing left to read, so this reports success at once.
   */
  boolean readVersion957977401221134810L (ObjectInput input,
				 long stream_version_id,
				 boolean internal_call)
	 throws IOException, ClassNotFoundException
  {
    return true;
  }

// ---------------------------------------------------------------------------
// ------------------------------------------------ readVersion method --------
// ---------------------------------------------------------------------------
    
    protected boolean readVersion (AlternateUnitLinkTypeInfo theExternalizableObject,
				ObjectInput input,
				long stream_version_id,
			       boolean call_done,
			       boolean did_read)
        throws IOException, ClassNotFoundException
    {
        boolean more_versions_to_read=true;
	// A stream written by this class carries 957977401221134810 and takes this branch without
	// touching readOldVersion.
	if (stream_version_id == EXTERNALIZATION_VERSION_UID) {
	    return readVersion957977401221134810L (input, stream_version_id, did_read);
	}
	// Unknown stream version: delegate to readOldVersion and request a rewrite
	more_versions_to_read = readOldVersion (input, stream_version_id, call_done, did_read);
	// This line runs only if readOldVersion returns instead of throwing. In that case, a read
	// through PDSObjectInput asks EvolvableHelper to rewrite the evolved blobbed object.
	if (  input instanceof PDSObjectInput  ) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	return more_versions_to_read;
    }
    
    boolean readOldVersion (ObjectInput input,
			    long stream_version_id,
			    boolean call_done,
			    boolean did_read)
        throws IOException, ClassNotFoundException
    {
        // The message names both IDs. For example, a stream holding 1 reports stream 1 against
        // local 957977401221134810.
        throw new InvalidClassException
	  (CLASSNAME,
	   "Local class not compatible:" +
	   " stream classdesc externalizationVersionUID="+stream_version_id+
	   " local class externalizationVersionUID="+AlternateUnitLinkTypeInfo.EXTERNALIZATION_VERSION_UID );
    }

  // ---------------------------------------------------------------------------
  // ----------- Externalizable Interface --------- Finish ---------------------
  // ---------------------------------------------------------------------------
  
}
