package wt.inf.container;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;

/**
 * A WTContainerTemplateRef is an altenate, String based identifier for a WTContainerTemplate.
 */
public  abstract class _WTContainerTemplateRef extends wt.fc.CachedObjectReference implements wt.util.Evolvable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.inf.container.containerResource";
  static final String CLASSNAME = WTContainerTemplateRef.class.getName();

  public static final String DESCRIPTION = "description";
  static int DESCRIPTION_UPPER_LIMIT = -1;

  /**
   * Description of the container template referenced.
   */
  String description;
  /**
   * Description of the container template referenced.
   */
  public String getDescription() {
    return description;
  }

  public static final String NAME = "name";
  static int NAME_UPPER_LIMIT = -1;

  /**
   * Name of the container template referenced.
   */
  String name;
  /**
   * Name of the container template referenced.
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
    // The version ID is written first, before the superclass data, since readExternal reads it
    // first to choose the reader for the remaining bytes.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    // Description and name go only to non-persistent-store output; readVersion474185184433863156L
    // skips them under the matching input check, so both tests must change together.
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
      output.writeObject(description);
      output.writeObject(name);
    }
  }

  protected void super_writeExternal_WTContainerTemplateRef(java.io.ObjectOutput output) throws java.io.IOException {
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
    // Both flags are false: the superclass data is still unread and no delay is requested at this
    // entry point.
    readVersion((wt.inf.container.WTContainerTemplateRef)this, input, externalizationVersionUID,false,false);
  }

  protected void super_readExternal_WTContainerTemplateRef(java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException {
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
   * Reads this version's layout in the order writeExternal wrote it: superclass data unless
   * already read, then description, then name.
   */
  boolean readVersion474185184433863156L(java.io.ObjectInput input, long versionIdentifier, boolean readSuperBlob) throws java.io.IOException, java.lang.ClassNotFoundException {
    // readSuperBlob true means a caller already consumed the superclass data; reading it again
    // would misalign the fields that follow.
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
   * Only the current version ID is read directly; every other ID falls through to readOldVersion,
   * which throws.
   */
  protected boolean readVersion(wt.inf.container.WTContainerTemplateRef pc, java.io.ObjectInput input, long versionIdentifierA,boolean needToDelay,boolean readSuperBlob) throws java.io.IOException, java.lang.ClassNotFoundException {
    /*
     * This method decides what do to given the version of the class which serialized the object.
     * The current implementation is simple-minded, but it may need to get more sophisticated as
     * the versionification requirements of the wtcontainertemplate grow.
     *
     * needToDelay - if the super's redBlob may delay the object
     * readSuperBlob - if the super's blob has already been read
     */

    if  ((( versionIdentifierA == 474185184433863156l)))  {
      return readVersion474185184433863156L(input, versionIdentifierA,readSuperBlob);
    }

    if  ((( versionIdentifierA == 474185184433863156l)))  {
      return ((wt.inf.container.WTContainerTemplateRef)this).readVersion474185184433863156L(input, versionIdentifierA,readSuperBlob);
    }

    boolean needToDelayA = readOldVersion(input, versionIdentifierA,needToDelay,readSuperBlob);
    // This line runs only if readOldVersion returns normally, and then asks for persistent-store
    // objects to be rewritten in the current form.
    if (input instanceof wt.pds.PDSObjectInput ) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
return needToDelayA;
  }


  protected boolean super_readVersion_WTContainerTemplateRef(_WTContainerTemplateRef pc, java.io.ObjectInput input, long versionIdentifierB,boolean needToDelay,boolean readSuperBlob) throws java.io.IOException, java.lang.ClassNotFoundException {
    return   super.readVersion(pc,input,versionIdentifierB,needToDelay,readSuperBlob);
  }


  boolean readOldVersion(java.io.ObjectInput input, long versionIdentifier, boolean needToDelay,boolean readSuperBlob) throws java.io.IOException, java.lang.ClassNotFoundException {

    // No older layout is supported, so any non-matching version ID ends deserialization here with
    // both the stream's ID and the local ID in the message.
    throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID="+versionIdentifier+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
  }


  /**
   * readVersion compares against this literal; bumping it without adding a reader for the old
   * value makes all existing streams unreadable.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156l;
}
