/*
 * Typed link over ForeignKeyLink that pairs a SerialNumberedComponentMaster in role A ("master")
 * with a SerialNumberedComponentVersion in role B ("iteration"), plus introspection and versioned
 * stream externalization. writeExternal puts a long stamp before the parent's stream data.
 * readExternal reads that stamp back, and readVersion uses it to choose between the parent's
 * reader on a match and readOldVersion, which always throws. Store and retrieve against the
 * datastore simply delegate to ForeignKeyLink.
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

public abstract class _SNCMSNCV extends ForeignKeyLink implements Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.configuration.configurationResource";
  /**
   * Names the concrete SNCMSNCV subclass, so the abstract base reports that class to
   * introspection.
   */
  static final String CLASSNAME = SNCMSNCV.class.getName();
  public static final String MASTER_ROLE = "master";
  public static final String ITERATION_ROLE = "iteration";

  public SerialNumberedComponentMaster getMaster()
  {
    // Throws ClassCastException when role A holds something that is not a
    // SerialNumberedComponentMaster.
    return (SerialNumberedComponentMaster)getRoleAObject();
  }

  public void setMaster(SerialNumberedComponentMaster master) throws WTPropertyVetoException {
    setRoleAObject(master);
  }

  public SerialNumberedComponentVersion getIteration() {
    return (SerialNumberedComponentVersion)getRoleBObject();
  }

  /**
   * Protected, unlike setMaster, so only subclasses and code in this package can replace role B.
   */
  protected void setIteration(SerialNumberedComponentVersion version)
    throws WTPropertyVetoException
  {
    setRoleBObject(version);
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo() throws WTIntrospectionException {
    // Metadata is looked up by the conceptual name rather than the runtime class.
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public String getType() {
    // A failed lookup is ignored; the name then comes from WTStringUtilities.tail over the
    // conceptual class name split on '.'.
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException e) {
    }
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }

  /**
   * Compared by exact equality on read; streams with a different stamp cannot be loaded and raise
   * InvalidClassException.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // Order matters: the reader expects this long before the parent's fields, and swapping the two
    // calls would misread both.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  /**
   * Gives subclasses the parent's stream write with no stamp in front.
   */
  protected void super_writeExternal_SNCMSNCV(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long serialVersion = input.readLong();
    // The cast requires the runtime object to be an SNCMSNCIM's counterpart SNCMSNCV; both flags
    // false means a matching stream has its parent data read in full.
    readVersion((SNCMSNCV)this, input, serialVersion, false, false);
  }

  protected void super_readExternal_SNCMSNCV(ObjectInput input) throws IOException, ClassNotFoundException {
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
    // When skiplast is true, the parent's data stays unread in the stream and true is still
    // returned.
    if (!skiplast) {
      super.readExternal(ois);
    }
    return flag;
  }

  protected boolean readVersion(SNCMSNCV link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    boolean flag = true;
    // Example: a stream from writeExternal above carries this exact constant, so the parent reader
    // consumes the rest.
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

  protected boolean super_readVersion_SNCMSNCV(_SNCMSNCV link, ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    return super.readVersion(link, ois, serialVersion, omitdata, skiplast);
  }

  boolean readOldVersion(ObjectInput ois, long serialVersion, boolean omitdata, boolean skiplast) throws IOException, ClassNotFoundException
  {
    // Every unknown stamp ends here, since this class reads only the current layout.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
        + serialVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
