/*
 * Holds the state of a serial-number effectivity: a required string range, required context and
 * target references, optional creation and deletion audit references, a type modifier, persist
 * info, federation info and an administrative lock. Each public setter runs its validate method
 * first, so a rejected value throws WTPropertyVetoException and leaves the field unchanged. State
 * is saved in two forms. The stream form writes a version long and then the fields, and it is read
 * back through readVersion. The column form goes through PersistentStoreIfc and
 * PersistentRetrieveIfc. Field order in writeExternal(ObjectOutput) must match
 * readVersion2206392358652504110L exactly, or every later field is read into the wrong slot.
 */
package wt.change2;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffRange;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.eff.LeftFilledStringEffRange;
import wt.eff.form.SerialEffForm;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.FederatableInfo;
import wt.util.WTException;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

public abstract class _VarianceSerialNumberEffectivity implements SerialEffForm, VarianceEff, Externalizable {
   static final long serialVersionUID = 1L;
   static final String RESOURCE = "wt.change2.change2Resource";
   static final String CLASSNAME = VarianceSerialNumberEffectivity.class.getName();

   /**
    * Callers must pass a LeftFilledStringEffRange to setRange. Validation only checks for null,
    * and the cast that follows fails with ClassCastException for any other EffRange type.
    */
   LeftFilledStringEffRange range;
   public EffRange getRange() {
      return range;
   }

   public void setRange(EffRange _range) throws WTPropertyVetoException {
      rangeValidate(_range);
      range = (LeftFilledStringEffRange) _range;
   }

