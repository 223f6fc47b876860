/*
 * Typed link over ForeignKeyLink that pairs a SerialNumberedInstanceMaster in role A ("master")
 * with a SerialNumberedInstanceVersion in role B ("iteration"), adding introspection and versioned
 * stream externalization. Writing emits a long stamp and then the parent's data. Reading takes the
 * stamp, and readVersion either delegates to the parent's reader on an exact match or calls
 * readOldVersion, which throws. Datastore persistence is passed through to ForeignKeyLink
 * untouched.
 */
package wt.configuration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ForeignKeyLink;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _SNIMSNIV extends ForeignKeyLink implements Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.configuration.configurationResource";
  /**
   * Holds the concrete SNIMSNIV name, so the abstract base describes itself as that class.
   */
  static final String CLASSNAME = SNIMSNIV.class.getName();
  public static final String MASTER_ROLE = "master";
  public static final String ITERATION_ROLE = "iteration";

  public SerialNumberedInstanceMaster getMaster()
  {
    // The cast throws when role A is not a SerialNumberedInstanceMaster.
    return (SerialNumberedInstanceMaster)getRoleAObject();
  }

  public void setMaster(SerialNumberedInstanceMaster master) throws WTPropertyVetoException {
    setRoleAObject(master);
  }

  public SerialNumberedInstanceVersion getIteration() {
    return (SerialNumberedInstanceVersion)getRoleBObject();
  }

  /**
   * Protected while setMaster is public, so outside callers can set role A but not role B.
   */
  protected void setIteration(SerialNumberedInstanceVersion version)
    throws WTPropertyVetoException
  {
    setRoleBObject(version);
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    // Metadata is keyed by the conceptual name, the same for every instance.
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() {
    // If introspection fails, the error is discarded and the name is taken from
    // WTStringUtilities.tail on the conceptual class name with '.' as separator.
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
    }
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }

  /**
   * Any stream whose leading long differs from this value is rejected with InvalidClassException.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // Written before the parent's data because the reader consumes one long first.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   * Exposes the parent's stream write to subclasses without the leading stamp.
   */
  protected void super_writeExternal_SNIMSNIV(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long serialVersion = input.readLong();
    // Needs the runtime object to be an SNIMSNIV; with both flags false, a matching stream has its
    // parent fields read.
    readVersion((SNIMSNIV)this, input, serialVersion, false, false);
  }

  protected void super_readExternal_SNIMSNIV(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
    super.writeExternal(store);
  }

  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
    super.readExternal(retrieve);
  }

  boolean readVersion2454203546147727912L(ObjectInput ois, long serialVersion, boolean skiplast) throws IOException, ClassNotFoundException
  {
    boolean flag = true;
    // A true skiplast leaves the parent's data unread while still returning true.
    if (!skiplast) {
      super.readExternal(ois);
    }
    return flag;
  }

  protected boolean readVersion(SNIMSNIV link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    boolean flag = true;
    // Example: a stream written by this class starts with the same constant, so the parent reader
    // takes over.
    if (serialVersion == EXTERNALIZATION_VERSION_UID) {
      return readVersion2454203546147727912L(ois, serialVersion, skiplast);
    }

    boolean oldVersion = readOldVersion(ois, serialVersion, omitdata, skiplast);
    // Blobbed objects read from an older layout get rewritten in the current one
    if (ois instanceof PDSObjectInput) {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return oldVersion;
  }

  protected boolean super_readVersion_SNIMSNIV(_SNIMSNIV link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    return super.readVersion(link, ois, serialVersion, omitdata, skiplast);
  }

  boolean readOldVersion(ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    // Covers every unknown stamp; this class keeps no older reader.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
        + serialVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
