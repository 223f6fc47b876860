package wt.eff;

/**
 * Base for the EffRecordableCalculatedEff link. The stream form is a long
 * EXTERNALIZATION_VERSION_UID followed by the ForeignKeyLink data, written and read in that order.
 */
public abstract class _EffRecordableCalculatedEff extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
  static final long serialVersionUID = 1;
  /**
   * Changing this value makes streams written with the old value unreadable, because no other
   * version is accepted.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  static final String RESOURCE = "wt.eff.effResource";

  /**
   * Holds the concrete link's name, not this abstract base, so introspection and error messages
   * use that name.
   */
  static final String CLASSNAME = EffRecordableCalculatedEff.class.getName ();

  public _EffRecordableCalculatedEff ()
  {
  }

  public static final String EFF_ROLE = "eff";

  public CalculatedEff getEff()
  {
    // Role A holds the eff. A role-A object that is not a CalculatedEff makes this cast throw
    // ClassCastException.
    return (wt.eff.CalculatedEff)getRoleAObject();
  }

  public void setEff (CalculatedEff obj) throws wt.util.WTPropertyVetoException
  {
    setRoleAObject(obj);
  }
  public static final String TARGET_ROLE = "target";

  public CalculatedEffRecordable getTarget()
  {
    // Role B holds the target. A role-B object that is not a CalculatedEffRecordable makes this
    // cast throw ClassCastException.
    return (wt.eff.CalculatedEffRecordable)getRoleBObject();
  }

  public void setTarget (CalculatedEffRecordable obj) throws wt.util.WTPropertyVetoException
  {
    setRoleBObject(obj);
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
      // Falls back to the text after the last dot, such as "EffRecordableCalculatedEff".
      return wt.util.WTStringUtilities.tail (getConceptualClassname (), '.');
    }
  }

  public void writeExternal (java.io.ObjectOutput output) throws java.io.IOException
  {
    // The version goes first so readExternal can check it before any link data is read.
    output.writeLong (EXTERNALIZATION_VERSION_UID);
    super.writeExternal (output);
  }

  /**
   * This is provided for use by the subclass when writeExternal() needs
   * to explicitly call its superclass' writeExternal() method.
   * This method should only be called from within the subclass's writeExternal() method.
   */
  protected void super_writeExternal_EffRecordableCalculatedEff (java.io.ObjectOutput output) throws java.io.IOException
  {
    super.writeExternal (output);
  }

  public void readExternal (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    long input_version = input.readLong ();
    // The cast selects the EffRecordableCalculatedEff overload. The false flag means the
    // superclass data is always read on this path.
    readVersion ((EffRecordableCalculatedEff)this, input, input_version, false, false);
  }

  /**
   * This is provided for use by the subclass when readExternal() needs
   * to explicitly call its superclass' readExternal() method.
   * This method should only be called from within the subclass's readExternal() method.
   */
  protected void super_readExternal_EffRecordableCalculatedEff (java.io.ObjectInput input) throws java.io.IOException, java.lang.ClassNotFoundException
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

  boolean readVersion2454203546147727912L (java.io.ObjectInput input, long input_version, boolean externalizationVersionUIDChanged) throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // A true flag leaves the superclass data unread here.
    if (!externalizationVersionUIDChanged)
    {
      super.readExternal (input);
    }

    return true;
  }

  protected boolean readVersion (EffRecordableCalculatedEff cls, java.io.ObjectInput input, long input_version,
                              boolean successFromPreviousReadVersionMethod, boolean externalizationVersionUIDChanged)
                              throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean success = false;
    long classVersionUID = EXTERNALIZATION_VERSION_UID;

    if (classVersionUID == input_version)
    {
      /* No version change */
      return readVersion2454203546147727912L (input, input_version, externalizationVersionUIDChanged);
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

  protected boolean super_readVersion_EffRecordableCalculatedEff (_EffRecordableCalculatedEff cls, java.io.ObjectInput input, long input_version,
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
