/*
 * Adds no fields to EPMFamilyTableColumn: it supplies the concrete class name for introspection
 * lookups, a display type, and stream externalization that writes only a version tag and the
 * superclass state. The persistent-store read and write methods delegate straight to the
 * superclass. readExternal reads the tag and passes it to readVersion, which reads the superclass
 * state on a match and otherwise calls readOldVersion, which throws InvalidClassException.
 */
package wt.epm.familytable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.util.WTStringUtilities;

public abstract class _EPMFamilyTableReference extends wt.epm.familytable.EPMFamilyTableColumn implements Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  /**
   * Names the concrete EPMFamilyTableReference subclass, so getClassInfo and error messages refer
   * to the concrete type.
   */
  static final String CLASSNAME = EPMFamilyTableReference.class.getName();


  public _EPMFamilyTableReference () {
  }

  public String getConceptualClassname () {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  /**
   * Falls back to WTStringUtilities.tail of the class name at '.' when introspection fails, so a
   * display type is returned either way.
   */
  public String getType () {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException ignored) {
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  /** Version tag written ahead of the serialized fields; readVersion dispatches on it. */
  public static final long EXTERNALIZATION_VERSION_UID = 3084102574243342350L;
  /**
   * Tag first, then superclass state; this tag value is the same one _EPMFamilyTableMember writes,
   * and both classes carry only superclass data.
   */
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
  }
  protected void super_writeExternal_EPMFamilyTableReference (ObjectOutput output) throws IOException { super.writeExternal(output); }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    readVersion((EPMFamilyTableReference) this, input, versionUID, false, false);
  }
  protected void super_readExternal_EPMFamilyTableReference (ObjectInput input) throws IOException, ClassNotFoundException { super.readExternal(input); }

  /**
   * No version tag goes to the persistent store; only the superclass columns are written.
   */
  public void writeExternal (wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.writeExternal(output);
  }

  public void readExternal (wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);
  }

  /**
   * Reads no fields of its own; with superDone true, the caller has already read the superclass
   * state.
   */
  boolean readVersion3084102574243342350L (ObjectInput input, long serialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
    if (!superDone) {
      super.readExternal(input);
    }
    return true;
  }

  protected boolean readVersion (EPMFamilyTableReference thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    // A matching tag reads the superclass state unless superDone says it was already read.
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion3084102574243342350L(input, serialVersionUID, superDone);
    }
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return ((_EPMFamilyTableReference)(EPMFamilyTableReference) this).readVersion3084102574243342350L(input,serialVersionUID,superDone);
    }
    // Any other tag goes to readOldVersion; PDS input also requests a rewrite if that call
    // returns.
    boolean success = readOldVersion(input, serialVersionUID, passThrough, superDone);
    if (input instanceof PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }

  /**
   * Lets a subclass call the superclass readVersion directly, bypassing this class's tag check.
   */
  protected boolean super_readVersion_EPMFamilyTableReference (_EPMFamilyTableReference thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException { return super.readVersion(thisObject,input,serialVersionUID,passThrough,superDone); }

  boolean readOldVersion (ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    // Always throws here, naming the stream tag next to the local one.
    throw new InvalidClassException(this.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

}
