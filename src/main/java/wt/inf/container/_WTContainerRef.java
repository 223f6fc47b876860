package wt.inf.container;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;

/**
 * A WTContainerRef is an altenate, String based identifier for a WTContainer.
 */
public  abstract class _WTContainerRef extends wt.fc.CachedObjectReference implements wt.util.Evolvable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.inf.container.containerResource";
  static final String CLASSNAME = WTContainerRef.class.getName();

  public static final String DESCRIPTION = "description";
  /**
   * A value of -1 is kept as the limit for description.
   */
  static int DESCRIPTION_UPPER_LIMIT = -1;

  /**
   * Description of the container referenced.
   */
  String description;
  /**
   * Description of the container referenced.
   */
  public String getDescription() {
    return description;
  }

  public static final String NAME = "name";
  static int NAME_UPPER_LIMIT = -1;

  /**
   * Name of the container referenced. 
   */
  String name;
  /**
   * Name of the container referenced. 
   */
  public String getName() {
    return name;
  }


  /**
   * "getter" method for abstract attribute.  By default, this method should delegate
   * to the versionified conceptual class. E.g. if the object is of conceptual class
   * "wt.doc.WTDocument", the implementation of this method should return the string
   * "wt.doc.WTDocument".  getClassInfo() also delegates to this.  getConceptualClassname()
   * is provided because this value will be the correct value of "classname" in the meta-data.
   * In contrast, getClass().getName() would include the effects of generalization and versionification,
   * something no one wants to display to a client.
   * <p>
   *
   * @return String
   */
  public String getConceptualClassname() {
    return CLASSNAME;
  }

  /**
   * Metadata associated with the container referenced.  Metadata is maintained
   * by <B>WTIntrospector</B>.
   *
   * @return ClassInfo
   * @throws WTIntrospectionException
   */
  public ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
  }

   /**
    * Set the version ID in an externalized form for this class.
    *
    * @param -  output stream
    * @exception - IOException - If I/O errors occur
    */
  public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    // The version ID is written before the superclass data so readExternal can read it first and
    // pick the matching reader; changing this order breaks every stored stream.
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
      // Description and name are skipped for persistent-store output, so they travel only in plain
      // serialization; readVersion474185184433863156L mirrors this check and the two must stay in
      // step.
      output.writeObject(description);
      output.writeObject(name);
    }
  }

  protected void super_writeExternal_WTContainerRef(java.io.ObjectOutput output) throws java.io.IOException {
    super.writeExternal(output);
  }

   /**
    * Get externalized version ID.  If later version ID found -
    * read the new blobbed object - else read the old external format.
    *
    * @param -  input stream
    * @exception - IOException - If I/O errors occur
    * @exception - ClassNotFoundException - If no class can be found for specific object data
    */

  public void readExternal(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    long externalizationVersionUID = input.readLong();
    // The boolean flags are false because the superclass data has not been read yet and no delay
    // is requested.
    readVersion((wt.inf.container.WTContainerRef)this, input, externalizationVersionUID,false,false);
  }

  protected void super_readExternal_WTContainerRef(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
    super.readExternal(input);
  }

  public void writeExternal(wt.pds.PersistentStoreIfc output)
    throws   java.sql.SQLException, wt.pom.DatastoreException {
    super.writeExternal(output);
  }


  public void readExternal(wt.pds.PersistentRetrieveIfc input)
    throws   java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);
  }


  /**
   * Reads the layout written by writeExternal for this version: superclass data unless already
   * read, then description and name in that same order, except for persistent-store input.
   */
  boolean readVersion474185184433863156L(java.io.ObjectInput input, long versionIdentifier, boolean readSuperBlob) throws java.io.IOException, java.lang.ClassNotFoundException {
    // When readSuperBlob is true the superclass data was consumed earlier, and reading it again
    // would shift the stream.
    if (!readSuperBlob)  {
      super.readExternal(input);
    }

    if (!(input instanceof wt.pds.PDSObjectInput)) {
      description = (String)input.readObject();
      name = (String)input.readObject();
    }
    return true;
}


  /**
   * Dispatches on the version ID read from the stream; only the current
   * EXTERNALIZATION_VERSION_UID is read directly, and any other value goes to readOldVersion.
   */
  protected boolean readVersion(wt.inf.container.WTContainerRef pc, java.io.ObjectInput input, long versionIdentifierA,boolean needToDelay,boolean readSuperBlob) throws java.io.IOException, java.lang.ClassNotFoundException {
    /*
     * This method decides what do to given the version of the class which serialized the object.
     * The current implementation is simple-minded, but it may need to get more sophisticated as
     * the versionification requirements of the container grow.
     *
     * needToDelay - if the super's redBlob may delay the object
     * readSuperBlob - if the super's blob has already been read
     */

    if  ((( versionIdentifierA == 474185184433863156l)))  {
      return readVersion474185184433863156L(input, versionIdentifierA,readSuperBlob);
    }

    if  ((( versionIdentifierA == 474185184433863156l)))  {
      return ((wt.inf.container.WTContainerRef)this).readVersion474185184433863156L(input, versionIdentifierA,readSuperBlob);
    }

    boolean needToDelayA = readOldVersion(input, versionIdentifierA,needToDelay,readSuperBlob);
    // Reached only if readOldVersion returns, so an evolved object from the persistent store asks
    // to be rewritten in the current layout.
    if (input instanceof wt.pds.PDSObjectInput ) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
return needToDelayA;
  }


  protected boolean super_readVersion_WTContainerRef(_WTContainerRef pc, java.io.ObjectInput input, long versionIdentifierB,boolean needToDelay,boolean readSuperBlob) throws java.io.IOException, java.lang.ClassNotFoundException {
    return   super.readVersion(pc,input,versionIdentifierB,needToDelay,readSuperBlob);
  }


  boolean readOldVersion(java.io.ObjectInput input, long versionIdentifier, boolean needToDelay,boolean readSuperBlob) throws java.io.IOException, java.lang.ClassNotFoundException {

    // Every version ID other than the current one is rejected here, so a stream from an unknown
    // layout fails with InvalidClassException instead of being misread.
    throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+versionIdentifier+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }


  /**
   * Must match the value tested in readVersion; changing it alone makes every stream written
   * before the change fail in readOldVersion.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156l;
}
