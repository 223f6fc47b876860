/*
 * Holds the identity attributes of a family table master: a name, an owning organization, a
 * contained object, a container and a namespace. Each public setter runs its matching validate
 * method and assigns the field only if no WTPropertyVetoException is thrown; the exception carries
 * a PropertyChangeEvent with the old and new values. writeExternal writes a version tag, the
 * superclass state and then this class's fields. readExternal reads the tag back and hands it to
 * readVersion, which reads the fields in the same order when the tag matches and otherwise calls
 * readOldVersion, which throws.
 */
package wt.epm.familytable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;

public abstract class _EPMFamilyTableMasterIdentity extends wt.fc.IdentificationObject implements wt.org.OrganizationOwnedIdentificationObjectNamespace, wt.inf.container.WTContainerNamespace, Externalizable {
  static final long serialVersionUID = 1;
  static final String RESOURCE = "wt.epm.familytable.familytableResource";
  /**
   * Names the concrete EPMFamilyTableMasterIdentity subclass rather than this abstract base, so
   * introspection lookups, display names and error messages all refer to the concrete type.
   */
  static final String CLASSNAME = EPMFamilyTableMasterIdentity.class.getName();

  public static final String NAME = "name";

  /**
   * Shared by all instances and loaded lazily by nameValidate; any value below 1 makes the next
   * validation look it up again.
   */
  static int NAME_UPPER_LIMIT = -1;

  String name;
  wt.org.WTPrincipalReference organizationReference;
  wt.inf.container.WTContainedIdentified containedIdentified;
  wt.inf.container.WTContainerRef containerReference;
  wt.inf.container.WTContainerRef namespaceReference;

  public _EPMFamilyTableMasterIdentity () {
  }