   /**
    * The only rule is non-null. The veto event carries the current range as the old value and the
    * rejected one as the new value.
    */
   void rangeValidate(EffRange _range) throws WTPropertyVetoException {
      if (_range == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName(CLASSNAME, "range") }, new PropertyChangeEvent(this, "range", range, _range));
      }
   }

   ObjectReference effContextReference;
   public EffContext getEffContext() {
      // Resolves the stored reference through getObject on each call. It returns null when no
      // reference is set, which happens before setEffContextReference has succeeded.
      return ((EffContext) ((effContextReference != null) ? effContextReference.getObject() : null));
   }

   public ObjectReference getEffContextReference() {
      return effContextReference;
   }

   public void setEffContext(EffContext _effContext) throws WTPropertyVetoException, WTException {
      // A null context becomes a null reference, which effContextReferenceValidate rejects, so the
      // context can be replaced but never cleared.
      setEffContextReference((_effContext == null) ? (ObjectReference) null : ObjectReference.newObjectReference(_effContext));
   }

   public void setEffContextReference(ObjectReference _effContextReference) throws WTPropertyVetoException {
      effContextReferenceValidate(_effContextReference);
      effContextReference = _effContextReference;
   }

   void effContextReferenceValidate(ObjectReference _effContextReference) throws WTPropertyVetoException {
      // The reference is required: both a null reference and a reference whose referenced class is
      // unknown are vetoed. The event reports the current field as both its old and new value.
      if (_effContextReference == null || _effContextReference.getReferencedClass() == null)
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName(CLASSNAME, "effContextReference") }, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
      // The referenced class must be EffContext or a subtype of it. A reference to any other class
      // is vetoed with WRONG_TYPE.
      if (_effContextReference != null && _effContextReference.getReferencedClass() != null && !EffContext.class.isAssignableFrom(_effContextReference.getReferencedClass()))
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName(CLASSNAME, "effContextReference"), "ObjectReference" }, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
   }

   /**
    * Starts as a fresh PersistInfo rather than null. setPersistInfo does no validation, so a
    * caller can still store null there.
    */
   PersistInfo thePersistInfo = new PersistInfo();
   public PersistInfo getPersistInfo() {
      return thePersistInfo;
   }

   public void setPersistInfo(PersistInfo _thePersistInfo) {
      thePersistInfo = _thePersistInfo;
   }

   ObjectReference targetReference;
   public EffRecordable getTarget() {
      return ((EffRecordable) ((targetReference != null) ? targetReference.getObject() : null));
   }

   public WTReference getTargetReference() {
      return targetReference;
   }

   public void setTarget(EffRecordable _target) throws WTPropertyVetoException, WTException {
      // The target is cast to ReportedAgainstIfc before it is wrapped, so an EffRecordable that
      // does not implement that interface fails with ClassCastException here.
      setTargetReference((_target == null) ? (ObjectReference) null : ObjectReference.newObjectReference((ReportedAgainstIfc) _target));
   }

   public void setTargetReference(WTReference _targetReference) throws WTPropertyVetoException {
      targetReferenceValidate(_targetReference);
      // The reference is accepted as any WTReference but stored as an ObjectReference, so callers
      // must supply an ObjectReference or the cast fails after validation.
      targetReference = (ObjectReference) _targetReference;
   }

   void targetReferenceValidate(WTReference _targetReference) throws WTPropertyVetoException {
      // Like the context, the target is required: null or an unresolved referenced class is
      // vetoed.
      if (_targetReference == null || _targetReference.getReferencedClass() == null)
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new PropertyDisplayName(CLASSNAME, "targetReference") }, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
      // The referenced class must implement EffRecordable.
      if (_targetReference != null && _targetReference.getReferencedClass() != null && !EffRecordable.class.isAssignableFrom(_targetReference.getReferencedClass()))
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName(CLASSNAME, "targetReference"), "ObjectReference" }, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
   }

   EffTypeModifier effTypeModifier;
   public EffTypeModifier getEffTypeModifier() {
      return effTypeModifier;
   }

   public void setEffTypeModifier(EffTypeModifier _effTypeModifier) throws WTPropertyVetoException {
      effTypeModifierValidate(_effTypeModifier);
      effTypeModifier = _effTypeModifier;
   }

   /**
    * Performs no checks, so any modifier, including null, is accepted.
    */
   void effTypeModifierValidate(EffTypeModifier _effTypeModifier) throws WTPropertyVetoException {
   }

   ObjectReference creationReference;
   public EffChangeAudit getCreation() {
      return ((EffChangeAudit) ((creationReference != null) ? creationReference.getObject() : null));
   }

   public ObjectReference getCreationReference() {
      return creationReference;
   }

   public void setCreation(EffChangeAudit _creation) throws WTPropertyVetoException, WTException {
      // Unlike the context and target, the creation audit is optional, because
      // creationReferenceValidate lets null through.
      setCreationReference((_creation == null) ? (ObjectReference) null : ObjectReference.newObjectReference(_creation));
   }

   public void setCreationReference(ObjectReference _creationReference) throws WTPropertyVetoException {
      creationReferenceValidate(_creationReference);
      creationReference = _creationReference;
   }

   void creationReferenceValidate(ObjectReference _creationReference) throws WTPropertyVetoException {
      // This is only a type check. It rejects a reference only when its class is known and is not
      // EffChangeAudit, so null or unresolved references pass.
      if (_creationReference != null && _creationReference.getReferencedClass() != null && !EffChangeAudit.class.isAssignableFrom(_creationReference.getReferencedClass()))
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName(CLASSNAME, "creationReference"), "ObjectReference" }, new PropertyChangeEvent(this, "creationReference", creationReference, creationReference));
   }

   ObjectReference deletionReference;
   public EffChangeAudit getDeletion() {
      return ((EffChangeAudit) ((deletionReference != null) ? deletionReference.getObject() : null));
   }

   public ObjectReference getDeletionReference() {
      return deletionReference;
   }

   public void setDeletion(EffChangeAudit _deletion) throws WTPropertyVetoException, WTException {
      setDeletionReference((_deletion == null) ? (ObjectReference) null : ObjectReference.newObjectReference(_deletion));
   }

   public void setDeletionReference(ObjectReference _deletionReference) throws WTPropertyVetoException {
      deletionReferenceValidate(_deletionReference);
      deletionReference = _deletionReference;
   }

   void deletionReferenceValidate(ObjectReference _deletionReference) throws WTPropertyVetoException {
      // Same optional rule as the creation reference: only a known class that is not
      // EffChangeAudit is vetoed.
      if (_deletionReference != null && _deletionReference.getReferencedClass() != null && !EffChangeAudit.class.isAssignableFrom(_deletionReference.getReferencedClass()))
         throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new PropertyDisplayName(CLASSNAME, "deletionReference"), "ObjectReference" }, new PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference));
   }

   /**
    * Starts null, and the setter refuses null, so once set it cannot be cleared through
    * setFederatableInfo. Only the stream form saves it, and only for non-PDS output.
    */
   FederatableInfo federatableInfo;
   public FederatableInfo getFederatableInfo() {
      return federatableInfo;
   }

   public void setFederatableInfo(FederatableInfo _federatableInfo) throws WTPropertyVetoException {
      federatableInfoValidate(_federatableInfo);
      federatableInfo = _federatableInfo;
   }

   void federatableInfoValidate(FederatableInfo _federatableInfo) throws WTPropertyVetoException {
      if (_federatableInfo == null) {
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") }, new PropertyChangeEvent(this, "federatableInfo", federatableInfo, _federatableInfo));
      }
   }

   AdministrativeLock administrativeLock;
   public AdministrativeLock getAdministrativeLock() {
      return administrativeLock;
   }

   public void setAdministrativeLock(AdministrativeLock _administrativeLock) throws WTPropertyVetoException {
      administrativeLockValidate(_administrativeLock);
      administrativeLock = _administrativeLock;
   }

   /**
    * Performs no checks; null is accepted.
    */
   void administrativeLockValidate(AdministrativeLock _administrativeLock) throws WTPropertyVetoException {
   }

   /**
    * Returns the class name, not any field values.
    */
   public String toString() {
      return getConceptualClassname();
   }

   public String getConceptualClassname() {
      return CLASSNAME;
   }

   public ClassInfo getClassInfo() throws WTIntrospectionException {
      return WTIntrospector.getClassInfo(getConceptualClassname());
   }

   public String getType() {
      try {
         return getClassInfo().getDisplayName();
      } catch (WTIntrospectionException e) {
         // When introspection fails, falls back to the text after the last dot, for example
         // "wt.change2.VarianceSerialNumberEffectivity" becomes "VarianceSerialNumberEffectivity".
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }

   /**
    * equals and hashCode both delegate to PersistenceHelper, which keeps them consistent with each
    * other.
    */
   public boolean equals(Object obj) {
      return PersistenceHelper.equals(this, obj);
   }

   public int hashCode() {
      return PersistenceHelper.hashCode(this);
   }

   /**
    * Stream layout stamp. readVersion compares the first long read against this value, and any
    * other value is passed to readOldVersion, which throws.
    */
   public static final long EXTERNALIZATION_VERSION_UID = 2206392358652504110L;
   public void writeExternal(ObjectOutput output) throws IOException {
      // The version is written first, then the fields in a fixed order. The type modifier is
      // written as its string value, and federatableInfo comes last.
      output.writeLong(EXTERNALIZATION_VERSION_UID);
      output.writeObject(administrativeLock);
      output.writeObject(creationReference);
      output.writeObject(deletionReference);
      output.writeObject(effContextReference);
      output.writeObject((effTypeModifier == null) ? null : effTypeModifier.getStringValue());
      output.writeObject(range);
      output.writeObject(targetReference);
      output.writeObject(thePersistInfo);
      // PDS output omits federatableInfo. readVersion2206392358652504110L applies the same test on
      // input, so writer and reader stay aligned.
      if (!(output instanceof PDSObjectOutput))
         output.writeObject(federatableInfo);
   }

   public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
      long externalizationVersionUID_Stream = input.readLong();
      // Reads the version long before any field, then dispatches with useDefaults and computed
      // both false.
      readVersion((VarianceSerialNumberEffectivity)this, input, externalizationVersionUID_Stream, false, false);
   }

   /**
    * The column form saves no federatableInfo. The type modifier is written with toString here,
    * whereas the stream form uses getStringValue.
    */
   public void writeExternal(PersistentStoreIfc store) throws SQLException, DatastoreException {
      store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
      store.writeObject("creationReference", creationReference, ObjectReference.class, true);
      store.writeObject("deletionReference", deletionReference, ObjectReference.class, true);
      store.writeObject("effContextReference", effContextReference, ObjectReference.class, true);
      store.setString("effTypeModifier", (effTypeModifier == null) ? null : effTypeModifier.toString());
      store.writeObject("range", range, LeftFilledStringEffRange.class, true);
      store.writeObject("targetReference", targetReference, ObjectReference.class, true);
      store.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }

   public void readExternal(PersistentRetrieveIfc retrieve) throws SQLException, DatastoreException {
      administrativeLock = (AdministrativeLock)retrieve.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
      creationReference = (ObjectReference)retrieve.readObject("creationReference", creationReference, ObjectReference.class, true);
      deletionReference = (ObjectReference)retrieve.readObject("deletionReference", deletionReference, ObjectReference.class, true);
      effContextReference = (ObjectReference)retrieve.readObject("effContextReference", effContextReference, ObjectReference.class, true);
      String s_effTypeModifier = retrieve.getString("effTypeModifier");
      // A null column leaves the current modifier untouched. Otherwise the constrained-enum lookup
      // for this class's field is tried first, and EffTypeModifier.toEffTypeModifier is used when
      // that returns null.
      if (s_effTypeModifier != null) {
         effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", s_effTypeModifier);
         if (effTypeModifier == null)
            effTypeModifier = EffTypeModifier.toEffTypeModifier(s_effTypeModifier);
      }
      range = (LeftFilledStringEffRange)retrieve.readObject("range", range, LeftFilledStringEffRange.class, true);
      targetReference = (ObjectReference)retrieve.readObject("targetReference", targetReference, ObjectReference.class, true);
      thePersistInfo = (PersistInfo)retrieve.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }

   /**
    * Reads fields in exactly the order writeExternal(ObjectOutput) wrote them. Each readObject is
    * cast directly, so a stream in a different layout throws ClassCastException or reads the wrong
    * values.
    */
   boolean readVersion2206392358652504110L(ObjectInput input, long version, boolean useDefaults) throws IOException, ClassNotFoundException {
      administrativeLock = (AdministrativeLock)input.readObject();
      creationReference = (ObjectReference)input.readObject();
      deletionReference = (ObjectReference)input.readObject();
      effContextReference = (ObjectReference)input.readObject();
      String s_effTypeModifier = (String)input.readObject();
      try {
         // The modifier string is converted through EnumeratedTypeUtil. If that raises
         // WTInvalidParameterException, the fallback is EffTypeModifier.toEffTypeModifier.
         effTypeModifier = (EffTypeModifier) EnumeratedTypeUtil.toEnumeratedType(s_effTypeModifier);
      } catch (WTInvalidParameterException e) {
         effTypeModifier = EffTypeModifier.toEffTypeModifier(s_effTypeModifier);
      }
      range = (LeftFilledStringEffRange)input.readObject();
      targetReference = (ObjectReference)input.readObject();
      thePersistInfo = (PersistInfo)input.readObject();
      // Mirrors the writer, which adds federatableInfo only for non-PDS output.
      if (!(input instanceof PDSObjectInput))
         federatableInfo = (FederatableInfo)input.readObject();

      return true;
   }

   /**
    * A matching version reads the current layout and returns its result directly. For any other
    * version, readOldVersion as written here always throws, so the rewrite request is reached only
    * if a subclass in this package overrides readOldVersion and returns.
    */
   protected boolean readVersion(VarianceSerialNumberEffectivity classInstance, ObjectInput input, long externalizationVersionUID_Stream, boolean useDefaults, boolean computed_) throws IOException, ClassNotFoundException {
      if (externalizationVersionUID_Stream == EXTERNALIZATION_VERSION_UID)
         return readVersion2206392358652504110L(input, externalizationVersionUID_Stream, computed_);
      computed_ = readOldVersion(input, externalizationVersionUID_Stream, useDefaults, computed_);
      if (input instanceof PDSObjectInput)
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      return computed_;
   }

   boolean readOldVersion(ObjectInput input, long externalizationVersionUID_Stream, boolean useDefaults, boolean computed_) throws IOException, ClassNotFoundException {
      // The message reports both the stream's version and the local version, so a mismatch can be
      // traced.
      throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="+externalizationVersionUID_Stream+" local class externalizationVersionUID="+EXTERNALIZATION_VERSION_UID);
   }
}
