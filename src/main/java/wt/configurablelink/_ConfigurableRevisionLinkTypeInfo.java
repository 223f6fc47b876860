/*
 * Abstract base that gives ConfigurableRevisionLinkTypeInfo its identity and externalized form.
 * The object carries no data: writeExternal emits only EXTERNALIZATION_VERSION_UID, and
 * readExternal reads that long back and passes it to readVersion. readVersion accepts the current
 * value and otherwise calls readOldVersion, which throws. The persistent-store hooks are empty, so
 * no columns are written or read.
 */
package wt.configurablelink;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectMappable;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

public abstract class _ConfigurableRevisionLinkTypeInfo
  implements ObjectMappable, Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.configurablelink.configurablelinkResource";
  /**
   * Names the concrete subclass, so toString, getConceptualClassname and introspection report
   * ConfigurableRevisionLinkTypeInfo rather than this abstract class.
   */
  static final String CLASSNAME = ConfigurableRevisionLinkTypeInfo.class.getName();
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;

  public String toString()
  {
    return getConceptualClassname();
  }

  public String getConceptualClassname() {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo()
    throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // The version long is the entire serialized form, so readExternal must consume exactly this
    // one value.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    // The cast requires the runtime object to be a ConfigurableRevisionLinkTypeInfo; both flags
    // are passed as false.
    readVersion((ConfigurableRevisionLinkTypeInfo)this, input, version, false, false);
  }

  public void writeExternal(PersistentStoreIfc store)
    throws SQLException, DatastoreException
  {
  }

  public void readExternal(PersistentRetrieveIfc retrieve)
    throws SQLException, DatastoreException
  {
  }

  /**
   * Nothing follows the version in the stream, so this reader consumes no input and reports
   * success.
   */
  boolean readVersion957977401221134810L(ObjectInput input, long version, boolean flag)
    throws IOException, ClassNotFoundException
  {
    boolean result = true;
    return result;
  }

  protected boolean readVersion(ConfigurableRevisionLinkTypeInfo info, ObjectInput input, long version, boolean flag1, boolean flag2)
    throws IOException, ClassNotFoundException
  {
    boolean result = true;
    boolean oldResult = false;

    // A stored value equal to EXTERNALIZATION_VERSION_UID reads the current layout; any other
    // value, such as one written by a class with a different constant, goes to readOldVersion.
    if (version == EXTERNALIZATION_VERSION_UID) {
      result = readVersion957977401221134810L(input, version, flag2);
    }
    else
    {
      result = oldResult = readOldVersion(input, version, flag1, flag2);

      // If readOldVersion returns, a read from a PDSObjectInput also asks EvolvableHelper to
      // rewrite the stored blob.
      if (input instanceof PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }

    }

    return result;
  }

  boolean readOldVersion(ObjectInput input, long version, boolean flag1, boolean flag2)
    throws IOException, ClassNotFoundException
  {
    // Every unrecognized version fails with InvalidClassException naming the stream's value and
    // the local one.
    throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
  }
}
