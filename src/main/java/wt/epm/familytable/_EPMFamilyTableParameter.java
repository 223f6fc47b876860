/*
 * Adds one required field to EPMFamilyTableColumn: a reference to an EPMParameterDefinition.
 * setDefinition wraps a definition object in an ObjectReference and passes it to
 * setDefinitionReference, so both setters go through the same validation; getDefinition resolves
 * the stored reference back to an object. The stream and persistent-store forms both write the
 * superclass state first and then the reference, and the stream form puts a version tag in front.
 * On reading, readVersion accepts only this class's tag, and any other tag ends in readOldVersion,
 * which throws.
 */
package wt.epm.familytable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.ObjectReference;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _EPMFamilyTableParameter extends wt.epm.familytable.EPMFamilyTableColumn implements Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  static final String CLASSNAME = EPMFamilyTableParameter.class.getName();

  /**
   * Property name used in validation messages and change events.
   */
  public static final String DEFINITION = "definition";
  /**
   * Property name used as the persistent-store column key and in validation messages.
   */
  public static final String DEFINITION_REFERENCE = "definitionReference";

  /**
   * Holds the definition as a reference, not the object itself; getDefinition resolves it on each
   * call.
   */
  ObjectReference definitionReference;

  public _EPMFamilyTableParameter () {
  }

  public EPMParameterDefinition getDefinition () {
    // Returns null when no reference has been set; otherwise it casts whatever the reference's
    // getObject returns.
    return (EPMParameterDefinition) ((definitionReference != null) ? (definitionReference.getObject()) : (null));
  }
  public ObjectReference getDefinitionReference () {
    return definitionReference;
  }
  /**
   * A null argument leaves objectRef null, which definitionReferenceValidate rejects, so
   * setDefinition(null) throws REQUIRED_ATTRIBUTE instead of clearing the field.
   */
  public void setDefinition (EPMParameterDefinition ref) throws WTPropertyVetoException, WTException {
    ObjectReference objectRef = null;
    if (ref != null) {
      objectRef = ObjectReference.newObjectReference(ref);
    }
    setDefinitionReference(objectRef);
  }
  public void setDefinitionReference (ObjectReference ref) throws WTPropertyVetoException {
    definitionReferenceValidate(ref);
    definitionReference = ref;
  }
  /**
   * The reference is required: a null reference, or one whose referenced class is null, gives
   * REQUIRED_ATTRIBUTE; a referenced class that is not EPMParameterDefinition or a subtype gives
   * WRONG_TYPE.
   */
  void definitionReferenceValidate (ObjectReference ref) throws WTPropertyVetoException {
    if (ref == null || ref.getReferencedClass() == null) {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object [] { new PropertyDisplayName(CLASSNAME,DEFINITION_REFERENCE)}, new java.beans.PropertyChangeEvent(this, DEFINITION_REFERENCE, definitionReference, ref));
    }
    if (ref != null && ref.getReferencedClass() != null) {
      if (!EPMParameterDefinition.class.isAssignableFrom(ref.getReferencedClass())) {
        throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object [] { new PropertyDisplayName(CLASSNAME,DEFINITION_REFERENCE), "ObjectReference"}, new java.beans.PropertyChangeEvent(this, DEFINITION_REFERENCE, definitionReference, ref));
      }
    }
  }

  public String getConceptualClassname () {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }
  public String getType () {
    try {
      return getClassInfo().getDisplayName();
    } catch (WTIntrospectionException ignored) {
        return WTStringUtilities.tail(getConceptualClassname(), '.');
    }
  }

  /** Version tag written ahead of the serialized fields; readVersion dispatches on it. */
  public static final long EXTERNALIZATION_VERSION_UID = -6676988825363346043L;
  /**
   * Writes the tag, then the superclass state, then definitionReference;
   * readVersion_6676988825363346043L must read them in this same order.
   */
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(definitionReference);
  }
  protected void super_writeExternal_EPMFamilyTableParameter (ObjectOutput output) throws IOException { super.writeExternal(output); }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    readVersion((EPMFamilyTableParameter) this, input, versionUID, false, false);
  }
  protected void super_readExternal_EPMFamilyTableParameter (ObjectInput input) throws IOException, ClassNotFoundException { super.readExternal(input); }

  /**
   * Superclass columns are written first, then the reference under the key "definitionReference".
   */
  public void writeExternal (wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.writeExternal(output);
    output.writeObject(DEFINITION_REFERENCE, definitionReference, ObjectReference.class, true);
  }

  /**
   * Reads the superclass columns and then the reference under the same key it was written with; no
   * version tag is involved here.
   */
  public void readExternal (wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);
    definitionReference = (ObjectReference) input.readObject(DEFINITION_REFERENCE, definitionReference, ObjectReference.class, true);
  }

  /**
   * When superDone is true, the caller has already read the superclass state, so only the
   * reference is read.
   */
  boolean readVersion_6676988825363346043L (ObjectInput input, long serialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
    if (!superDone) {
      super.readExternal(input);
    }
    definitionReference = (ObjectReference)input.readObject();
    return true;
  }

  protected boolean readVersion (EPMFamilyTableParameter thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    // Only the exact tag written by writeExternal is read in this class's format.
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion_6676988825363346043L(input, serialVersionUID, superDone);
    }
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return ((_EPMFamilyTableParameter)(EPMFamilyTableParameter) this).readVersion_6676988825363346043L(input,serialVersionUID,superDone);
    }
    // Other tags go to readOldVersion; if that returns, PDS input also asks EvolvableHelper to
    // rewrite the stored object.
    boolean success = readOldVersion(input, serialVersionUID, passThrough, superDone);
    if (input instanceof PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }

  /**
   * Lets a subclass call the superclass readVersion directly, skipping this class's tag check.
   */
  protected boolean super_readVersion_EPMFamilyTableParameter (_EPMFamilyTableParameter thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException { return super.readVersion(thisObject,input,serialVersionUID,passThrough,superDone); }

  boolean readOldVersion (ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    // Always throws here, with both the stream tag and the local tag in the message.
    throw new InvalidClassException(this.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

}
