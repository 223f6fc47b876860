/*
 * Abstract base for a version-aware foreign-key link that records which
 * SerialNumberedBaselineConfigurationVersion a SerialNumberedConfiguredInstanceVersion belongs to.
 * The instance is held as role A ("instance") and the configuration as role B ("configuration").
 * Both setters are public, and the typed getters cast the stored role objects back. Introspection
 * uses the concrete SNCIVSNBCV class name and falls back to a name tail when lookup fails. Stream
 * serialization writes EXTERNALIZATION_VERSION_UID before the superclass state. Reading checks
 * that ID through readVersion, which accepts only the current value.
 */
package wt.configuration;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The SerialNumberedInstanceVersion can also have links to other
 * SerialNumberedBaselineConfiguration Versions(s).  This link is used to
 * maintain which SerialNumberedBaselineConfiguration(s) it is contained in.
 **/


public abstract class _SNCIVSNBCV extends wt.vc.VersionForeignKeyLink
    implements java.io.Externalizable {
  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.configuration.configurationResource";

  /**
   * Names the concrete SNCIVSNBCV class, so introspection lookups and error messages refer to it
   * rather than to this abstract base.
   */
  static final String CLASSNAME = SNCIVSNBCV.class.getName();

  /**
   * A negative ID; readVersion compares it with the streamed long by exact equality, so its sign
   * matters.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -1794687119396115208L;

  /**
   * INSTANCE_ROLE labels the role A end and CONFIGURATION_ROLE the role B end used by getInstance
   * and getConfiguration.
   */
  public static final String INSTANCE_ROLE = "instance";
  public static final String CONFIGURATION_ROLE = "configuration";

  /* ------------------------------------------------------- */
  /* ----- Role instance ------------------------------------- */
  /* ------------------------------------------------------- */

  /**
   * Getter method for Instance.
   * 
   * @return wt.configuration.SerialNumberedConfiguredInstanceVersion
   */
  public SerialNumberedConfiguredInstanceVersion getInstance() {
    // The cast assumes role A holds a SerialNumberedConfiguredInstanceVersion; anything else
    // throws ClassCastException.
    return (SerialNumberedConfiguredInstanceVersion) getRoleAObject();
  }

  /**
   * Setter method for Instance.
   * 
   * @param value - The SerialNumberedConfiguredInstanceVersion thats linked to.
   * @exception wt.util.WTPropertyVetoException A constraint in the
   *              SerialNumberedConfigurationInstanceVersionCV object has been violated.
   */
  public void setInstance(SerialNumberedConfiguredInstanceVersion value)
      throws wt.util.WTPropertyVetoException {
    // Both ends of this link have public setters, unlike the protected setIteration in the sibling
    // link classes.
    setRoleAObject(value);
  }

  /* ------------------------------------------------------- */
  /* ----- Role configuration ------------------------------ */
  /* ------------------------------------------------------- */

  /**
   * Getter method for Configuration.
   * 
   * @return wt.configuration.SerialNumberedBaselineConfigurationVersion
   */
  public SerialNumberedBaselineConfigurationVersion getConfiguration() {
    // The cast assumes role B holds a SerialNumberedBaselineConfigurationVersion; another type
    // throws ClassCastException.
    return (SerialNumberedBaselineConfigurationVersion) getRoleBObject();
  }

  /**
   * Setter method for Configuration.
   * 
   * @param value - The SerialNumberedBaselineConfigurationVersion that is being
   *            linked to.
   * @exception wt.util.WTPropertyVetoException A constraint in the
   *              SerialNumberedBaselineConfigurationVersionCV object has been violated.
   */
  public void setConfiguration(SerialNumberedBaselineConfigurationVersion value)
      throws wt.util.WTPropertyVetoException {
    setRoleBObject(value);
  }

  /* ------------------------------------------------------- */
  /* ----- WTIntrospector getter methods ------------------- */
  /* ------------------------------------------------------- */

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException {
    // Looks up metadata by the concrete class name on every call; getType relies on this and
    // catches its failure.
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() {
    try {
      // A failed introspection lookup degrades to the tail of the class name after '.' instead of
      // propagating the exception.
      return getClassInfo().getDisplayName();
    } catch (wt.introspection.WTIntrospectionException e) {
      return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  /* ------------------------------------------------------- */
  /* ----- Externalizable protocol ------------------------- */
  /* ------------------------------------------------------- */

  /**
   * Serialize the entire inheritance hierarchy of this class using Externalizable
   */
  public void writeExternal(ObjectOutput output) throws IOException {
    // The long ID must be written first. readExternal reads it before anything else to choose the
    // parser, so swapping these lines corrupts the stream.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  protected void super_writeExternal_SNCIVSNBCV(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  /**
   * Deserialize the entire inheritance hierarchy of this class using Externalizable
   */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    // The cast requires this object to be an SNCIVSNBCV. The boolean from readVersion is ignored,
    // so success is signalled only by the absence of an exception.
    readVersion((SNCIVSNBCV) this, input, versionUID, false, false);
  }

  protected void super_readExternal_SNCIVSNBCV(ObjectInput input) throws IOException,
      ClassNotFoundException {
    // Subclass hook that calls the superclass readExternal directly, skipping the version ID read
    // above.
    super.readExternal(input);
  }

  /* ------------------------------------------------------- */
  /* ----- PersistenceManager2 ----------------------------- */
  /* ------------------------------------------------------- */

  public void writeExternal(wt.pds.PersistentStoreIfc p_store_) throws java.sql.SQLException,
      wt.pom.DatastoreException {
    // The persistent-store overloads carry no version ID; they simply delegate to
    // VersionForeignKeyLink.
    super.writeExternal(p_store_);
  }

  public void readExternal(wt.pds.PersistentRetrieveIfc p_retrieve_) throws java.sql.SQLException,
      wt.pom.DatastoreException {
    super.readExternal(p_retrieve_);
  }

  /**
   * Current-format reader: no local fields exist, so it reads only superclass state, and skips
   * even that when skipHierarchyOps is true.
   */
  boolean readVersion_1794687119396115208L(ObjectInput input, long withId,
      boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    if (!skipHierarchyOps) {
      super.readExternal(input);
    }
    // True tells the caller that all superclass attributes were handled by this format.
    return true;
  }

  protected boolean readVersion(SNCIVSNBCV thisObject, ObjectInput input, long withId,
      boolean currentTypeIn, boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    // Exact equality with the negative constant selects the current format; every other value,
    // positive or negative, is routed to readOldVersion.
    if (withId == EXTERNALIZATION_VERSION_UID) {
      return readVersion_1794687119396115208L(input, withId, skipHierarchyOps);
    } else {
      boolean currentType = false;
      currentType = readOldVersion(input, withId, currentType, skipHierarchyOps);
      // For PDSObjectInput streams, a successful old-format read is followed by a request to
      // rewrite the object.
      if (input instanceof wt.pds.PDSObjectInput) {
        // Mark the object to be rewritten after reading.
        wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return currentType;
    }
  }

  /**
   * Lets subclasses invoke the superclass readVersion despite overriding readVersion themselves.
   */
  protected boolean super_readVersion_SNCIVSNBCV(_SNCIVSNBCV thisObject, ObjectInput input,
      long versionID, boolean currentType, boolean skipHierarchyOps) throws IOException,
      ClassNotFoundException {
    return super.readVersion(thisObject, input, versionID, currentType,
        skipHierarchyOps);
  }

  boolean readOldVersion(ObjectInput input, long oldID, boolean currentType,
      boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    // No legacy ID is recognised here, so any mismatch ends deserialization with
    // InvalidClassException citing both IDs, e.g. stream 5 versus local -1794687119396115208.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible:"
        + " stream classdesc externalizationVersionUID=" + oldID
        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
