/*
 * Gives RatioDefinitionReference its class identity and a versioned externalized form on top of
 * AttributeDefinitionReference. writeExternal puts EXTERNALIZATION_VERSION_UID ahead of the
 * superclass fields. readExternal reads that long back and passes it to readVersion. On a match,
 * readVersion lets the superclass read its fields; any other value ends in readOldVersion, which
 * throws. Datastore reads and writes go straight to the superclass, and the super_ methods let an
 * overriding subclass still reach the superclass code.
 */
package wt.iba.definition;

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
import wt.util.Evolvable;

public abstract class _RatioDefinitionReference
    extends AttributeDefinitionReference
    implements Evolvable
{
  /**
   * Fixed Java serialization id; the stream version check in this class uses
   * EXTERNALIZATION_VERSION_UID instead.
   */
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.iba.definition.definitionResource";
  /**
   * Holds the concrete subclass name rather than this abstract base, so introspection and error
   * messages report RatioDefinitionReference.
   */
  static final String CLASSNAME = RatioDefinitionReference.class.getName();
  /** serialization version id 2451456603234260109 */
  public static final long EXTERNALIZATION_VERSION_UID = 2451456603234260109L;

  public _RatioDefinitionReference()
  {
  }

  public String getConceptualClassname()
  {
    return CLASSNAME;
  }

  public ClassInfo getClassInfo()
    throws WTIntrospectionException 
  {
     // Looks up metadata by the conceptual name, so every subclass resolves to the
     // RatioDefinitionReference entry unless getConceptualClassname is overridden.
     return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    // This long must come before the superclass fields, because readExternal reads and checks it
    // before anything else.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }

  protected void super_writeExternal_RatioDefinitionReference(ObjectOutput output)
    throws IOException
  {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    // The cast requires this object to be a RatioDefinitionReference. Both flags are false, so the
    // current-version branch calls super.readExternal. The boolean result is dropped here.
    long version_UID = input.readLong();
    readVersion((RatioDefinitionReference)this, input, version_UID, false, false);
  }

  protected void super_readExternal_RatioDefinitionReference(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    super.readExternal(input);
  }

  public void writeExternal(PersistentStoreIfc store)
    throws SQLException, DatastoreException 
   {
      // This class adds no persisted fields of its own; the superclass writes everything.
      super.writeExternal(store);
  }

  public void readExternal(PersistentRetrieveIfc store)
    throws SQLException, DatastoreException 
   {
      super.readExternal(store);
  }

/**
   Reads the current version, letting the superclass read its part unless the flag is set.
  **/

  boolean readVersion2451456603234260109L(ObjectInput input, long version_UID, boolean calledFromThisClass)
    throws IOException, ClassNotFoundException
  {
    // When the flag is set, the caller has already handled the superclass fields, and reading them
    // again would misalign the stream.
    if(!calledFromThisClass)
    {
      super.readExternal(input);
    }
    return true;
  }

  protected boolean readVersion(RatioDefinitionReference object, ObjectInput input, long version_UID, boolean calledFromThisClass, boolean calledFromSuper)
    throws IOException, ClassNotFoundException
  {
    boolean rewriteRequested = true;
    // Example: a stream from writeExternal above carries 2451456603234260109, matches here, and
    // returns true after the superclass fields are read. Any other value, such as 5, goes on to
    // readOldVersion.
    if (version_UID == EXTERNALIZATION_VERSION_UID)
    {
      rewriteRequested = readVersion2451456603234260109L(input, version_UID, calledFromSuper);
      return rewriteRequested;
    }
    if (version_UID == EXTERNALIZATION_VERSION_UID) {
      rewriteRequested = ((RatioDefinitionReference)this).readVersion2451456603234260109L(input, version_UID, calledFromSuper);
      return rewriteRequested;
    }
    // Reached only for a version this class does not match. For a PDSObjectInput stream, a rewrite
    // is requested only if readOldVersion returns instead of throwing.
    rewriteRequested = readOldVersion(input, version_UID, calledFromThisClass, calledFromSuper);
  
    if(input instanceof PDSObjectInput)
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
  
    return rewriteRequested;
  }

  /**
   Delegates to the superclass's readVersion.
  **/

  protected boolean super_readVersion_RatioDefinitionReference(_RatioDefinitionReference object, ObjectInput input, long version_UID, boolean calledFromThisClass, boolean calledFromSub)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion((AttributeDefinitionReference)object, input, version_UID, calledFromThisClass, calledFromSub);
  }

  /**
   Any unknown (older) version UID is forwarded here.
  **/

  boolean readOldVersion(ObjectInput input, long version_UID, boolean calledFromThisClass, boolean calledFromSub)
    throws IOException, ClassNotFoundException
  {
    // The message carries both values, e.g. stream 5 against local 2451456603234260109.
    throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version_UID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
