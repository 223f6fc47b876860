/*
 * Typed link over ForeignKeyLink that joins a SerialNumberedConfiguredMaster in role A
 * ("instanceOf") to a SerialNumberedConfiguredInstanceMaster in role B ("instance"), and adds
 * introspection lookups and versioned stream externalization. On a stream write, a long version
 * stamp goes ahead of the parent's data. On a read, readExternal takes that stamp and passes it to
 * readVersion, which compares it with EXTERNALIZATION_VERSION_UID. A match hands off to the
 * parent's reader; any other value goes to readOldVersion, which throws. Datastore store and
 * retrieve calls pass straight to the parent.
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

public abstract class _SNCMSNCIM extends ForeignKeyLink implements Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.configuration.configurationResource";
  /**
   * Holds the concrete subclass's name, not this abstract class's, so introspection and getType
   * describe SNCMSNCIM.
   */
  static final String CLASSNAME = SNCMSNCIM.class.getName();
  public static final String INSTANCE_OF_ROLE = "instanceOf";
  public static final String INSTANCE_ROLE = "instance";

  public SerialNumberedConfiguredMaster getInstanceOf()
  {
    // The cast fails with ClassCastException if role A holds an object of any other type.
    return (SerialNumberedConfiguredMaster)getRoleAObject();
  }

  public void setInstanceOf(SerialNumberedConfiguredMaster master)
    throws WTPropertyVetoException
  {
    setRoleAObject(master);
  }

  public SerialNumberedConfiguredInstanceMaster getInstance()
  {
    return (SerialNumberedConfiguredInstanceMaster)getRoleBObject();
  }

  public void setInstance(SerialNumberedConfiguredInstanceMaster master)
    throws WTPropertyVetoException
  {
    setRoleBObject(master);
  }

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo()
    throws WTIntrospectionException
  {
    // Looks up metadata by the conceptual class name, so every instance resolves to the SNCMSNCIM
    // entry whatever its runtime class.
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType()
  {
    // If introspection throws, the exception is swallowed and the result comes from
    // WTStringUtilities.tail applied to the conceptual class name with '.' as the separator.
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
    }
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }

  /**
   * Written ahead of every stream image and checked on read; a stream carrying any other value,
   * even one off, ends in InvalidClassException from readOldVersion.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // The stamp must be written first because readExternal reads exactly one long before anything
    // else.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   * Lets subclasses write the parent's data without the version stamp that this class prepends.
   */
  protected void super_writeExternal_SNCMSNCIM(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long serialVersion = input.readLong();
    // Requires the runtime object to be an SNCMSNCIM; omitdata and skiplast are both false, so on
    // a version match the parent's fields are read.
    readVersion((SNCMSNCIM)this, input, serialVersion, false, false);
  }

  protected void super_readExternal_SNCMSNCIM(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  public void writeExternal(PersistentStoreIfc store)
    throws SQLException, DatastoreException
  {
    super.writeExternal(store);
  }

  public void readExternal(PersistentRetrieveIfc retrieve)
    throws SQLException, DatastoreException
  {
    super.readExternal(retrieve);
  }

  boolean readVersion2454203546147727912L(ObjectInput ois, long serialVersion, boolean skiplast)
    throws IOException, ClassNotFoundException
  {
    boolean flag = true;
    // With skiplast true, nothing more is consumed from the stream, yet the result is still true.
    if (!skiplast) {
      super.readExternal(ois);
    }
    return flag;
  }

  protected boolean readVersion(SNCMSNCIM link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast)
    throws IOException, ClassNotFoundException
  {
    boolean flag = true;
    // Example: an image produced by writeExternal above starts with this same constant, so this
    // branch is taken and the parent reader runs next.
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

  protected boolean super_readVersion_SNCMSNCIM(_SNCMSNCIM link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(link, ois, serialVersion, omitdata, skiplast);
  }

  boolean readOldVersion(ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast)
    throws IOException, ClassNotFoundException
  {
    // Reached for every stamp other than the current one, because no older layout is handled in
    // this class.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
        + serialVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
