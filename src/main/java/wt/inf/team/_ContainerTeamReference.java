/*
 * Holds a cached reference to a container team together with its name and identity strings, and
 * serializes them with a versioned externalization scheme. writeExternal writes a long version
 * marker first, then the superclass state, then identity followed by name unless the stream is a
 * PDS output. readExternal reads the marker back and passes it to readVersion. readVersion reads
 * the layout that matches the marker in the same order, or otherwise defers to readOldVersion,
 * which in this class throws.
 */
package wt.inf.team;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;

public abstract class _ContainerTeamReference
  extends wt.fc.CachedObjectReference
  implements wt.util.Evolvable
{
  public _ContainerTeamReference()
  {}
  
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.inf.team.teamResource";
  
  static final String CLASSNAME = ContainerTeamReference.class.getName();
  public static final String NAME = "name";
  static int NAME_UPPER_LIMIT = -1;
  String name;
  
  public String getName()
  {
    return name;
  }
  
  public static final String IDENTITY = "identity";
  static int IDENTITY_UPPER_LIMIT = -1;
  String identity;
  public static final long EXTERNALIZATION_VERSION_UID = 474185184433863156L;
  
  public String getIdentity()
  {
    return identity;
  }
  
  public String getConceptualClassname()
  {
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
    // The marker must be written before anything else because readExternal reads it first to
    // choose the layout.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    // Identity and name go only to non-PDS streams; readVersion474185184433863156L skips them
    // under the matching PDSObjectInput test, so the two checks must stay in step or the stream
    // will be misread.
    if (!(output instanceof wt.pds.PDSObjectOutput)) {
      output.writeObject(identity);
      output.writeObject(name);
    }
  }
  
  protected void super_writeExternal_ContainerTeamReference(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
  }
  
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    readVersion((ContainerTeamReference)this, input, version, false, false);
  }
  
  protected void super_readExternal_ContainerTeamReference(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }
  
  public void writeExternal(wt.pds.PersistentStoreIfc store)
    throws java.sql.SQLException, wt.pom.DatastoreException
  {
    super.writeExternal(store);
  }
  
  public void readExternal(wt.pds.PersistentRetrieveIfc retrieve)
    throws java.sql.SQLException, wt.pom.DatastoreException
  {
    super.readExternal(retrieve);
  }
  
  /**
   * A false mode means the superclass state is still in the stream and must be read first, while
   * true skips it. The fields are then read as identity followed by name, the order writeExternal
   * uses. The method always returns true.
   */
  boolean readVersion474185184433863156L(ObjectInput input, long version, boolean mode)
    throws IOException, ClassNotFoundException
  {
    if (!mode) {
      super.readExternal(input);
    }
    if (!(input instanceof wt.pds.PDSObjectInput)) {
      identity = ((String)input.readObject());
      name = ((String)input.readObject());
    }
    return true;
  }
  
  protected boolean readVersion(ContainerTeamReference persistable, ObjectInput input, long version, boolean igored_flag, boolean mode)
    throws IOException, ClassNotFoundException
  {
    boolean flag = version == EXTERNALIZATION_VERSION_UID;
    if (flag) {
      return readVersion474185184433863156L(input, version, mode);
    }
    if (flag) {
      return ((ContainerTeamReference)this).readVersion474185184433863156L(input, version, mode);
    }
    // Any marker that differs from EXTERNALIZATION_VERSION_UID goes to readOldVersion. If that
    // call returns and the input is a PDS stream, a rewrite of the stored blob is requested so it
    // is saved again in the current layout.
    boolean success = readOldVersion(input, version, igored_flag, mode);
    if ((input instanceof wt.pds.PDSObjectInput)) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }
  
  protected boolean super_readVersion_ContainerTeamReference(_ContainerTeamReference persistable, ObjectInput input, long version, boolean igored_flag, boolean mode)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(persistable, input, version, igored_flag, mode);
  }
  
  boolean readOldVersion(ObjectInput input, long version, boolean igored_flag, boolean mode)
    throws IOException, ClassNotFoundException
  {
    // Every unmatched version fails here with an InvalidClassException that names both the
    // stream's value and the local value.
    throw new java.io.InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(version).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
  }
}
