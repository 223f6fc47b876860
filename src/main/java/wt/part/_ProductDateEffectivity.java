/*
 * Holds a date-based effectivity record: a required date range, a required context reference, a
 * required target version reference, optional creation and deletion audit references, a type
 * modifier, an administrative lock, federation info and persistence info. Each setX(object) wraps
 * its argument in a reference and hands it to setXReference. That method runs a matching xValidate
 * method before it assigns the field, so a veto leaves the old value in place. There are two
 * serialization paths. The Java stream path prefixes the fields with EXTERNALIZATION_VERSION_UID
 * and reads them back through readVersion. The datastore path writes and reads named columns.
 */
package wt.part;

import java.io.IOException;
import java.io.InvalidClassException;

import wt.eff.DateEffRange;
import wt.eff.Eff;
import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffManagedVersion;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.eff.form.DateEffForm;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.ufid.FederatableInfo;
import wt.util.WTInvalidParameterException;
import wt.vc.VersionReference;

public abstract class _ProductDateEffectivity implements DateEffForm, Eff, java.io.Externalizable {

    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.part.partResource";
    /**
     * Names the concrete subclass, not this abstract class, and is the conceptual class name used
     * for introspection, veto messages and the InvalidClassException text.
     */
    static final String CLASSNAME = ProductDateEffectivity.class.getName();


    @Override
    public wt.eff.EffContext getEffContext() {
        // Resolves the stored reference through getObject on each call and returns null when no
        // reference has been set.
        return effContextReference != null ? (EffContext) effContextReference.getObject() : null;
    }

    /**
     * Starts out null. The setters never store null here because effContextReferenceValidate
     * rejects it, but the read methods assign whatever value was stored.
     */
    ObjectReference effContextReference;

    @Override
    public ObjectReference getEffContextReference() {
        return effContextReference;
    }