  public String getName () {
    return (String)name;
  }
  public void setName (String name) throws wt.util.WTPropertyVetoException {
    nameValidate(name);
    this.name = name;
  }
  /**
   * Whitespace-only names are rejected like null, because "  " trims to length 0, and they get the
   * NULL_VALUE message rather than a length error.
   */
  void nameValidate (String value) throws wt.util.WTPropertyVetoException {
    if (value == null || value.trim().length() == 0) {
      throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] { new PropertyDisplayName(CLASSNAME,NAME)}, new java.beans.PropertyChangeEvent(this, NAME, name, value));
    }
    // The limit comes from the "UpperLimit" value of the name property descriptor; if
    // introspection fails, 200 is used instead.
    if (NAME_UPPER_LIMIT < 1)
      try {
        ClassInfo classInfo = WTIntrospector.getClassInfo(CLASSNAME);
        NAME_UPPER_LIMIT = ((Integer)classInfo.getPropertyDescriptor(NAME).getValue("UpperLimit")).intValue();
      } catch (WTIntrospectionException wtie) {
        NAME_UPPER_LIMIT = 200;
      }
    // When the stored length exceeds the limit, the message reports the smaller of
    // NAME_UPPER_LIMIT and DB_MAX_SQL_STRING_SIZE / DB_MAX_BYTES_PER_CHAR.
    if (value != null && !wt.fc.PersistenceHelper.checkStoredLength(value.toString(),NAME_UPPER_LIMIT, true)) {
      throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.UPPER_LIMIT, new Object [] { new PropertyDisplayName(CLASSNAME,NAME), String.valueOf(Math.min(NAME_UPPER_LIMIT,(wt.fc.PersistenceHelper.DB_MAX_SQL_STRING_SIZE/wt.fc.PersistenceHelper.DB_MAX_BYTES_PER_CHAR)))}, new java.beans.PropertyChangeEvent(this, NAME, name, value));
    }
  }

  public wt.org.WTPrincipalReference getOrganizationReference () {
    return (wt.org.WTPrincipalReference)organizationReference;
  }
  public void setOrganizationReference (wt.org.WTPrincipalReference organizationReference) throws wt.util.WTPropertyVetoException {
    organizationReferenceValidate(organizationReference);
    this.organizationReference = organizationReference;
  }
  /**
   * Changeability is checked before null, so passing null for an identity that IdentityHelper
   * reports as unchangeable gives IDENTITY_NOT_CHANGEABLE, not NULL_VALUE.
   */
  void organizationReferenceValidate (wt.org.WTPrincipalReference organizationReference) throws wt.util.WTPropertyVetoException {
    if (!wt.fc.IdentityHelper.isChangeable(this)) {
      throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object [] { new PropertyDisplayName(CLASSNAME,"organizationReference")}, new java.beans.PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
    }
    if (organizationReference == null) {
      throw new wt.util.WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object [] { new PropertyDisplayName(CLASSNAME,"organizationReference")}, new java.beans.PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
    }
  }

  public wt.inf.container.WTContainedIdentified getContainedIdentified () {
    return (wt.inf.container.WTContainedIdentified)containedIdentified;
  }
  public void setContainedIdentified (wt.inf.container.WTContainedIdentified containedIdentified) throws wt.util.WTPropertyVetoException {
    containedIdentifiedValidate(containedIdentified);
    this.containedIdentified = containedIdentified;
  }
  /**
   * Has no checks, so setContainedIdentified accepts any value, including null.
   */
  void containedIdentifiedValidate (wt.inf.container.WTContainedIdentified containedIdentified) throws wt.util.WTPropertyVetoException {
  }

  public wt.inf.container.WTContainerRef getContainerReference () {
    return (wt.inf.container.WTContainerRef)containerReference;
  }
  public void setContainerReference (wt.inf.container.WTContainerRef containerReference) throws wt.util.WTPropertyVetoException {
    containerReferenceValidate(containerReference);
    this.containerReference = containerReference;
  }
  /**
   * Has no checks, so setContainerReference accepts any value, including null.
   */
  void containerReferenceValidate (wt.inf.container.WTContainerRef containerReference) throws wt.util.WTPropertyVetoException {
  }

  public wt.inf.container.WTContainerRef getNamespaceReference () {
    return (wt.inf.container.WTContainerRef)namespaceReference;
  }
  public void setNamespaceReference (wt.inf.container.WTContainerRef namespaceReference) throws wt.util.WTPropertyVetoException {
    namespaceReferenceValidate(namespaceReference);
    this.namespaceReference = namespaceReference;
  }
  /**
   * Has no checks, so setNamespaceReference accepts any value, including null.
   */
  void namespaceReferenceValidate (wt.inf.container.WTContainerRef namespaceReference) throws wt.util.WTPropertyVetoException {
  }

  public String getConceptualClassname () {
    return CLASSNAME;
  }
  public ClassInfo getClassInfo () throws WTIntrospectionException {
    return WTIntrospector.getClassInfo(getConceptualClassname());
  }

  /** Version tag written ahead of the serialized fields; readVersion dispatches on it. */
  public static final long EXTERNALIZATION_VERSION_UID = 4063693499348312402L;
  /**
   * The write order here (tag, superclass, name, namespace, organization, then the two container
   * fields) must stay identical to the read order in readVersion4063693499348312402L, or the
   * fields will be read into the wrong slots.
   */
  public void writeExternal (ObjectOutput output) throws IOException {
    output.writeLong(EXTERNALIZATION_VERSION_UID);
    super.writeExternal(output);
    output.writeObject(name);
    output.writeObject(namespaceReference);
    output.writeObject(organizationReference);
    // PDS output streams skip the contained object and the container reference. The reader makes
    // the same test on PDSObjectInput, so both sides must use the same kind of stream.
    if (!(output instanceof PDSObjectOutput)) {
      output.writeObject(containedIdentified);
      output.writeObject(containerReference);
    }
  }
  /**
   * Lets a subclass write the superclass state alone, without this class's tag or fields.
   */
  protected void super_writeExternal_EPMFamilyTableMasterIdentity (ObjectOutput output) throws IOException { super.writeExternal(output); }

  public void readExternal (ObjectInput input) throws IOException, ClassNotFoundException {
    long versionUID = input.readLong();
    // superDone is false, so the matched reader also reads the superclass state that writeExternal
    // wrote after the tag.
    readVersion((EPMFamilyTableMasterIdentity) this, input, versionUID, false, false);
  }
  protected void super_readExternal_EPMFamilyTableMasterIdentity (ObjectInput input) throws IOException, ClassNotFoundException { super.readExternal(input); }

  /**
   * superDone true means the caller has already read the superclass state from the stream, so
   * reading starts directly at name.
   */
  boolean readVersion4063693499348312402L (ObjectInput input, long serialVersionUID, boolean superDone) throws IOException, ClassNotFoundException {
    if (!superDone) {
      super.readExternal(input);
    }
    name = (String)input.readObject();
    namespaceReference = (wt.inf.container.WTContainerRef)input.readObject();
    organizationReference = (wt.org.WTPrincipalReference)input.readObject();
    if (!(input instanceof PDSObjectInput)) {
      containedIdentified = (wt.inf.container.WTContainedIdentified)input.readObject();
      containerReference = (wt.inf.container.WTContainerRef)input.readObject();
    }
    return true;
  }

  protected boolean readVersion (EPMFamilyTableMasterIdentity thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    // Only the exact tag written by writeExternal is read in this class's format.
    if (serialVersionUID == EXTERNALIZATION_VERSION_UID) {
      return readVersion4063693499348312402L(input, serialVersionUID, superDone);
    }
    // Any other tag goes to readOldVersion; if that returns, PDS input also asks EvolvableHelper
    // to rewrite the stored object.
    boolean success = readOldVersion(input, serialVersionUID, passThrough, superDone);
    if (input instanceof PDSObjectInput) {
      wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
    }
    return success;
  }

  /**
   * Lets a subclass call the superclass readVersion directly, bypassing this class's dispatch.
   */
  protected boolean super_readVersion_EPMFamilyTableMasterIdentity (_EPMFamilyTableMasterIdentity thisObject, ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException { return super.readVersion(thisObject,input,serialVersionUID,passThrough,superDone); }

  boolean readOldVersion (ObjectInput input, long serialVersionUID, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException {

    // Always throws here, putting both the stream tag and the local tag in the message.
    throw new InvalidClassException(this.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + serialVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
  }

}
