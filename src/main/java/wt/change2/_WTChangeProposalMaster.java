/*
 * Base for a change-proposal master that adds an owning organization reference and a container
 * reference to ChangeProposalMaster. Both setters run a validate method first and assign only if
 * it throws no WTPropertyVetoException, so a vetoed call leaves the old value in place. The name
 * and identifier getters read through these references and turn a NullPointerException anywhere in
 * the chain into a null result. Java serialization writes the version UID, then the parent's data,
 * then the container and organization references, and readVersion reads them back in that order.
 * The datastore form stores the same two references under named columns.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.fc.EvolvableHelper;
import wt.fc.IdentityHelper;
import wt.fc.UniquelyIdentified;
import wt.fc.fcResource;
import wt.inf.container.WTContained;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainer;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.org.OrganizationOwnedMaster;
import wt.org.WTPrincipalReference;
import wt.pds.PDSObjectInput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.Mastered;

public abstract class _WTChangeProposalMaster extends ChangeProposalMaster implements UniquelyIdentified, OrganizationOwnedMaster, WTContained, WTContainedIdentified, Mastered, Federatable, Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.change2.change2Resource";
   /**
    * Names the concrete WTChangeProposalMaster subclass rather than this abstract class;
    * introspection, getType and the InvalidClassException message all use it.
    */
   static final String CLASSNAME = WTChangeProposalMaster.class.getName();
   
   /**
    * Kept non-null by setOrganizationReference, but readExternal assigns it directly from the
    * stream or datastore without that validation.
    */
   WTPrincipalReference organizationReference;
   /**
    * Must reference a WTContainer type when set through setContainerReference; loading from a
    * stream or the datastore bypasses that check.
    */
   WTContainerRef containerReference;
   
   public WTPrincipalReference getOrganizationReference() {
      return this.organizationReference;
   }
   
   public void setOrganizationReference(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
      this.organizationReferenceValidate(organizationReference);
      this.organizationReference = organizationReference;
   }
   
   /**
    * Vetoes first when IdentityHelper reports this object's identity as not changeable, and
    * otherwise when the new value is null. Each veto carries the property's display name and a
    * change event holding the old and new values.
    */
   void organizationReferenceValidate(WTPrincipalReference organizationReference) throws WTPropertyVetoException {
      if (!IdentityHelper.isChangeable(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] { new PropertyDisplayName("wt.change2.WTChangeProposalMaster", "organizationReference") }, new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
      } 
      if (organizationReference == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName("wt.change2.WTChangeProposalMaster", "organizationReference") }, new PropertyChangeEvent(this, "organizationReference", this.organizationReference, organizationReference));
      } 
   }
   
   /**
    * getOrganization is resolved outside this class; a null organization or identifier ends in the
    * caught NullPointerException, and the method returns null rather than failing.
    */
   public String getOrganizationUniqueIdentifier() {
      try {
         return this.getOrganization().getOrganizationIdentifier().getUniqueIdentifier();
      } catch (NullPointerException exc) {
         return null;
      } 
   }
   
   public String getOrganizationCodingSystem() {
      try {
         return this.getOrganization().getOrganizationIdentifier().getCodingSystem();
      } catch (NullPointerException exc) {
         return null;
      } 
   }
   
   /**
    * Returns null instead of throwing when no organization reference is set.
    */
   public String getOrganizationName() {
      try {
         return this.getOrganizationReference().getName();
      } catch (NullPointerException exc) {
         return null;
      } 
   }
   
   public String getContainerName() {
      try {
         return this.getContainerReference().getName();
      } catch (NullPointerException exc) {
         return null;
      } 
   }
   
   public WTContainer getContainer() {
      // Resolves the referenced object only when a reference exists, so a master with no container
      // yields null instead of throwing.
      return (this.containerReference != null) ? (WTContainer)this.containerReference.getObject() : null;
   }
   
   public WTContainerRef getContainerReference() {
      return this.containerReference;
   }
   
   public void setContainer(WTContainer container) throws WTPropertyVetoException, WTException {
      // A null container becomes a null reference, which containerReferenceValidate then vetoes as
      // a missing required attribute, unless the identity check vetoes first.
      this.setContainerReference((container == null) ? null : WTContainerRef.newWTContainerRef(container));
   }
   
   public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
      this.containerReferenceValidate(containerReference);
      this.containerReference = containerReference;
   }
   
   /**
    * Checks run in order: an unchangeable identity first; then a null reference or one with no
    * referenced class, reported as a required attribute; then a referenced class not assignable to
    * WTContainer, reported as the wrong type. For example, a reference to a non-container class
    * passes the first two checks and fails the third.
    */
   void containerReferenceValidate(WTContainerRef containerReference) throws WTPropertyVetoException {
      if (!IdentityHelper.isChangeable(this)) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.IDENTITY_NOT_CHANGEABLE, new Object[] { new PropertyDisplayName("wt.change2.WTChangeProposalMaster", "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference));
      } 
      if (containerReference == null || containerReference.getReferencedClass() == null)
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName("wt.change2.WTChangeProposalMaster", "containerReference") }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference)); 
      if (containerReference != null && containerReference.getReferencedClass() != null && !WTContainer.class.isAssignableFrom(containerReference.getReferencedClass()))
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName("wt.change2.WTChangeProposalMaster", "containerReference"), "WTContainerRef" }, new PropertyChangeEvent(this, "containerReference", this.containerReference, this.containerReference)); 
   }
   
   public String getConceptualClassname() {
      return CLASSNAME;
   }
   
   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(this.getConceptualClassname());
   }
   
   public String getType() {
      String aType = null;
      try {
         aType = this.getClassInfo().getDisplayName();
      } catch (WTIntrospectionException exc) {
         aType = WTStringUtilities.tail(this.getConceptualClassname(), '.');
      }
      return aType;
   }
   
   public static final long EXTERNALIZATION_VERSION_UID = 2795824574259322804L;
   
   /**
    * The write order (UID, parent data, containerReference, organizationReference) must match
    * readVersion2795824574259322804L, which reads the values back by position.
    */
   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      super.writeExternal(output);
      output.writeObject(this.containerReference);
      output.writeObject(this.organizationReference);
   }
   
   protected void super_writeExternal_WTChangeProposalMaster(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }
   
   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long anEvolutionVersionUID = input.readLong();
      this.readVersion((WTChangeProposalMaster)this, input, anEvolutionVersionUID, false, false);
   }
   
   protected void super_readExternal_WTChangeProposalMaster(ObjectInput input) throws IOException, ClassNotFoundException {
      super.readExternal(input);
   }
   
   /**
    * Stores both references under their attribute names after the parent's columns; the datastore
    * readExternal reads the same names in the same order.
    */
   public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
      super.writeExternal(output);
      output.writeObject("containerReference", this.containerReference, WTContainerRef.class, true);
      output.writeObject("organizationReference", this.organizationReference, WTPrincipalReference.class, true);
   }
   
   public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
      super.readExternal(input);
      this.containerReference = (WTContainerRef)input.readObject("containerReference", this.containerReference, WTContainerRef.class, true);
      this.organizationReference = (WTPrincipalReference)input.readObject("organizationReference", this.organizationReference, WTPrincipalReference.class, true);
   }
   
   /**
    * With suppressRead true, the parent's data is skipped but both references are still read, so
    * the stream must already be positioned just before them.
    */
   boolean readVersion2795824574259322804L(ObjectInput input, long anEvolutionVersionUID, boolean suppressRead) throws IOException, ClassNotFoundException {
      boolean result = true;
      if (!suppressRead) {
         super.readExternal(input);
      }
      this.containerReference = (WTContainerRef)input.readObject();
      this.organizationReference = (WTPrincipalReference)input.readObject();
      return result;
   }
   
   protected boolean readVersion(WTChangeProposalMaster _this, ObjectInput input, long anEvolutionVersionUID, boolean suppressSuper, boolean suppressRead) throws IOException, ClassNotFoundException {
      boolean result = true;
      // A matching UID decodes the current layout. Any other value goes to readOldVersion, which
      // here throws InvalidClassException naming both UIDs. A rewrite of the stored blob is
      // requested only if an override returns normally and the input is a PDSObjectInput.
      if (anEvolutionVersionUID == EXTERNALIZATION_VERSION_UID) {
         result = this.readVersion2795824574259322804L(input, anEvolutionVersionUID, suppressRead);
      } else {
         result = this.readOldVersion(input, anEvolutionVersionUID, suppressSuper, suppressRead);
         if (input instanceof PDSObjectInput) {
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return result;
   }
   
   /**
    * Gives subclasses the parent's readVersion directly, without this class's UID check or its
    * reads of the two references.
    */
   protected boolean super_readVersion_WTChangeProposalMaster(_WTChangeProposalMaster _this, ObjectInput input, long anEvolutionVersionUID, boolean suppressSuper, boolean suppressRead) throws IOException, ClassNotFoundException {
      return super.readVersion(_this, input, anEvolutionVersionUID, suppressSuper, suppressRead);
   }
   
   boolean readOldVersion(ObjectInput input, long anEvolutionVersionUID, boolean suppressSuper, boolean suppressRead) throws IOException, ClassNotFoundException {
      throw new InvalidClassException(WTChangeProposalMaster.CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + anEvolutionVersionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
