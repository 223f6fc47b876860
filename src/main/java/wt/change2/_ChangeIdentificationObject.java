/*
 * Adds organization, container, namespace and contained-object references to an identification
 * object, each set through a validator that can veto the value. Only the organization reference is
 * constrained: it is required and cannot change once IdentityHelper reports the identity as not
 * changeable. The other three validators accept any value, null included. Object streams carry a
 * leading version number and then the superclass state. Namespace and organization references are
 * always written, while the contained object and container reference travel only on streams that
 * are not PDS streams.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.IdentificationObject;
import wt.fc.IdentityHelper;
import wt.fc.fcResource;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.org.OrganizationOwnedIdentificationObjectNamespace;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.WTPropertyVetoException;

public abstract class _ChangeIdentificationObject extends IdentificationObject
   implements OrganizationOwnedIdentificationObjectNamespace, WTContainerNamespace,
      Externalizable {

   static final long serialVersionUID = 1L;

   static final String RESOURCE = "wt.change2.change2Resource";

   static final String CLASSNAME = ChangeIdentificationObject.class.getName();

   /**
    * The organization reference is the one required reference; the setter rejects null, though
    * readVersion can still assign whatever the stream holds.
    */
   WTPrincipalReference organizationReference;

   public WTPrincipalReference getOrganizationReference() {
      return organizationReference;
   }

   public void setOrganizationReference(WTPrincipalReference organizationReference)
      throws WTPropertyVetoException {
      // Validation runs before assignment, so a vetoed reference leaves the current one in place.
      organizationReferenceValidate(organizationReference);
      this.organizationReference = organizationReference;
   }

   /**
    * The changeability check comes before the null check, so on a frozen identity even a non-null
    * reference is vetoed with IDENTITY_NOT_CHANGEABLE.
    */
   void organizationReferenceValidate(WTPrincipalReference organizationReference)
      throws WTPropertyVetoException {
      // ---- This method validates the organizationReference property. ----

      if (!IdentityHelper.isChangeable(this)) {
	 // ---- This property of this persistent object is
	 // immutable after initialization. ----
	 throw new WTPropertyVetoException(
	    "wt.fc.fcResource",
	    fcResource.IDENTITY_NOT_CHANGEABLE,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "organizationReference") },
	    new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
      }

      if (organizationReference == null) {
	 // ---- Required property cannot be set to null. ----
	 throw new WTPropertyVetoException(
	    "wt.fc.fcResource",
	    fcResource.NULL_VALUE,
	    new Object[] { new PropertyDisplayName(CLASSNAME, "organizationReference") },
	    new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
      }
   }

   WTContainedIdentified containedIdentified;

   public WTContainedIdentified getContainedIdentified() {
      return containedIdentified;
   }

   public void setContainedIdentified(WTContainedIdentified containedIdentified)
      throws WTPropertyVetoException {
      containedIdentifiedValidate(containedIdentified);
      this.containedIdentified = containedIdentified;
   }

   /**
    * This validator is empty, as are the ones for the container and namespace references, so these
    * setters accept any value, including null, and never veto.
    */
   void containedIdentifiedValidate(WTContainedIdentified containedIdentified)
      throws WTPropertyVetoException {
   }

   WTContainerRef containerReference;

   public WTContainerRef getContainerReference() {
      return containerReference;
   }

   public void setContainerReference(WTContainerRef containerReference)
      throws WTPropertyVetoException {
      containerReferenceValidate(containerReference);
      this.containerReference = containerReference;
   }

   void containerReferenceValidate(WTContainerRef containerReference)
      throws WTPropertyVetoException {
   }

   WTContainerRef namespaceReference;

   public WTContainerRef getNamespaceReference() {
      return namespaceReference;
   }

   public void setNamespaceReference(WTContainerRef namespaceReference)
      throws WTPropertyVetoException {
      namespaceReferenceValidate(namespaceReference);
      this.namespaceReference = namespaceReference;
   }

   void namespaceReferenceValidate(WTContainerRef namespaceReference)
      throws WTPropertyVetoException {
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo()
      throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Any other value read from a stream is routed to readOldVersion, which throws
    * InvalidClassException.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 446989745666348320L;

   public void writeExternal(ObjectOutput output)
      throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);

      // The namespace reference is written before the organization reference, and
      // readVersion446989745666348320L must read them in that order.
      output.writeObject(namespaceReference);
      output.writeObject(organizationReference);

      // The contained object and container reference are skipped on PDSObjectOutput, and the
      // reader skips them for PDSObjectInput, so these checks must stay paired.
      if (!(output instanceof PDSObjectOutput)) {
	 output.writeObject(containedIdentified);
	 output.writeObject(containerReference);
      }
   }

   /**
    * Lets subclasses reach the superclass writeExternal, which their own super call would resolve
    * to this override.
    */
   protected void super_writeExternal_ChangeIdentificationObject(ObjectOutput output)
      throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input)
      throws IOException, ClassNotFoundException {
      long version = input.readLong();
      // Both flags are false, so the superclass state is read as well; the boolean result is
      // discarded and failure shows up only as an exception.
      readVersion((ChangeIdentificationObject)this, input, version, false, false);
   }

   protected void super_readExternal_ChangeIdentificationObject(ObjectInput input)
      throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }

   boolean readVersion446989745666348320L(ObjectInput input,
      long version, boolean external)
      throws IOException, ClassNotFoundException {
      // With external true, the caller has already handled the superclass state; with false, it is
      // read here, after the version long.
      if (!external) {
	 super.readExternal(input);
      }

      // The casts fail with ClassCastException if the stream holds objects of other types at these
      // positions.
      namespaceReference = (WTContainerRef)input.readObject();
      organizationReference = (WTPrincipalReference)input.readObject();

      if (!(input instanceof PDSObjectInput)) {
	 containedIdentified = (WTContainedIdentified)input.readObject();
	 containerReference = (WTContainerRef)input.readObject();
      }

      return true;
   }

   protected boolean readVersion(ChangeIdentificationObject namespace, ObjectInput input,
      long version, boolean compatible, boolean external)
      throws IOException, ClassNotFoundException {
      boolean valid = true;

      if (version == EXTERNALIZATION_VERSION_UID) {
	 valid = readVersion446989745666348320L( input, version, external);
      } else {
	 valid = readOldVersion( input, version, compatible, external);
	 // When readOldVersion returns normally for a PDSObjectInput, EvolvableHelper is asked to
	 // rewrite the evolved blobbed object.
	 if (input instanceof PDSObjectInput) {
	    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	 }
      }
      return valid;
   }

   /**
    * Exposes the superclass readVersion to subclasses, whose own super call would resolve to this
    * class's readVersion.
    */
   protected boolean super_readVersion_ChangeIdentificationObject(_ChangeIdentificationObject namespace,
      ObjectInput input, long version, boolean compatible, boolean external)
      throws IOException, ClassNotFoundException {
      boolean valid = super.readVersion(namespace, input, version,
					compatible, external);

      return valid;
   }

   boolean readOldVersion(ObjectInput input, long version, boolean compatible,
      boolean external)
      throws IOException, ClassNotFoundException {
      // Every version other than the current one is rejected, and the message reports both the
      // stream's and the local UID.
      String reason = "Local class not compatible:" +
	   " stream classdesc externalizationVersionUID=" + version +
	   " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID;
      throw new InvalidClassException(CLASSNAME, reason);
   }
}
