/*
 * Abstract base for a foreign-key link that binds a SerialNumberedConfiguredInstanceMaster, as
 * role A ("master"), to a SerialNumberedConfiguredInstanceVersion, as role B ("iteration"). Typed
 * getters and setters cast or store the two role objects. The introspection helpers resolve
 * metadata through the concrete SNCIMSNCIV class name. Serialization is versioned: writeExternal
 * puts EXTERNALIZATION_VERSION_UID ahead of the superclass state. readExternal reads that ID back
 * and lets readVersion pick between the current reader and readOldVersion. The
 * PersistentStoreIfc/PersistentRetrieveIfc overloads add nothing and defer to the superclass.
 */
package wt.configuration;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * The SerialNumberedConfiguredInstanceVersions.  This is not to be called by user.
 **/


public abstract class _SNCIMSNCIV extends wt.fc.ForeignKeyLink implements java.io.Externalizable
{
  static final long serialVersionUID = 1;
  
  static final String RESOURCE = "wt.configuration.configurationResource";
  
  /**
   * Uses the concrete subclass's name, not this abstract one, so introspection and exception text
   * refer to SNCIMSNCIV.
   */
  static final String CLASSNAME = SNCIMSNCIV.class.getName();
  
  /**
   * The same value as the ID in _CMCV. Each class compares only against its own constant, so equal
   * values do not link their formats.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
  
  /* ------------------------------------------------------- */
  /* ----- Role master ------------- */
  /* ------------------------------------------------------- */
  
  public static final String MASTER_ROLE = "master";
  
  /**
   * The SerialNumberConfiguredInstance associated to the SerialNumberedConfiguredInstanceVersion.
   *
   * @return wt.configuration.SerialNumberedConfiguredInstanceMaster The SerialNumberedConfiguredInstanceMaster.
   */
  
  public SerialNumberedConfiguredInstanceMaster getMaster() { return
    (SerialNumberedConfiguredInstanceMaster) getRoleAObject(); }
  
  /**
   * Sets the SerialNumberConfiguredInstance associated to the SerialNumberedConfiguredInstanceVersion.
   *
   * @param value The SerialNumberedConfiguredInstanceMaster.
   * @exception wt.util.WTPropertyVetoException A constraint in the SerialNumberedConfiguredInstanceMasterCV object has been violated.
   */
  public void setMaster(SerialNumberedConfiguredInstanceMaster value)
      throws wt.util.WTPropertyVetoException {
    // Stores the master as role A; getMaster casts role A back, so a value of another type would
    // fail only on read.
    setRoleAObject(value);
  }
  
  /* ------------------------------------------------------- */
  /* ----- Role iteration ---------- */
  /* ------------------------------------------------------- */
  
  public static final String ITERATION_ROLE = "iteration";
  
  /**
   * The SerialNumberedConfiguredInstanceVersion associated to the SerialNumberedConfuredInstanceVersionValued Attribute.
   *
   * @return wt.configuration.SerialNumberedConfiguredInstanceVersion The SerialNumberedConfiguredInstanceVersion.
   */
  
  public SerialNumberedConfiguredInstanceVersion getIteration() { return
    (SerialNumberedConfiguredInstanceVersion) getRoleBObject(); }
  
  /**
   * Sets the SerialNumberedConfiguredInstanceVersion associated to the SerialNumberedConfiguredInstanceVersionValued Attribute.
   *
   * @param value The SerialNumberedConfiguredInstanceVersion.
   * @exception wt.util.WTPropertyVetoException A constraint in the SerialNumberedConfiguredInstanceVersionCV object has been violated.
   */
  protected void setIteration(SerialNumberedConfiguredInstanceVersion value)
      throws wt.util.WTPropertyVetoException {
    // Protected, so outside code can set the master but not replace the iteration end.
    setRoleBObject(value);
  }
  
  
  /* ------------------------------------------------------- */
  /* ----- WTIntrospector ---------- */
  /* ------------------------------------------------------- */
  
  public String getConceptualClassname() {
    // Returns the concrete class name from CLASSNAME even when called on a subclass instance, so
    // introspection sees SNCIMSNCIV metadata.
    return CLASSNAME;
  }
  
  public wt.introspection.ClassInfo getClassInfo()
      throws wt.introspection.WTIntrospectionException {
    // Metadata is resolved by name on each call, so getType repeats this lookup every time it
    // runs.
    return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
  }
  
