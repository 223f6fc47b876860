/*
 * Typed link over VersionForeignKeyLink that joins a SerialNumberedInstanceImpl in role A
 * ("instance") to a Configuration in role B ("configuration"), with introspection and stamped
 * stream externalization. Each stream write puts a long stamp before the parent's fields.
 * readExternal reads that stamp first and readVersion branches on it: the current value hands off
 * to the parent's reader, and any other value goes to readOldVersion, which throws. Persistent
 * store and retrieve go unchanged to the parent.
 */
package wt.configuration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.VersionForeignKeyLink;

public abstract class _SNIIC extends VersionForeignKeyLink implements Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.configuration.configurationResource";
  /**
   * The concrete SNIIC name, reported in place of this abstract class's own name.
   */
  static final String CLASSNAME = SNIIC.class.getName();
  public static final String INSTANCE_ROLE = "instance";
  public static final String CONFIGURATION_ROLE = "configuration";

  public SerialNumberedInstanceImpl getInstance()
  {
    // ClassCastException results if role A holds any type other than SerialNumberedInstanceImpl.
    return (SerialNumberedInstanceImpl)getRoleAObject();
  }

  public void setInstance(SerialNumberedInstanceImpl impl) throws WTPropertyVetoException {
    setRoleAObject(impl);
  }

  public Configuration getConfiguration() {
    // Role B must hold a Configuration or the cast throws.
    return (Configuration)getRoleBObject();
  }

  public void setConfiguration(Configuration configuration) throws WTPropertyVetoException {
    setRoleBObject(configuration);
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    // Resolves metadata through the conceptual class name shared by all instances.
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() {
    try {
      // On an introspection failure the exception is dropped and WTStringUtilities.tail of the
      // conceptual name with '.' supplies the result.
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
    }
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }

  /**
   * Differs from the stamp used by the sibling ForeignKeyLink links; only this exact value is
   * accepted when reading an SNIIC stream.
   */
  public static final long EXTERNALIZATION_VERSION_UID = -1794687119396115208L;

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    // Stamp first, then parent data; readExternal depends on this exact order.
    super.writeExternal(output);
  }

  /**
   * Lets subclasses write the parent's fields alone, leaving out the stamp.
   */
  protected void super_writeExternal_SNIIC(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long serialVersion = input.readLong();
    // The runtime object must be an SNIIC; false flags mean the parent's fields are read when the
    // stamp matches.
    readVersion((SNIIC)this, input, serialVersion, false, false);
  }

  protected void super_readExternal_SNIIC(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }

  public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
    super.writeExternal(store);
  }

  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
    super.readExternal(retrieve);
  }

  boolean readVersion_1794687119396115208L(ObjectInput ois, long serialVersion, boolean skiplast) throws IOException, ClassNotFoundException
  {
    boolean flag = true;
    // With skiplast true, nothing after the stamp is consumed from the stream, and the result
    // stays true.
    if (!skiplast) {
      super.readExternal(ois);
    }
    return flag;
  }

  protected boolean readVersion(SNIIC link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    boolean flag = true;
    if (serialVersion == EXTERNALIZATION_VERSION_UID) {
      // Example: data written by writeExternal above begins with this value, so reading proceeds
      // into the parent.
      return readVersion_1794687119396115208L(ois, serialVersion, skiplast);
    }

    boolean oldVersion = readOldVersion(ois, serialVersion, omitdata, skiplast);
    // Blobbed objects read from an older layout get rewritten in the current one
    if (ois instanceof PDSObjectInput) {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return oldVersion;
  }

  protected boolean super_readVersion_SNIIC(_SNIIC link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    return super.readVersion(link, ois, serialVersion, omitdata, skiplast);
  }

  boolean readOldVersion(ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    // Thrown for every stamp but the current one; no earlier layout is supported.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
        + serialVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
