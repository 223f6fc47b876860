/*
 * Identifies an agreement master by a namespace container, plus a contained object and a container
 * reference that are serialized only outside the persistence layer. Each setter runs a matching
 * validation hook before assigning its field. The hooks are empty here and throw nothing, so any
 * value, including null, is accepted. The Java stream form is the version number, the superclass
 * fields, namespaceReference, and then the other two references unless the stream is a
 * PDSObjectOutput. The read side follows the same order and the same PDS check. In the database
 * form, only namespaceReference is stored, beside the superclass's columns.
 */
package wt.access.agreement;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.fc.EvolvableHelper;
import wt.fc.SemanticKey;
import wt.inf.container.WTContainedIdentified;
import wt.inf.container.WTContainerNamespace;
import wt.inf.container.WTContainerRef;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _AuthorizatnAgreementMasterKey extends SemanticKey implements WTContainerNamespace, Externalizable {
   static final long serialVersionUID = 1;

   static final String RESOURCE = "wt.access.agreement.agreementResource";

   static final String CLASSNAME = AuthorizatnAgreementMasterKey.class.getName();

   /**
    * Written and read only on non-PDS streams, and never stored as a database column.
    */
   WTContainedIdentified containedIdentified;

   /**
    * Like containedIdentified, this travels only on non-PDS streams and is not stored as a column.
    */
   WTContainerRef containerReference;

   /**
    * The one reference this class keeps in every form: non-PDS stream, PDS stream and database
    * row.
    */
   WTContainerRef namespaceReference;

   public WTContainedIdentified getContainedIdentified() {
      return containedIdentified;
   }

   public void setContainedIdentified(WTContainedIdentified containedIdentified) throws WTPropertyVetoException {
      // The hook runs before assignment, so a hook that throws WTPropertyVetoException leaves the
      // field unchanged.
      containedIdentifiedValidate(containedIdentified);
      this.containedIdentified = containedIdentified;
   }

   /**
    * Empty here, so every value is accepted.
    */
   void containedIdentifiedValidate(WTContainedIdentified containedIdentified) throws WTPropertyVetoException {
   }

   public WTContainerRef getContainerReference() {
      return containerReference;
   }

   public void setContainerReference(WTContainerRef containerReference) throws WTPropertyVetoException {
      containerReferenceValidate(containerReference);
      this.containerReference = containerReference;
   }

   void containerReferenceValidate(WTContainerRef containerReference) throws WTPropertyVetoException {
   }

   public WTContainerRef getNamespaceReference() {
      return namespaceReference;
   }

   public void setNamespaceReference(WTContainerRef namespaceReference) throws WTPropertyVetoException {
      namespaceReferenceValidate(namespaceReference);
      this.namespaceReference = namespaceReference;
   }

   void namespaceReferenceValidate(WTContainerRef namespaceReference) throws WTPropertyVetoException {
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   /**
    * Gives a display name for the key's kind.
    */
   public String getType() {
      String displayName;
      try {
         displayName = getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         // If introspection fails, the type comes from WTStringUtilities.tail of the class name
         // split on '.', so getType still returns a value instead of throwing.
         displayName = WTStringUtilities.tail(getConceptualClassname(), '.');
      }
      return displayName;
   }

   public static final long EXTERNALIZATION_VERSION_UID = -3522789331947563926L;

   public void writeExternal(ObjectOutput output) throws IOException {
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      // Superclass fields must follow the version number and come before namespaceReference,
      // because readVersion_3522789331947563926L reads them in that order.
      super.writeExternal(output);
      output.writeObject(this.namespaceReference);
      // A PDS stream gets only namespaceReference. The reader applies the same instanceof test, so
      // a mismatch would misalign every later read.
      if (!(output instanceof PDSObjectOutput)) {
         output.writeObject(this.containedIdentified);
         output.writeObject(this.containerReference);
      }
   }

   /**
    * Lets subclasses that override writeExternal still reach SemanticKey's implementation.
    */
   protected void super_writeExternal_AuthorizatnAgreementMasterKey(ObjectOutput output) throws IOException {
      super.writeExternal(output);
   }

   public void readExternal(ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      long readEVUID = input.readLong();
      // Passing follow as false makes the version reader also read the superclass fields.
      readVersion((AuthorizatnAgreementMasterKey) this, (ObjectInput) input, readEVUID, false, false);
   }

   protected void super_readExternal_AuthorizatnAgreementMasterKey(ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
      super.readExternal(input);
   }

   public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.writeExternal(output);
      // The column name must match the one readExternal(PersistentRetrieveIfc) reads.
      output.writeObject("namespaceReference", this.namespaceReference, WTContainerRef.class, false);
   }

   public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
      super.readExternal(input);
      // The current field value is passed to readObject along with the column name.
      this.namespaceReference = ((WTContainerRef) (input.readObject("namespaceReference", this.namespaceReference, WTContainerRef.class, false)));
   }

   boolean readVersion_3522789331947563926L(ObjectInput input, long readEVUID, boolean follow) throws IOException, java.lang.ClassNotFoundException {
      boolean success = true;
      // When follow is true, the caller has already consumed the superclass fields, so reading
      // them again would misread the stream.
      if (!follow) {
         super.readExternal(input);
      }
      namespaceReference = ((WTContainerRef)input.readObject());
      // Mirrors the PDS check in writeExternal. On PDS input, containedIdentified and
      // containerReference keep their previous values.
      if (!(input instanceof PDSObjectInput)) {
         containedIdentified = ((WTContainedIdentified)input.readObject());
         containerReference = ((WTContainerRef)input.readObject());
      }
      return success;
   }

   protected boolean readVersion(AuthorizatnAgreementMasterKey resolvedLink, ObjectInput input, long readEVUID, boolean readEvolvedBlobbedObjectFlag,
         boolean readAttributesFromClassExternalizable) throws IOException, java.lang.ClassNotFoundException {
      boolean success = false;

      if (readEVUID == EXTERNALIZATION_VERSION_UID) {
         success = readVersion_3522789331947563926L(input, readEVUID, readAttributesFromClassExternalizable);
      } else {
         success = readOldVersion(input, readEVUID, readEvolvedBlobbedObjectFlag, readAttributesFromClassExternalizable);
         if (input instanceof PDSObjectInput) {
            // Asks for a stored blob written under a different version to be saved again in the
            // current layout. This only runs if a same-package override of readOldVersion returns
            // instead of throwing.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
      }
      return success;
   }

   protected boolean super_readVersion_AuthorizatnAgreementMasterKey(_AuthorizatnAgreementMasterKey resolvedLink, ObjectInput input, long readEVUID,
         boolean readEvolvedBlobbedObjectFlag, boolean readAttributesFromClassExternalizable) throws IOException, java.lang.ClassNotFoundException {
      // Exposes SemanticKey's version dispatch to subclasses that override readVersion.
      return super.readVersion(resolvedLink, input, readEVUID, readEvolvedBlobbedObjectFlag, readAttributesFromClassExternalizable);
   }

   boolean readOldVersion(ObjectInput input, long readEVUID, boolean readEvolvedBlobbedObjectFlag, boolean readAttributesFromClassExternalizable)
         throws IOException, java.lang.ClassNotFoundException {
      // Any version number other than the current one is rejected with both numbers in the
      // message.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: " + "stream classdesc externalizationVersionUID=" + readEVUID
            + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
}