  public String getType() {
    try {
      // If the lookup throws WTIntrospectionException, the catch below returns the tail of the
      // class name after '.' rather than failing the caller.
      return getClassInfo().getDisplayName();
    } catch (wt.introspection.WTIntrospectionException e) {
      return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }
  
  /* ------------------------------------------------------- */
  /* ----- Externalizable protocol ---------- */
  /* ------------------------------------------------------- */
  
  /**
   * Serialize the entire inheritance hierarchy of this class using Externalizable
   */
  public void writeExternal(ObjectOutput output)
      throws IOException {
    // Write order is the stream contract: the long ID first, then the superclass fields.
    // readExternal consumes them in the same order.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }
  
  protected void super_writeExternal_SNCIMSNCIV(ObjectOutput output)
      throws IOException {
    super.writeExternal(output);
  }
  
  /**
   * Deserialize the entire inheritance hierarchy of this class using Externalizable
   */
  public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    // Casting this to SNCIMSNCIV fails for any instance not of that type. The success flag from
    // readVersion is not used.
    readVersion((SNCIMSNCIV) this, input, versionUID, false, false);
  }
  
  protected void super_readExternal_SNCIMSNCIV(ObjectInput input)
      throws IOException, ClassNotFoundException {
    // Subclass hook that reaches the superclass readExternal without passing through this class's
    // version check.
    super.readExternal(input);
  }
  /* ------------------------------------------------------- */
  /* ----- PersistenceManager2 ---------- */
  /* ------------------------------------------------------- */
  
  public void writeExternal(wt.pds.PersistentStoreIfc p_store_)
      throws java.sql.SQLException, wt.pom.DatastoreException {
    // The persistent-store path writes no version ID; only the Externalizable stream path above
    // does.
    super.writeExternal(p_store_);
  }
  
  public void readExternal(wt.pds.PersistentRetrieveIfc p_retrieve_)
      throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(p_retrieve_);
  }
  
  /**
   * Reader for the current ID. With skipHierarchyOps false it reads the superclass state; with it
   * true it reads nothing, since this class has no fields of its own.
   */
  boolean readVersion2454203546147727912L(ObjectInput input, long withId, boolean skipHierarchyOps)
      throws IOException, ClassNotFoundException {
    if (!skipHierarchyOps) {
      super.readExternal(input);
    }
    // True reports that the current format handled every superclass attribute, so callers need no
    // further upgrade step.
    return true;                   // Values read in by all superclasses
  }
  
  protected boolean readVersion(SNCIMSNCIV thisObject, ObjectInput input, long withId, boolean currentTypeIn, boolean skipHierarchyOps)
      throws IOException, ClassNotFoundException {
    // Only an exact match with EXTERNALIZATION_VERSION_UID takes the current path; anything else
    // is treated as an old format.
    if (withId == EXTERNALIZATION_VERSION_UID) {
      return readVersion2454203546147727912L(input, withId, skipHierarchyOps);
    } else {
      boolean currentType = false;
      currentType = readOldVersion(input, withId, currentType, skipHierarchyOps);
      // Rewriting is requested only for PDSObjectInput streams and only after readOldVersion
      // returns normally.
      if (input instanceof wt.pds.PDSObjectInput)
        wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();    // Set the flag for object in process to be rewritten
      return currentType;
    }
  }
  
  /**
   * Exposes the superclass readVersion to subclasses under a distinct name, since their own
   * readVersion overrides hide it.
   */
  protected boolean super_readVersion_SNCIMSNCIV(_SNCIMSNCIV thisObject, ObjectInput input, long versionID, boolean currentType, boolean skipHierarchyOps)
      throws IOException, ClassNotFoundException {
    return super.readVersion(thisObject, input, versionID, currentType, skipHierarchyOps);
  }
  
  boolean readOldVersion(ObjectInput input, long oldID, boolean currentType, boolean skipHierarchyOps) throws IOException, ClassNotFoundException {
    
    // Every ID other than the current one is rejected here. The exception carries the stream ID
    // and the local ID so the mismatch can be traced.
    throw new InvalidClassException (CLASSNAME,
        "Local class not compatible:" +
        " stream classdesc externalizationVersionUID=" + oldID +
        " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
  
}
