/*
 * Typed link over ForeignKeyLink that joins a SerialNumbered in role A ("instanceOf") to a
 * SerialNumberedInstanceIfc in role B ("instance"), with introspection and stamped stream
 * externalization. A stream image is a long stamp followed by the parent's data. readExternal
 * reads the stamp, and readVersion sends a match to the parent's reader and anything else to
 * readOldVersion, which throws InvalidClassException. Datastore store and retrieve only delegate
 * to the parent.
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

public abstract class _SNSNII extends ForeignKeyLink implements Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.configuration.configurationResource";
  /**
   * The concrete SNSNII name, which every instance reports instead of this abstract class's own.
   */
  static final String CLASSNAME = SNSNII.class.getName();
  public static final String INSTANCE_OF_ROLE = "instanceOf";
  public static final String INSTANCE_ROLE = "instance";

  public SerialNumbered getInstanceOf()
  {
    // Role A may hold any object implementing SerialNumbered; anything else fails the cast.
    return (SerialNumbered)getRoleAObject();
  }

  public void setInstanceOf(SerialNumbered numbered) throws WTPropertyVetoException {
    setRoleAObject(numbered);
  }

  public SerialNumberedInstanceIfc getInstance() {
    // The cast succeeds for any implementation of SerialNumberedInstanceIfc and throws otherwise.
    return (SerialNumberedInstanceIfc)getRoleBObject();
  }

  public void setInstance(SerialNumberedInstanceIfc instance)
    throws WTPropertyVetoException
  {
    setRoleBObject(instance);
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    // Lookup uses the conceptual name, so every instance maps to the SNSNII metadata.
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() {
    // An introspection failure is swallowed, and WTStringUtilities.tail on the conceptual class
    // name with '.' provides the fallback.
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
    }
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }

  /**
   * Only a stream beginning with exactly this long can be read back into this link.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // Must precede the parent's data, matching the single long that readExternal reads first.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   * Lets subclasses emit the parent's data with no stamp.
   */
  protected void super_writeExternal_SNSNII(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long serialVersion = input.readLong();
    // The runtime object must be an SNSNII; both flags false means the parent data is read after a
    // matching stamp.
    readVersion((SNSNII)this, input, serialVersion, false, false);
  }

  protected void super_readExternal_SNSNII(ObjectInput input) throws IOException, ClassNotFoundException {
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
    // Setting skiplast stops the parent read but still yields true.
    if (!skiplast) {
      super.readExternal(ois);
    }
    return flag;
  }

  protected boolean readVersion(SNSNII link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    boolean flag = true;
    // Example: output of writeExternal above carries this constant, so the parent reader is called
    // next.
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

  protected boolean super_readVersion_SNSNII(_SNSNII link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    return super.readVersion(link, ois, serialVersion, omitdata, skiplast);
  }

  boolean readOldVersion(ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    // Any stamp other than the current one lands here, because no older layout is supported.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
        + serialVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
