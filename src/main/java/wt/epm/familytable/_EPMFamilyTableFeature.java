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

public abstract class _EPMFamilyTableFeature extends wt.epm.familytable.EPMFamilyTableColumn implements Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  static final String CLASSNAME = EPMFamilyTableFeature.class.getName();

  public static final String DEFINITION = "definition";
  public static final String DEFINITION_REFERENCE = "definitionReference";

  ObjectReference definitionReference;

  public _EPMFamilyTableFeature () {
  }

  public EPMFeatureDefinition getDefinition () {
    return (EPMFeatureDefinition) ((definitionReference != null) ? (definitionReference.getObject()) : (null));
  }
  public ObjectReference getDefinitionReference () {
    return definitionReference;
  }
  public void setDefinition (EPMFeatureDefinition ref) throws WTPropertyVetoException, WTException {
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
  void definitionReferenceValidate (ObjectReference ref) throws WTPropertyVetoException {
    if (ref == null || ref.getReferencedClass() == null) {
      throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object [] { new PropertyDisplayName(CLASSNAME,DEFINITION_REFERENCE)}, new java.beans.PropertyChangeEvent(this, DEFINITION_REFERENCE, definitionReference, ref));
    }
    if (ref != null && ref.getReferencedClass() != null) {
      if (!EPMFeatureDefinition.class.isAssignableFrom(ref.getReferencedClass())) {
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

  public static final long EXTERNALIZATION_VERSION_UID = -3510667252309140577L;
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(definitionReference);
  }
  protected void super_writeExternal_EPMFamilyTableFeature (ObjectOutput output) throws IOException { super.writeExternal(output); }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    readVersion((EPMFamilyTableFeature) this, input, versionUID, false, false);
  }
  protected void super_readExternal_EPMFamilyTableFeature (ObjectInput input) throws IOException, ClassNotFoundException { super.readExternal(input); }

  public void writeExternal (wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.writeExternal(output);
    output.writeObject(DEFINITION_REFERENCE, definitionReference, ObjectReference.class, true);
  }

  public void readExternal (wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
    super.readExternal(input);
    definitionReference = (ObjectReference) input.readObject(DEFINITION_REFERENCE, definitionReference, ObjectReference.class, true);
  }

  boolean readVersion_3510667252309140577L (ObjectInput input, long serialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
    if (!superDone) {
      super.readExternal(input);
    }
    definitionReference = (ObjectReference)input.readObject();
    return true;
  }

  protected boolean readVersion (EPMFamilyTableFeature thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion_3510667252309140577L(input, serialVersionUID, superDone);
    }
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return ((_EPMFamilyTableFeature)(EPMFamilyTableFeature) this).readVersion_3510667252309140577L(input,serialVersionUID,superDone);
    }
    boolean success = readOldVersion(input, serialVersionUID, passThrough, superDone);
    if (input instanceof PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }

  protected boolean super_readVersion_EPMFamilyTableFeature (_EPMFamilyTableFeature thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException { return super.readVersion(thisObject,input,serialVersionUID,passThrough,superDone); }

  boolean readOldVersion (ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    throw new InvalidClassException(this.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

}
