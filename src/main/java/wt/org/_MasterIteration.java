/*
 * Links an OrganizationOwnedMaster as role A to an OrganizationOwnedVersion as role B on top of
 * ForeignKeyLink, with typed accessors mapping master and iteration onto those role objects.
 * Stream externalization writes a version UID before the superclass state, and readExternal reads
 * that long first, then hands off to readVersion. A matching UID reads the superclass state; any
 * other UID goes to readOldVersion, which throws InvalidClassException. Persistent-store reads and
 * writes pass straight to the superclass, and the super_* methods let subclasses reach the
 * superclass versions. Introspection and type display use MasterIteration's class name rather than
 * this abstract class.
 */
package wt.org;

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

public abstract class _MasterIteration extends ForeignKeyLink implements Externalizable
{
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.org.orgResource";
  /**
   * Naming MasterIteration here makes getClassInfo and getType describe the concrete conceptual
   * class.
   */
  static final String CLASSNAME = MasterIteration.class.getName();
  public static final String MASTER_ROLE = "master";
  public static final String ITERATION_ROLE = "iteration";
  
  public OrganizationOwnedMaster getMaster()
  {
    return (OrganizationOwnedMaster)getRoleAObject();
  }

  
  public void setMaster(OrganizationOwnedMaster master) throws WTPropertyVetoException
  {
    setRoleAObject(master);
  }

  public OrganizationOwnedVersion getIteration()
  {
    return (OrganizationOwnedVersion)getRoleBObject();
  }

  
  /**
   * Unlike setMaster, the iteration side can be set only from this package or from subclasses.
   */
  protected void setIteration( OrganizationOwnedVersion iteration) throws WTPropertyVetoException
  {
    setRoleBObject(iteration);
  }

  @Override
  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  @Override
  public ClassInfo getClassInfo() throws WTIntrospectionException
  {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  @Override
  public String getType()
  {
    try
    {
      return this.getClassInfo().getDisplayName();
    }
    catch (WTIntrospectionException e)
    {
      // When introspection fails, the type falls back to WTStringUtilities.tail of the conceptual
      // class name with '.', so getType does not throw.
      return WTStringUtilities.tail(this.getConceptualClassname(), '.');
    }
  }
  
  public static final long EXTERNALIZATION_VERSION_UID = 2454203546147727912L;
 
  @Override
  public void writeExternal (ObjectOutput output) throws IOException
  {
    // The UID must come before the superclass data, because readExternal reads this long before
    // anything else.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }
  
  protected void super_writeExternal_MasterIteration(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
  }
  
  @Override
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long version = input.readLong();
    // The cast assumes the runtime object is a MasterIteration; any other subclass of this class
    // would throw ClassCastException here.
    readVersion( (MasterIteration)this, input, version, false, false);
  }  
  
  protected void super_readExternal_MasterIteration(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }  
  
  @Override
  public void writeExternal(PersistentStoreIfc store)
    throws SQLException, DatastoreException
  {
    super.writeExternal(store);
  }
  
  @Override
  public void readExternal(PersistentRetrieveIfc retrieve)
    throws SQLException, DatastoreException
  {
    super.readExternal(retrieve);
  }
  
  boolean readVersion2454203546147727912L(ObjectInput input,  long version, boolean skipSuper) throws IOException, ClassNotFoundException
  {
    // Reads the superclass state only when skipSuper is false, and returns true in both cases.
    if (!skipSuper)
      super.readExternal(input);
    return true;
  }
  
  protected boolean readVersion(MasterIteration thisObj, ObjectInput input,  long serialVersionID, boolean inheriting, boolean debug) throws IOException, ClassNotFoundException
  {
    if (serialVersionID == EXTERNALIZATION_VERSION_UID)
      return this.readVersion2454203546147727912L(input, serialVersionID, debug);
    // Any UID other than the current one lands here, and the version in this class always throws,
    // so the lines after it run only when a same-package subclass overrides readOldVersion.
    boolean needsWriteVersion=readOldVersion(input, serialVersionID, inheriting, debug);
    // Old data read through PDSObjectInput triggers a request to rewrite the evolved blobbed
    // object.
    if( input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return needsWriteVersion;
  }  
  
  protected boolean super_readVersion_MasterIteration(
    _MasterIteration thisObj, ObjectInput input,  long serialVersionID, boolean inheriting, boolean debug)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(thisObj, input, serialVersionID, inheriting, debug);
  }
  
  boolean readOldVersion(ObjectInput input, long serialVersionID, boolean inheriting, boolean debug) throws IOException, ClassNotFoundException
  {
    // The message includes both the stream's UID and the local UID, so a mismatch can be traced.
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
