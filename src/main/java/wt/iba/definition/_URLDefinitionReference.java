/*
 * Gives URL definition references their conceptual class name, an introspection lookup and a
 * version-tagged stream format. writeExternal puts EXTERNALIZATION_VERSION_UID in front of the
 * superclass's data. readExternal reads that long, and readVersion accepts only the matching
 * value, which then reads just the superclass fields. Any other value reaches readOldVersion and
 * fails with InvalidClassException. The super_ helpers let subclasses reach the superclass's own
 * write, read and version logic, and database store and retrieve pass straight through.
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

public abstract class _URLDefinitionReference extends AttributeDefinitionReference
  implements Evolvable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.iba.definition.definitionResource";
  /**
   * Holds the concrete URLDefinitionReference name, not this abstract class's name, for
   * introspection and error text.
   */
  static final String CLASSNAME = URLDefinitionReference.class.getName();
  public static final long EXTERNALIZATION_VERSION_UID = 2451456603234260109L;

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
    throws IOException {
    // Written first because readExternal consumes this long before anything else; placing it after
    // the superclass data would misparse every stream.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }
  protected void super_writeExternal_URLDefinitionReference(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUid = input.readLong();
    // nested and superRead start false, so the selected reader still has to consume the superclass
    // fields.
    readVersion((URLDefinitionReference)this, input, versionUid, false, false);
  }
  protected void super_readExternal_URLDefinitionReference(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }
  public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
    super.writeExternal(store);
  }
  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
    super.readExternal(retrieve);
  }

  /**
   * Current-format reader. The class has no fields of its own, so it only reads superclass data
   * unless superRead shows that was already done, then returns true.
   */
  boolean readVersion2451456603234260109L(ObjectInput input, long versionUid, boolean superRead) throws IOException, ClassNotFoundException {
    if (!superRead) super.readExternal(input);

    return true;
  }

  protected boolean readVersion(URLDefinitionReference reference, ObjectInput input, long versionUid, boolean nested, boolean superRead)
    throws IOException, ClassNotFoundException {
    int i = 1;

    if (versionUid == EXTERNALIZATION_VERSION_UID)
      return readVersion2451456603234260109L(input, versionUid, superRead);
    if (versionUid == EXTERNALIZATION_VERSION_UID)
    {
      return ((URLDefinitionReference)this).readVersion2451456603234260109L(input, versionUid, superRead);
    }

    // A mismatched version is handed to readOldVersion. Only if that returns instead of throwing,
    // and the input is a PDSObjectInput, is a rewrite of the stored blob requested.
    boolean result = readOldVersion(input, versionUid, nested, superRead);
    if ((input instanceof PDSObjectInput)) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }

  protected boolean super_readVersion_URLDefinitionReference(_URLDefinitionReference reference, ObjectInput input, long versionUid, boolean nested, boolean superRead)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(reference, input, versionUid, nested, superRead);
  }

  boolean readOldVersion(ObjectInput input, long versionUid, boolean nested, boolean superRead)
    throws IOException, ClassNotFoundException
  {
    // Rejects the stream and reports both the number it carried and EXTERNALIZATION_VERSION_UID in
    // the message.
    throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUid).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
  }
}