    @Override
    public void setEffContext(EffContext theIBAHolderReference) throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // The argument is cast to WTPartMaster, so any other EffContext implementation fails with
        // ClassCastException before validation runs. A null argument reaches
        // setEffContextReference as null and is vetoed there.
        setEffContextReference(theIBAHolderReference == null ? null : wt.fc.ObjectReference.newObjectReference((WTPartMaster) theIBAHolderReference));
    }

    @Override
    public void setEffContextReference(ObjectReference theEffContextReference) throws wt.util.WTPropertyVetoException {
        // Validation runs first, so a vetoed value never replaces the current reference.
        effContextReferenceValidate(theEffContextReference);
        effContextReference = theEffContextReference;
    }

    void effContextReferenceValidate(ObjectReference theEffContextReference) throws wt.util.WTPropertyVetoException {
        // The reference and its referenced class are required
        if (theEffContextReference == null || theEffContextReference.getReferencedClass() == null) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
                    new Object[]{new wt.introspection.PropertyDisplayName(_ProductDateEffectivity.CLASSNAME, "effContextReference")},
                    new java.beans.PropertyChangeEvent(this, "effContextReference", this.effContextReference, this.effContextReference));
        }
        // Check content type only if not null
        if (theEffContextReference != null && theEffContextReference.getReferencedClass() != null) {
            // isAssignableFrom also accepts subclasses and implementers of EffContext, not only
            // EffContext itself; any referenced class outside that hierarchy gets WRONG_TYPE.
            if (!wt.eff.EffContext.class.isAssignableFrom(theEffContextReference.getReferencedClass())) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                        new Object[]{new wt.introspection.PropertyDisplayName(_ProductDateEffectivity.CLASSNAME, "effContextReference"), "ObjectReference"},
                        new java.beans.PropertyChangeEvent(this, "effContextReference", this.effContextReference, this.effContextReference));
            }
        }
    }


    @Override
    public wt.eff.EffRange getRange() {
        return range;
    }

    /**
     * Declared as DateEffRange although the interface exposes EffRange, so setRange must cast and
     * only date ranges can be stored.
     */
    DateEffRange range;

    @Override
    public void setRange(wt.eff.EffRange theRange) throws wt.util.WTPropertyVetoException {
        // rangeValidate only rejects null. A non-null EffRange that is not a DateEffRange passes
        // validation, then fails the cast below with ClassCastException, and the old range stays
        // in place.
        rangeValidate(theRange);
        range = (DateEffRange) theRange;
    }

    /**
     * Unlike the reference validators, the veto event here passes the rejected argument as the new
     * value.
     */
    void rangeValidate(wt.eff.EffRange theRange) throws wt.util.WTPropertyVetoException {
        // The range is required
        if (theRange == null) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[]{new wt.introspection.PropertyDisplayName(_ProductDateEffectivity.CLASSNAME, "range")},
                    new java.beans.PropertyChangeEvent(this, "range", this.range, theRange));
        }
    }
    /**
     * Initialized eagerly, so getPersistInfo returns a non-null PersistInfo on a fresh object
     * until setPersistInfo or a read replaces it.
     */
    PersistInfo thePersistInfo = new PersistInfo();

    @Override
    public PersistInfo getPersistInfo() {
        return thePersistInfo;
    }

    @Override
    public void setPersistInfo(PersistInfo thePersistInfo) {
        // No validation is done here, so any value, including null, is accepted.
        this.thePersistInfo = thePersistInfo;
    }

    @Override
    public wt.eff.EffRecordable getTarget() {
        // Resolves the target through the version reference on every call and returns null when no
        // target reference is set.
        return targetReference != null ? (EffRecordable) targetReference.getObject() : null;
    }

    /**
     * Typed VersionReference while the accessors use the wider WTReference; setTargetReference
     * narrows the type by a cast.
     */
    VersionReference targetReference;

    @Override
    public wt.fc.WTReference getTargetReference() {
        return targetReference;
    }

    @Override
    public void setTarget(wt.eff.EffRecordable theRecordableReference) throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // The argument must be an EffManagedVersion for the cast to succeed. It is wrapped with
        // VersionReference.newVersionReference and then validated like any reference supplied
        // directly.
        setTargetReference(theRecordableReference == null ? null : wt.vc.VersionReference.newVersionReference((EffManagedVersion) theRecordableReference));
    }

    @Override
    public void setTargetReference(wt.fc.WTReference theTargetReference) throws wt.util.WTPropertyVetoException {
        targetReferenceValidate(theTargetReference);
        // Validation only checks the referenced class, so a WTReference that is not a
        // VersionReference passes it and then fails this cast with ClassCastException.
        targetReference = (VersionReference) theTargetReference;
    }

    /**
     * Uses the same two-step check as effContextReferenceValidate. A missing reference or unknown
     * class gives REQUIRED_ATTRIBUTE, and a referenced class not assignable to EffRecordable gives
     * WRONG_TYPE.
     */
    void targetReferenceValidate(wt.fc.WTReference theTargetReference) throws wt.util.WTPropertyVetoException {
        // The reference and its referenced class are required
        if (theTargetReference == null || theTargetReference.getReferencedClass() == null) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
                    new Object[]{new wt.introspection.PropertyDisplayName(_ProductDateEffectivity.CLASSNAME, "targetReference")},
                    new java.beans.PropertyChangeEvent(this, "targetReference", this.targetReference, this.targetReference));
        }
        // Check content type only if not null
        if (theTargetReference != null && theTargetReference.getReferencedClass() != null) {
            if (!wt.eff.EffRecordable.class.isAssignableFrom(theTargetReference.getReferencedClass())) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                        new Object[]{new wt.introspection.PropertyDisplayName(_ProductDateEffectivity.CLASSNAME, "targetReference"), "VersionReference"},
                        new java.beans.PropertyChangeEvent(this, "targetReference", this.targetReference, this.targetReference));
            }
        }
    }
    /**
     * Optional: effTypeModifierValidate has no checks, so every value, including null, is
     * accepted.
     */
    EffTypeModifier effTypeModifier;

    @Override
    public EffTypeModifier getEffTypeModifier() {
        return effTypeModifier;
    }

    @Override
    public void setEffTypeModifier(EffTypeModifier effTypeModifier) throws wt.util.WTPropertyVetoException {
        effTypeModifierValidate(effTypeModifier);
        this.effTypeModifier = effTypeModifier;
    }

    void effTypeModifierValidate(EffTypeModifier effTypeModifier) throws wt.util.WTPropertyVetoException {
    }

    @Override
    public wt.eff.EffChangeAudit getCreation() {
        // Returns null when no creation audit is recorded, because the creation reference is
        // optional.
        return creationReference != null ? (EffChangeAudit) creationReference.getObject() : null;
    }

    ObjectReference creationReference;

    @Override
    public ObjectReference getCreationReference() {
        return creationReference;
    }

    @Override
    public void setCreation(wt.eff.EffChangeAudit theAuditReference) throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // A null argument passes through as a null reference, which creationReferenceValidate
        // allows, so setCreation(null) clears the audit.
        setCreationReference(theAuditReference == null ? null : wt.fc.ObjectReference.newObjectReference((EffChangeAudit) theAuditReference));
    }

    @Override
    public void setCreationReference(ObjectReference theCreationReference) throws wt.util.WTPropertyVetoException {
        creationReferenceValidate(theCreationReference);
        creationReference = theCreationReference;
    }

    /**
     * Only checks the type. A null reference, or one with no known referenced class, passes, so
     * creation is optional while context and target are required.
     */
    void creationReferenceValidate(ObjectReference theCreationReference) throws wt.util.WTPropertyVetoException {
        // Check content type only if not null
        if (theCreationReference != null && theCreationReference.getReferencedClass() != null) {
            if (!wt.eff.EffChangeAudit.class.isAssignableFrom(theCreationReference.getReferencedClass())) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                        new Object[]{new wt.introspection.PropertyDisplayName(_ProductDateEffectivity.CLASSNAME, "creationReference"), "ObjectReference"},
                        new java.beans.PropertyChangeEvent(this, "creationReference", this.creationReference, this.creationReference));
            }
        }
    }

    @Override
    public wt.eff.EffChangeAudit getDeletion() {
        return deletionReference != null ? (EffChangeAudit) deletionReference.getObject() : null;
    }

    ObjectReference deletionReference;

    @Override
    public ObjectReference getDeletionReference() {
        return deletionReference;
    }

    @Override
    public void setDeletion(wt.eff.EffChangeAudit theAuditReference) throws wt.util.WTPropertyVetoException, wt.util.WTException {
        // As with setCreation, a null argument clears the deletion reference instead of being
        // vetoed.
        setDeletionReference(theAuditReference == null ? null : wt.fc.ObjectReference.newObjectReference((EffChangeAudit) theAuditReference));
    }

    @Override
    public void setDeletionReference(ObjectReference theDeletionReference) throws wt.util.WTPropertyVetoException {
        deletionReferenceValidate(theDeletionReference);
        deletionReference = theDeletionReference;
    }

    /**
     * Mirrors creationReferenceValidate: null and references with an unknown class both pass, and
     * only a referenced class not assignable to EffChangeAudit is vetoed.
     */
    void deletionReferenceValidate(ObjectReference theDeletionReference) throws wt.util.WTPropertyVetoException {
        // Check content type only if not null
        if (theDeletionReference != null && theDeletionReference.getReferencedClass() != null) {
            if (!wt.eff.EffChangeAudit.class.isAssignableFrom(theDeletionReference.getReferencedClass())) {
                throw new wt.util.WTPropertyVetoException(
                        "wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                        new Object[]{new wt.introspection.PropertyDisplayName(_ProductDateEffectivity.CLASSNAME, "deletionReference"), "ObjectReference"},
                        new java.beans.PropertyChangeEvent(this, "deletionReference", this.deletionReference, this.deletionReference));
            }
        }
    }
    /**
     * Starts out null, and only the setter enforces that it is non-null.
     */
    FederatableInfo federatableInfo;

    @Override
    public FederatableInfo getFederatableInfo() {
        return federatableInfo;
    }

    @Override
    public void setFederatableInfo(FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException {
        federatableInfoValidate(federatableInfo);
        this.federatableInfo = federatableInfo;
    }

    void federatableInfoValidate(FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException {
        // The federatable info is required
        if (federatableInfo == null) {
            throw new wt.util.WTPropertyVetoException(
                    "wt.fc.fcResource", fcResource.NULL_VALUE,
                    new Object[]{new wt.introspection.PropertyDisplayName(_ProductDateEffectivity.CLASSNAME, "federatableInfo")},
                    new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
        }
    }
    /**
     * administrativeLockValidate has no checks, so any lock, including null, is accepted.
     */
    AdministrativeLock administrativeLock;

    @Override
    public AdministrativeLock getAdministrativeLock() {
        return administrativeLock;
    }

    @Override
    public void setAdministrativeLock(AdministrativeLock administrativeLock) throws wt.util.WTPropertyVetoException {
        administrativeLockValidate(administrativeLock);
        this.administrativeLock = administrativeLock;
    }

    void administrativeLockValidate(AdministrativeLock administrativeLock) throws wt.util.WTPropertyVetoException {
    }

    @Override
    public String toString() {
        // Prints the conceptual class name, not field values, so two distinct records print the
        // same text.
        return getConceptualClassname();
    }

    @Override
    public String getConceptualClassname() {
        return _ProductDateEffectivity.CLASSNAME;
    }

    @Override
    public ClassInfo getClassInfo() throws WTIntrospectionException {
        // Looks up introspection metadata by the conceptual class name rather than by getClass, so
        // the result follows whatever getConceptualClassname returns.
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    @Override
    public String getType() {
        try {
            return getClassInfo().getDisplayName();
        } catch (WTIntrospectionException e) {
            // When introspection fails, falls back to a name derived with WTStringUtilities.tail
            // from the conceptual class name, so getType does not throw.
            return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing both delegate to PersistenceHelper, which keeps them consistent
        // with each other. No fields are compared in this class.
        return PersistenceHelper.equals(this, other);
    }

    @Override
    public int hashCode() {
        return PersistenceHelper.hashCode(this);
    }
    /**
     * Written first on every stream write and compared on read. A stream that carries any other
     * value is rejected by readOldVersion.
     */
    public static final long EXTERNALIZATION_VERSION_UID = -4609886018810502633L;

    @Override
    public void writeExternal(java.io.ObjectOutput output) throws IOException {
        // The version must come first because readExternal reads it before any field to choose the
        // reader.
        output.writeLong(EXTERNALIZATION_VERSION_UID);

        // Fields are written in a fixed order that readVersion_4609886018810502633L reads back one
        // for one. Adding, removing or reordering a field here without changing that method and
        // the version UID corrupts every later field on read.
        output.writeObject(administrativeLock);
        output.writeObject(creationReference);
        output.writeObject(deletionReference);
        output.writeObject(effContextReference);
        // Enumerated types are written as their string value.
        output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
        output.writeObject(range);
        output.writeObject(targetReference);
        output.writeObject(thePersistInfo);
        // federatableInfo is not written to a PDSObjectOutput
        if (!(output instanceof wt.pds.PDSObjectOutput)) {
            // The reader checks for PDSObjectInput in the same way, so writer and reader kinds
            // must match. Otherwise the stream falls out of step by one object.
            output.writeObject(federatableInfo);
        }
    }

    @Override
    public void readExternal(java.io.ObjectInput input) throws IOException, java.lang.ClassNotFoundException {
        long version = input.readLong();
        // The cast requires this object to be a ProductDateEffectivity, and both readVersion flags
        // are false for a plain stream read.
        ProductDateEffectivity o = (ProductDateEffectivity) this;
        readVersion(o, input, version, false, false);
    }

    /**
     * Writes named columns instead of a versioned stream, so there is no version prefix on this
     * path. federatableInfo is not written here.
     */
    @Override
    public void writeExternal(PersistentStoreIfc output) throws java.sql.SQLException, DatastoreException {
        output.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        output.writeObject("creationReference", creationReference, ObjectReference.class, true);
        output.writeObject("deletionReference", deletionReference, ObjectReference.class, true);
        output.writeObject("effContextReference", effContextReference, ObjectReference.class, true);
        // Enumerated types are stored as their string value.
        output.setString("effTypeModifier", effTypeModifier == null ? null : effTypeModifier.toString());
        output.writeObject("range", range, DateEffRange.class, true);
        output.writeObject("targetReference", targetReference, VersionReference.class, true);
        output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    @Override
    public void readExternal(PersistentRetrieveIfc input) throws java.sql.SQLException, DatastoreException {
        // Each read passes the column name and the current field value, and the returned object
        // replaces the field.
        administrativeLock = (AdministrativeLock) input.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        creationReference = (ObjectReference) input.readObject("creationReference", creationReference, ObjectReference.class, true);
        deletionReference = (ObjectReference) input.readObject("deletionReference", deletionReference, ObjectReference.class, true);
        effContextReference = (ObjectReference) input.readObject("effContextReference", effContextReference, ObjectReference.class, true);
        // Enumerated types are stored as their string value.
        String effTypeModifierString = (String) input.getString("effTypeModifier");
        // When the column is null, effTypeModifier keeps whatever value it had before the read
        // rather than being reset to null.
        if (effTypeModifierString != null) {
            // Check for a constrained enum value first.
            effTypeModifier = (EffTypeModifier) wt.introspection.ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier",
                    effTypeModifierString);
            // Only when no constrained enum matches this class, attribute and value does the plain
            // EffTypeModifier lookup run.
            if (effTypeModifier == null) {
                effTypeModifier = EffTypeModifier.toEffTypeModifier(effTypeModifierString);
            }
        }
        range = (DateEffRange) input.readObject("range", range, DateEffRange.class, true);
        targetReference = (VersionReference) input.readObject("targetReference", targetReference, VersionReference.class, true);
        thePersistInfo = (PersistInfo) input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    /**
     * Reads the layout for the current EXTERNALIZATION_VERSION_UID in exactly the order
     * writeExternal(ObjectOutput) writes it, and returns true.
     */
    boolean readVersion_4609886018810502633L(java.io.ObjectInput input,
            long version,
            boolean skipSuper)
            throws IOException, java.lang.ClassNotFoundException {
        administrativeLock = (AdministrativeLock) input.readObject();
        creationReference = (ObjectReference) input.readObject();
        deletionReference = (ObjectReference) input.readObject();
        effContextReference = (ObjectReference) input.readObject();
        String temp_effTypeModifier = (String) input.readObject();
        try {
            // EnumeratedTypeUtil is tried first. If it rejects the string with
            // WTInvalidParameterException, EffTypeModifier.toEffTypeModifier decodes the string
            // instead.
            effTypeModifier = (EffTypeModifier) EnumeratedTypeUtil.toEnumeratedType(temp_effTypeModifier);
        } catch (WTInvalidParameterException wtInvalidException) {
            effTypeModifier = EffTypeModifier.toEffTypeModifier(temp_effTypeModifier);
        }
        range = (DateEffRange) input.readObject();
        targetReference = (VersionReference) input.readObject();
        thePersistInfo = (PersistInfo) input.readObject();
        // Matches the writer: federatableInfo is in the stream only when it was not written
        // through a PDSObjectOutput, so it is read only from non-PDS input.
        if (!(input instanceof wt.pds.PDSObjectInput)) {
            federatableInfo = (FederatableInfo) input.readObject();
        }
        return true;
    }

    /**
     * Dispatches on the version read from the stream. The current UID goes to the current-layout
     * reader and its result is returned; any other UID goes to readOldVersion.
     */
    protected boolean readVersion(ProductDateEffectivity sobj,
            java.io.ObjectInput input,
            long version,
            boolean skipSuper,
            boolean useMethodalCallBacks)
            throws IOException, java.lang.ClassNotFoundException {
        boolean needsWrite = false;
        if (version == EXTERNALIZATION_VERSION_UID) {
            return readVersion_4609886018810502633L(input, version, useMethodalCallBacks);
        } else {
            // readOldVersion throws InvalidClassException for every version, so a mismatched UID
            // ends the read here.
            needsWrite = readOldVersion(input, version, skipSuper, useMethodalCallBacks);
            if (input instanceof wt.pds.PDSObjectInput) {
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
            }
        }
        return needsWrite;
    }

    boolean readOldVersion(java.io.ObjectInput input,
            long version,
            boolean skipSuper,
            boolean callBack)
            throws IOException, java.lang.ClassNotFoundException {
        // The message shows both UIDs. For example, a stream with version 1 reports stream
        // classdesc externalizationVersionUID=1 next to the local value.
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
