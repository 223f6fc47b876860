/*
 * Makes ChangeActionTypeInfo externalizable while it has no state of its own. The stream form is a
 * single long tag. readExternal reads the tag and hands it to readVersion, which accepts only the
 * current constant and otherwise calls readOldVersion, which throws InvalidClassException. The
 * column-mapping overloads are empty, so nothing reaches the datastore columns. Name lookups for
 * toString and introspection go through CLASSNAME, the subclass's name.
 */
package wt.change2;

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

public abstract class _ChangeActionTypeInfo
  implements ObjectMappable, Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.change2.change2Resource";
  /**
   * Resolves to the subclass name, so introspection and error text refer to the concrete type.
   */
  static final String CLASSNAME = ChangeActionTypeInfo.class.getName();
  
  public String toString()
  {
    return getConceptualClassname();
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
  
  /**
   * Written ahead of any other data. A reader comparing against a changed value falls into the
   * old-version path.
   */
  public static final long EXTERNALIZATION_VERSION_UID = 957977401221134810L;
  
  public void writeExternal(ObjectOutput output)
    throws IOException
  {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
  }
  
  public void readExternal(ObjectInput input)
    throws IOException, ClassNotFoundException
  {
    long readSerialVersionUID = input.readLong();
    // The cast requires the runtime type to be ChangeActionTypeInfo. Both false flags mark a
    // top-level read with no superclass state already consumed.
    readVersion((ChangeActionTypeInfo)this, input, readSerialVersionUID, false, false);
  }
  
  public void writeExternal(PersistentStoreIfc output)
    throws SQLException, DatastoreException
  {}
  
  public void readExternal(PersistentRetrieveIfc input)
    throws SQLException, DatastoreException
  {}
  
  /**
   * Consumes nothing past the tag because the stream holds nothing more.
   */
  boolean readVersion957977401221134810L(ObjectInput input, long readSerialVersionUID, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    return true;
  }
  
  protected boolean readVersion(ChangeActionTypeInfo thisObject, ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    boolean success = true;
    
    // A matching tag returns early, so the rewrite request below runs only after readOldVersion
    // has returned normally.
    if (readSerialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion957977401221134810L(input, readSerialVersionUID, superDone);
    }
    
    // unknown stream version: try the old-version reader and ask for the blob to be rewritten
    success = readOldVersion(input, readSerialVersionUID, passThrough, superDone);
    if ((input instanceof PDSObjectInput))
    {
      EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }
  
  /**
   * This method is package-private, so a same-package subclass can supply a reader for older tags.
   * This version throws, reporting both tags.
   */
  boolean readOldVersion(ObjectInput input, long readSerialVersionUID, boolean passThrough, boolean superDone)
    throws IOException, ClassNotFoundException
  {
    throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + readSerialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }
}
