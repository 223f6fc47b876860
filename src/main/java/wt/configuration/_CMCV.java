/*
 * Abstract base for a foreign-key link that joins a ConfiguredMaster, held as role A ("master"),
 * to a ConfiguredVersion, held as role B ("iteration"). It adds typed role accessors,
 * introspection lookups keyed by the concrete CMCV class name, and versioned Externalizable I/O.
 * Writing emits EXTERNALIZATION_VERSION_UID and then the superclass state. Reading takes that long
 * first and routes through readVersion, which either reads superclass state for the current ID or
 * hands any other ID to readOldVersion. The store-based writeExternal/readExternal overloads pass
 * straight to the superclass.
 */
package wt.configuration;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public abstract class _CMCV extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
  static final long serialVersionUID = 1;

  static final String RESOURCE = "wt.configuration.configurationResource";

  /**
   * Holds the concrete CMCV name rather than _CMCV, so getConceptualClassname, getClassInfo and
   * the error text all describe the concrete link class.
   */
  static final String CLASSNAME = CMCV.class.getName();
  
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  /**
   * MASTER_ROLE names the role A end and ITERATION_ROLE names the role B end used by the accessors
   * below.
   */
  public static final String MASTER_ROLE = "master";
  public static final String ITERATION_ROLE = "iteration";

  /* ------------------------------------------------------- */
  /* ----- Role access methods for Role Master ------------- */
  /* ------------------------------------------------------- */

  /**
   * <p>
   * Getter method for Master.
   * 
   * @return wt.configuration.ConfiguredMaster
   */
  public ConfiguredMaster getMaster() {
    // The cast assumes role A holds a ConfiguredMaster; any other object stored there raises
    // ClassCastException here.
    return (ConfiguredMaster) getRoleAObject();
  }

  public void setMaster(ConfiguredMaster value) throws wt.util.WTPropertyVetoException {
    setRoleAObject(value);
  }

  /* ------------------------------------------------------- */
  /* ----- Role access methods for Role Iteration ---------- */
  /* ------------------------------------------------------- */

  /**
   * <p>
   * Getter method for Iteration.
   * 
   * @return wt.configuration.ConfiguredVersion
   */
  public ConfiguredVersion getIteration() {
    return (ConfiguredVersion) getRoleBObject();
  }

  /**
   * Protected, unlike setMaster, so only subclasses and same-package code can change the iteration
   * end of an existing link.
   */
  protected void setIteration(ConfiguredVersion value) throws wt.util.WTPropertyVetoException {
    setRoleBObject(value);
  }

  // ----------------------------------------------------------------------
  // WTIntrospector.
  // ----------------------------------------------------------------------

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException {
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() {
    // Prefers the introspected display name; if introspection fails, it falls back to the tail of
    // the conceptual class name after '.' instead of throwing.
    try {
      return getClassInfo().getDisplayName();
    } catch (wt.introspection.WTIntrospectionException e) {
      return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  // ----------------------------------------------------------------------
  // Externalizable protocol
  // ----------------------------------------------------------------------

  /* Serialize the entire inheritance hierarchy of this class using
   * Externalizable */
  public void writeExternal(ObjectOutput output) throws IOException {
    // The version ID must precede the superclass state, because readExternal reads that long first
    // to decide how to parse the rest; reordering these writes breaks every stream.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  protected void super_writeExternal_CMCV(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  /* Deserialize the entire inheritance hierarchy of this class using
   * Externalizable */
  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    // The cast means only CMCV instances can take this path, and the boolean that readVersion
    // returns is discarded here.
    readVersion((CMCV) this, input, versionUID, false, false);
  }

  protected void super_readExternal_CMCV(ObjectInput input) throws IOException,
      ClassNotFoundException {
    super.readExternal(input);
  }

  // ----------------------------------------------------------------------
  // PersistenceManager2
  // ----------------------------------------------------------------------

  public void writeExternal(wt.pds.PersistentStoreIfc p_store_) throws java.sql.SQLException,
      wt.pom.DatastoreException {
    super.writeExternal(p_store_);
  }

  public void readExternal(wt.pds.PersistentRetrieveIfc p_retrieve_) throws java.sql.SQLException,
      wt.pom.DatastoreException {
    super.readExternal(p_retrieve_);
  }

  /**
   * Current-format reader: this class writes no fields of its own, so only superclass state is
   * read, and even that is skipped when skipHierarchyOps is true.
   */
  boolean readVersion2454203546147727912L(ObjectInput input, long withId,
      boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    if (!skipHierarchyOps) {
      super.readExternal(input);
    }
    return true;
  }

  protected boolean readVersion(CMCV thisObject, ObjectInput input, long withId,
      boolean currentTypeIn, boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    // An exact ID match uses the current format. Any other ID goes to readOldVersion, and only if
    // that returns does a PDSObjectInput stream flag the object for rewriting.
    if (withId == EXTERNALIZATION_VERSION_UID) {
      return readVersion2454203546147727912L(input, withId, skipHierarchyOps);
    } else {
      boolean currentType = false;
      currentType = readOldVersion(input, withId, currentType, skipHierarchyOps);
      if (input instanceof wt.pds.PDSObjectInput) {
        // Mark the object to be rewritten after reading.
        wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return currentType;
    }
  }

  /**
   * Lets subclasses reach the superclass readVersion directly, bypassing this class's override.
   */
  protected boolean super_readVersion_CMCV(_CMCV thisObject, ObjectInput input, long versionID,
      boolean currentType, boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    return super.readVersion(thisObject, input, versionID, currentType, skipHierarchyOps);
  }

  boolean readOldVersion(ObjectInput input, long oldID, boolean currentType,
      boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    // No older format is accepted, so every other ID fails. For example, stream ID 1 gives a
    // message citing 1 and the local 2454203546147727912.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible:"
        + " stream classdesc externalizationVersionUID=" + oldID
        + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
