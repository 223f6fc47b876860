package wt.doc;

import java.io.IOException;
import java.io.ObjectInput;

import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.util.WTPropertyVetoException;

/** A class that represents the relationship between WTDocumentMaster and WTDocument.
 *
 * @see		WTDocumentMaster
 */
public abstract class _MasterIteration extends ForeignKeyLink implements java.io.Externalizable
{
	static final long serialVersionUID = 1;

	static final String
		RESOURCE = "wt.doc.docResource",
		CLASSNAME = MasterIteration.class.getName();

    public static final String MASTER_ROLE    = "master";
    public static final String ITERATION_ROLE  = "iteration";

	public WTDocumentMaster getMaster()
	{
		return (WTDocumentMaster) getRoleAObject();
	}

	public WTDocument getIteration()
	{
		return (WTDocument) getRoleBObject();
	}



	/** Sets the <code>wt.doc.MasterIteration</code> object's version object.
	 * @param  ref    A <code>wt.doc.WTDocument</code> referencing the <code>wt.doc.WTDocument</code>
	 *                                                version object.
	 *
	 * @exception WTPropertyVetoException
	 *                    Is thrown if the change is vetoed.
	 *
	 * @see	WTDocument
	 */
	protected void setIteration(
	    WTDocument ref)throws WTPropertyVetoException
    {
        // The iteration is stored as role B of the foreign-key link, and a veto raised by the link
        // reaches the caller unchanged.
        setRoleBObject(ref);
    }



	/** Gets the name of the conceptual class for this class.
	  * @return  The conceptual class name
	  */
	public String getConceptualClassname()
	{
		return CLASSNAME;
	}

	/** Retrieves the <b>ClassInfo</b> object for this class
	 *  @return the related ClassInfo object.
	 *  @exception WTIntrospectionException
	 */
	public ClassInfo getClassInfo() throws WTIntrospectionException
	{
		// The lookup is keyed by the conceptual class name, so a subclass that overrides
		// getConceptualClassname gets its own ClassInfo.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}


	/**
	 * gets the persistable type of an MasterIteration from its ClassInfo.
	 * @return  The type of the MasterIteration.
	 */
	public String getType ()
	{
	  try {
          return getClassInfo().getDisplayName ();
	      }
	   catch ( WTIntrospectionException e ) {
	       // If introspection fails, a name derived from the class name is returned instead of
	       // throwing, so getType always yields a string.
	       return wt.util.WTStringUtilities.tail (getConceptualClassname(), '.');
	       }
	}

  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    // The version marker is written first so readExternal can read it back before anything else
    // and pick the matching reader. This class adds no fields after the superclass data.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    super.writeExternal(output);
  }

  // this is needed to allow subclasses of this class be able to execute super.super.writeExternal()
  protected void super_writeExternal_MasterIteration(java.io.ObjectOutput output) throws java.io.IOException {
    super.writeExternal(output);
  }

  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    // This must consume exactly the long that writeExternal wrote ahead of the superclass data.
    long readSerialVersionUID = input.readLong();
    // Both flags are false, so the superclass data is read and the call is not treated as a
    // refresh.
    readVersion((MasterIteration)this, input, readSerialVersionUID, false, false);
  }

  // this is needed to allow subclasses of this class be able to execute super.super.readExternal()
  protected void super_readExternal_MasterIteration(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    super.readExternal(input);
  }

  /**
   * This class adds no columns of its own; only the superclass state is stored.
   */
  public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.writeExternal(output);
  }





  public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);


  }


    boolean readVersion2454203546147727912L(java.io.ObjectInput input, long readSerialVersionUID, boolean skipSuper) throws java.io.IOException, java.lang.ClassNotFoundException {

        // skipSuper lets a caller that has already read the superclass part avoid reading it
        // twice. The stream order is the marker, then the superclass data.
        if (!skipSuper) {
            super.readExternal(input);
        }

        return true;
    }



    protected boolean readVersion(MasterIteration readInto, java.io.ObjectInput input
                                  , long readSerialVersionUID, boolean skipSuper,
                                  boolean isRefresh) throws java.io.IOException, java.lang.ClassNotFoundException {

      int versionIndex = 1;

        // Only the current marker is read directly; any other value is handed to readOldVersion.
        if( readSerialVersionUID == EXTERNALIZATION_VERSION_UID ) {
            // readInto is not used; the stream is read into this object.
            return readVersion2454203546147727912L(input,readSerialVersionUID , isRefresh);
        }
        else {
            boolean fixup = readOldVersion(input, readSerialVersionUID, skipSuper,
                                           isRefresh);
            // For a persistent-store blob in an older layout, a rewrite in the current layout is
            // requested after a successful read.
            if( input instanceof wt.pds.PDSObjectInput ) {
                wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
            return fixup;
        }
    }

    // this is protected instead of private to allow subclasses to still be able to call through to this
    protected boolean super_readVersion_MasterIteration(_MasterIteration readInto, java.io.ObjectInput input
                                               , long readSerialVersionUID, boolean skipSuper,
                                               boolean isRefresh) throws java.io.IOException, java.lang.ClassNotFoundException {
      return super.readVersion(readInto, input, readSerialVersionUID, skipSuper, isRefresh);
    }

  boolean readOldVersion(ObjectInput input , long readSerialVersionUID , boolean skipSuper , boolean isRefresh ) throws IOException, ClassNotFoundException
  {
     // No older layouts are supported, so any other marker ends deserialization with an
     // InvalidClassException that reports both values.
     throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+readSerialVersionUID+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
     }


}
