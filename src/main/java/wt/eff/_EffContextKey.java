package wt.eff;

/**
 * Base for EffContextKey. The stream form is a long EXTERNALIZATION_VERSION_UID followed by the
 * SemanticKey data, and writeExternal and readExternal must keep that order.
 */
public abstract class _EffContextKey extends wt.fc.SemanticKey implements java.io.Externalizable
{
  static final long serialVersionUID = 1;
  /**
   * Changing this value makes streams written with the old value unreadable, because no other
   * version is accepted.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -1778671484283654361L;

  static final String RESOURCE = "wt.eff.effResource";

  /**
   * Holds the concrete EffContextKey name, not this abstract base, so introspection and error
   * messages use that name.
   */
  static final String CLASSNAME = EffContextKey.class.getName ();

  public _EffContextKey ()
  {
  }

  /**
   * Retrieves the conceptual class name for this object.
   */
  public String getConceptualClassname ()
  {
    return CLASSNAME;
  }

  /**
   * Returns the Class Info for this object.
   **/
  public wt.introspection.ClassInfo getClassInfo () throws wt.introspection.WTIntrospectionException
  {
    return wt.introspection.WTIntrospector.getClassInfo (getConceptualClassname ());
  }

  /**
   * Returns the display name of this class, or the unqualified conceptual
   * class name if introspection fails.
   **/
  public String getType ()
  {
    try
    {
      return getClassInfo().getDisplayName();
    }
    catch (wt.introspection.WTIntrospectionException e)
    {
      // Falls back to the text after the last dot. For example, "wt.eff.EffContextKey" gives
      // "EffContextKey".
      return wt.util.WTStringUtilities.tail (getConceptualClassname (), '.');
    }
  }

  public void writeExternal (java.io.ObjectOutput output) throws java.io.IOException
  {
    output.writeLong (EXTERNALIZATION_VERSION_UID);
    super.writeExternal (output);
  }

  /**
   * This is provided for use by the subclass when writeExternal() needs
   * to explicitly call its superclass' writeExternal() method.
   * This method should only be called from within the subclass's writeExternal() method.
   */
  protected void super_writeExternal_EffContextKey (java.io.ObjectOutput output) throws java.io.IOException
  {
    super.writeExternal (output);
  }

  public void readExternal (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    long input_version = input.readLong ();
    // The cast selects the EffContextKey overload. Passing false for the changed flag means the
    // superclass data is always read on this path.
    readVersion ((EffContextKey)this, input, input_version, false, false);
  }

  /**
   * This is provided for use by the subclass when readExternal() needs
   * to explicitly call its superclass' readExternal() method.
   * This method should only be called from within the subclass's readExternal() method.
   */
  protected void super_readExternal_EffContextKey (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    super.readExternal (input);
  }

  /**
   * The persistent-store form carries no version long, unlike the stream form.
   */
  public void writeExternal (wt.pds.PersistentStoreIfc pdsevolvableinput) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    super.writeExternal (pdsevolvableinput);
  }

  public void readExternal (wt.pds.PersistentRetrieveIfc pdsevolvableoutput) throws java.sql.SQLException, wt.pom.DatastoreException
  {
    super.readExternal (pdsevolvableoutput);
  }

  boolean readVersion_1778671484283654361L (java.io.ObjectInput input, long input_version, boolean externalizationVersionUIDChanged) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // A true flag means the superclass data is not read here, so the stream stays positioned
    // before it.
    if (!externalizationVersionUIDChanged)
    {
      super.readExternal (input);
    }

    return true;
  }

  protected boolean readVersion (EffContextKey cls, java.io.ObjectInput input, long input_version,
                              boolean successFromPreviousReadVersionMethod, boolean externalizationVersionUIDChanged)
                              throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean success = false;
    long classVersionUID = EXTERNALIZATION_VERSION_UID;

    if (classVersionUID == input_version)
    {
      /* No version change */
      return readVersion_1778671484283654361L (input, input_version, externalizationVersionUIDChanged);
    }

    if (input_version == EXTERNALIZATION_VERSION_UID)
    {
      /* EXTERNALIZATION_VERSION_UID precisely */
      return ((EffContextKey)this).readVersion_1778671484283654361L (input, input_version, externalizationVersionUIDChanged);
    }
    // Every version except the current one ends here. In this class that throws
    // InvalidClassException naming both UIDs.
    success = readOldVersion (input, input_version, successFromPreviousReadVersionMethod, externalizationVersionUIDChanged);
    if (input instanceof wt.pds.PDSObjectInput)
    {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }

  protected boolean super_readVersion_EffContextKey (_EffContextKey cls, java.io.ObjectInput input, long input_version,
                                    boolean successFromPreviousReadVersionMethod, boolean externalizationVersionUIDChanged)
                                    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    return super.readVersion (cls, input, input_version, successFromPreviousReadVersionMethod, externalizationVersionUIDChanged);
  }

  /**
   * Rejects streams written with any other externalization version.
   */
  boolean readOldVersion (java.io.ObjectInput input, long input_version, boolean successFromPreviousReadVersionMethod, boolean externalizationVersionUIDChanged) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    throw new java.io.InvalidClassException (CLASSNAME,
      "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + input_version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
