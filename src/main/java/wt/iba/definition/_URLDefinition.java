/*
 * Supplies the conceptual class name, introspection lookups and a version-tagged stream format for
 * URL attribute definitions. writeExternal writes EXTERNALIZATION_VERSION_UID ahead of the
 * superclass's fields. readExternal reads that long back and readVersion chooses a reader by its
 * value: the current number reads only superclass data, a second known number goes to a reader on
 * URLDefinition, and anything else reaches readOldVersion, which throws. The super_ methods let
 * subclasses reach the superclass's write, read and version logic, and database store and retrieve
 * pass straight through.
 */
package wt.iba.definition;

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
import wt.util.WTStringUtilities;

public abstract class _URLDefinition extends AbstractAttributeDefinition
  implements Externalizable
{
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.iba.definition.definitionResource";
  /**
   * Names the concrete URLDefinition subclass rather than this abstract class, so introspection
   * and error messages report that type.
   */
  static final String CLASSNAME = URLDefinition.class.getName();
  public static final long EXTERNALIZATION_VERSION_UID = -2249525996104472026L;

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
   * Uses the introspected display name when the lookup succeeds. A WTIntrospectionException is
   * swallowed, and the name is then cut from the class name with WTStringUtilities.tail on '.'.
   */
  public String getType()
  {
    try {
      return getClassInfo().getDisplayName(); } catch (WTIntrospectionException ex) {
    }
    return WTStringUtilities.tail(getConceptualClassname(), '.');
  }
  public void writeExternal(ObjectOutput output)
    throws IOException {
    // The version long must come before the superclass fields, because readExternal reads it first
    // to decide how to parse the rest.
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }
  protected void super_writeExternal_URLDefinition(ObjectOutput output) throws IOException {
    super.writeExternal(output);
  }

  public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUid = input.readLong();
    // Both flags start false, since this is a top-level read and the superclass fields have not
    // been consumed yet.
    readVersion((URLDefinition)this, input, versionUid, false, false);
  }
  protected void super_readExternal_URLDefinition(ObjectInput input) throws IOException, ClassNotFoundException {
    super.readExternal(input);
  }
  public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
    super.writeExternal(store);
  }
  public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
    super.readExternal(retrieve);
  }

  /**
   * Reader for the current format. This class adds no fields, so it reads only the superclass
   * data, skips that when superRead says it was already done, and always reports success.
   */
  boolean readVersion_2249525996104472026L(ObjectInput input, long versionUid, boolean superRead) throws IOException, ClassNotFoundException {
    if (!superRead) super.readExternal(input);

    return true;
  }

  protected boolean readVersion(URLDefinition definition, ObjectInput input, long versionUid, boolean nested, boolean superRead)
    throws IOException, ClassNotFoundException {
    int i = 1;

    if (versionUid == EXTERNALIZATION_VERSION_UID)
      return readVersion_2249525996104472026L(input, versionUid, superRead);
    if (versionUid == EXTERNALIZATION_VERSION_UID) {
      return ((URLDefinition)this).readVersion_2249525996104472026L(input, versionUid, superRead);
    }if (versionUid == 8656532386527983108L) {
      return ((URLDefinition)this).readVersion8656532386527983108L(input, versionUid, superRead);
    }

    // Unknown versions go to readOldVersion. If it returns normally and the data came from a
    // PDSObjectInput, EvolvableHelper is asked to rewrite the stored blob in the current form.
    boolean result = readOldVersion(input, versionUid, nested, superRead);
    if ((input instanceof PDSObjectInput)) EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    return result;
  }

  protected boolean super_readVersion_URLDefinition(_URLDefinition definition, ObjectInput input, long versionUid, boolean nested, boolean superRead)
    throws IOException, ClassNotFoundException
  {
    return super.readVersion(definition, input, versionUid, nested, superRead);
  }

  boolean readOldVersion(ObjectInput input, long versionUid, boolean nested, boolean superRead)
    throws IOException, ClassNotFoundException
  {
    // Any version not matched above ends here. For example, a stream carrying 7 fails with a
    // message citing 7 next to this class's EXTERNALIZATION_VERSION_UID.
    throw new InvalidClassException(CLASSNAME, new StringBuilder().append("Local class not compatible: stream classdesc externalizationVersionUID=").append(versionUid).append(" local class externalizationVersionUID=").append(EXTERNALIZATION_VERSION_UID).toString());
  }
}
