/*
 * Holds the state of a pending lot-number effectivity: a lot range, an effectivity context, a
 * target, creation and deletion audits, propagation options, a type modifier, a processed flag,
 * persistence and federation info, and an administrative lock. Most setters first pass the value
 * to a package-private validator that throws WTPropertyVetoException before the field is assigned.
 * Referenced objects are stored as ObjectReference, and their object getters resolve the reference
 * with getObject on each call. State is saved in two ways. One is a java.io stream that writes a
 * version id and then the fields in a fixed order, read back through readVersion. The other is a
 * set of named columns for the persistent store.
 */
package wt.eff;

import java.io.IOException;

import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.fcResource;
import wt.introspection.introspectionResource;
import wt.ufid.FederatableInfo;
import wt.util.WTPropertyVetoException;

/**
 * Abstract base for PendingLotNumberEffectivity. CLASSNAME and the cast in
 * readExternal(ObjectInput) both assume the runtime instance is that subclass.
 */
public abstract class _PendingLotNumberEffectivity implements wt.eff.form.LotEffForm, wt.eff.PendingEff, java.io.Externalizable {

	/**
	 * Serialization version identifier
	 **/
	static final long serialVersionUID = 1;
	/**
	 * Resource bundle name for localized message resources
	 **/
	static final String RESOURCE = "wt.eff.effResource";
	/**
	 * The concrete class name for this implementation
	 **/
	static final String CLASSNAME = PendingLotNumberEffectivity.class.getName();

	/**
	 * Declared as LeftFilledStringEffRange even though the accessors use EffRange, so only that
	 * subtype can actually be stored.
	 */
	LeftFilledStringEffRange range;

	/**
	 * Constraint: required enforced by setRange
	 **/
	public EffRange getRange() {
		return range;
	}

	/**
	 * Constraint: required
	 **/
	public void setRange(EffRange range) throws wt.util.WTPropertyVetoException {
		rangeValidate(range);
		// The cast runs after the null check, so a non-null EffRange of another subtype passes
		// validation and then fails with ClassCastException instead of a veto.
		this.range = (LeftFilledStringEffRange)range;
	}

	/**
	 * Null is the only value rejected. The veto carries the fcResource NULL_VALUE message and a
	 * change event holding the current and proposed ranges.
	 */
	void rangeValidate(EffRange range) throws wt.util.WTPropertyVetoException {
		if (range == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "range") }, new java.beans.PropertyChangeEvent(this, "range", this.range, range));
		}
	}

	ObjectReference effContextReference;

	/**
	 * Constraint: required enforced by setEffContextReference
	 **/
	public EffContext getEffContext() {
		// Resolves the stored reference again on every call. Null comes back only when no
		// reference has been set or read.
		return effContextReference != null ? (EffContext)((wt.fc.ObjectReference)effContextReference).getObject() : null;
	}

	/**
	 * Constraint: required enforced by setEffContextReference
	 **/
	public wt.fc.ObjectReference getEffContextReference() {
		return effContextReference;
	}

	/**
	 * Constraint: required
	 **/
	public void setEffContext(EffContext context) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null context becomes a null reference, which effContextReferenceValidate rejects. So
		// setEffContext(null) throws a veto rather than clearing the context.
		setEffContextReference((context == null ? null : wt.fc.ObjectReference.newObjectReference(context)));
	}

	/**
	 * Constraint: required
	 **/
	public void setEffContextReference(wt.fc.ObjectReference reference) throws wt.util.WTPropertyVetoException {
		effContextReferenceValidate(reference);
		this.effContextReference = reference;
	}

	void effContextReferenceValidate(wt.fc.ObjectReference reference) throws wt.util.WTPropertyVetoException {
		// Required rule: a null reference, or one that cannot report its referenced class, is
		// vetoed with REQUIRED_ATTRIBUTE.
		if (reference == null || reference.getReferencedClass() == null) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "effContextReference") }, new java.beans.PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
		}
		// Type rule: the referenced class must be EffContext or a subtype, otherwise WRONG_TYPE.
		// The first two conditions always hold here, because the check above has already thrown
		// for those cases.
		if (reference != null && reference.getReferencedClass() != null && !wt.eff.EffContext.class.isAssignableFrom(reference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "effContextReference"), "ObjectReference" }, new java.beans.PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
		}
	}

	/**
	 * Starts with a fresh PersistInfo, so a newly constructed object has one before anything is
	 * persisted.
	 */
	PersistInfo thePersistInfo = new PersistInfo();

	public PersistInfo getPersistInfo() {
		return thePersistInfo;
	}

	public void setPersistInfo(PersistInfo p) {
		// No validator runs here, so null is accepted and getPersistInfo will then return null.
		this.thePersistInfo = p;
	}

	/**
	 * Tracks whether the entry has been processed.
	 **/
	boolean processed = false;

	/**
	 * Tracks whether the entry has been processed.
	 **/
	public boolean isProcessed() {
		return processed;
	}

	/**
	 * Tracks whether the entry has been processed.
	 **/
	public void setProcessed(boolean processed) throws wt.util.WTPropertyVetoException {
		processedValidate(processed);
		this.processed = processed;
	}

	/**
	 * Empty validator: both true and false are accepted.
	 */
	void processedValidate(boolean processed) throws wt.util.WTPropertyVetoException {
	}

	/**
	 * Starts as null on a new object, even though setPropagationOptions will not accept null
	 * afterwards.
	 */
	PropagationOptions propagationOptions;

	/**
	 * Constraint: required enforced by setPropagationOptions
	 **/
	public PropagationOptions getPropagationOptions() {
		return propagationOptions;
	}

	/**
	 * Constraint: required
	 **/
	public void setPropagationOptions(PropagationOptions propagationOptions) throws wt.util.WTPropertyVetoException {
		propagationOptionsValidate(propagationOptions);
		this.propagationOptions = propagationOptions;
	}

	void propagationOptionsValidate(PropagationOptions propagationOptions) throws wt.util.WTPropertyVetoException {
		// Null is rejected, so once the options are set they can be replaced but not cleared.
		if (propagationOptions == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "propagationOptions") }, new java.beans.PropertyChangeEvent(this, "propagationOptions", this.propagationOptions,
			propagationOptions));
		}
	}

	/**
	 * The object to which this EffRecordable Change Record is bound
	 **/
	ObjectReference targetReference;

	/**
	 * Constraint: required enforced by setTargetReference
	 **/
	public EffRecordable getTarget() {
		// Resolves the reference and casts the object to EffRecordable. This returns null only
		// when no reference is stored.
		return targetReference != null ? (EffRecordable)((wt.fc.ObjectReference)targetReference).getObject() : null;
	}

	/**
	 * Constraint: required enforced by setTargetReference
	 **/
	public wt.fc.WTReference getTargetReference() {
		// Returns the stored ObjectReference, widened to WTReference.
		return targetReference;
	}

	/**
	 * Constraint: required
	 **/
	public void setTarget(EffRecordable target) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// The target is cast to wt.change2.ChangeRecordIfc before the reference is built, so a
		// target without that interface throws ClassCastException. A null target goes on to be
		// vetoed as required.
		setTargetReference((wt.fc.ObjectReference)(target == null ? null : wt.fc.ObjectReference.newObjectReference((wt.change2.ChangeRecordIfc)target)));
	}

	/**
	 * Constraint: required
	 **/
	public void setTargetReference(wt.fc.WTReference targetReference) throws wt.util.WTPropertyVetoException {
		targetReferenceValidate(targetReference);
		// The cast follows validation, so a valid WTReference that is not an ObjectReference still
		// fails with ClassCastException.
		this.targetReference = (ObjectReference)targetReference;
	}

	void targetReferenceValidate(wt.fc.WTReference targetReference) throws wt.util.WTPropertyVetoException {
		// Required rule, as for the effectivity context: a missing reference or an unknown
		// referenced class is vetoed.
		if (targetReference == null || targetReference.getReferencedClass() == null) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "targetReference") }, new java.beans.PropertyChangeEvent(this, "targetReference",
			this.targetReference, this.targetReference));
		}
		// The referenced class must be EffRecordable or a subtype, otherwise WRONG_TYPE.
		if (targetReference != null && targetReference.getReferencedClass() != null && !wt.eff.EffRecordable.class.isAssignableFrom(targetReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "targetReference"), "ObjectReference" }, new java.beans.PropertyChangeEvent(this, "targetReference",
			this.targetReference, this.targetReference));
		}
	}

	/**
	 * The EffTypeModifier of an EffChangeRecord, describes the behavior of the EffRecordable instance. It can signify that the EffChangeRecord represents an Effectivity interval or a non-effectivity interval. Consult the enumeration class for more details.
	 **/
	EffTypeModifier effTypeModifier;

	/**
	 * The EffTypeModifier of an EffChangeRecord, describes the behavior of the EffRecordable instance. It can signify that the EffChangeRecord represents an Effectivity interval or a non-effectivity interval. Consult the enumeration class for more details.
	 **/
	public EffTypeModifier getEffTypeModifier() {
		return effTypeModifier;
	}

	/**
	 * The EffTypeModifier of an EffChangeRecord, describes the behavior of the EffRecordable instance. It can signify that the EffChangeRecord represents an Effectivity interval or a non-effectivity interval. Consult the enumeration class for more details.
	 **/
	public void setEffTypeModifier(EffTypeModifier effTypeModifier) throws wt.util.WTPropertyVetoException {
		effTypeModifierValidate(effTypeModifier);
		this.effTypeModifier = effTypeModifier;
	}

	/**
	 * Empty validator: null and every constant are accepted, so the modifier is optional.
	 */
	void effTypeModifierValidate(EffTypeModifier effTypeModifier) throws wt.util.WTPropertyVetoException {
	}

	/**
	 * The change for the creation of this EffChangeRecord's target
	 **/
	ObjectReference creationReference;

	/**
	 * The change for the creation of this EffChangeRecord's target
	 **/
	public EffChangeAudit getCreation() {
		// Creation is optional, so a null reference simply yields null here.
		return creationReference != null ? (EffChangeAudit)((wt.fc.ObjectReference)creationReference).getObject() : null;
	}

	/**
	 * The change for the creation of this EffChangeRecord's target
	 **/
	public wt.fc.ObjectReference getCreationReference() {
		return creationReference;
	}

	/**
	 * The change for the creation of this EffChangeRecord's target
	 **/
	public void setCreation(EffChangeAudit creation) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// Unlike the required references, a null creation is allowed and clears the field, because
		// the validator only checks the type.
		setCreationReference((wt.fc.ObjectReference)(creation == null ? null : wt.fc.ObjectReference.newObjectReference(creation)));
	}

	/**
	 * The change for the creation of this EffChangeRecord's target
	 **/
	public void setCreationReference(wt.fc.ObjectReference creationReference) throws wt.util.WTPropertyVetoException {
		creationReferenceValidate(creationReference);
		this.creationReference = creationReference;
	}

	void creationReferenceValidate(wt.fc.ObjectReference creationReference) throws wt.util.WTPropertyVetoException {
		// Only the type is checked. A null reference, or one whose referenced class is unknown,
		// passes.
		if (creationReference != null && creationReference.getReferencedClass() != null && !wt.eff.EffChangeAudit.class.isAssignableFrom(creationReference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "creationReference"), "ObjectReference" }, new java.beans.PropertyChangeEvent(this, "creationReference",
			this.creationReference, this.creationReference));
		}
	}

	/**
	 * The change for the deletion of this EffChangeRecord's target
	 **/
	ObjectReference deletionReference;

	/**
	 * The change for the deletion of this EffChangeRecord's target
	 **/
	public EffChangeAudit getDeletion() {
		// Resolves on each call, and yields null when no deletion has been recorded.
		return deletionReference != null ? (EffChangeAudit)((wt.fc.ObjectReference)deletionReference).getObject() : null;
	}

	/**
	 * The change for the deletion of this EffChangeRecord's target
	 **/
	public wt.fc.ObjectReference getDeletionReference() {
		return deletionReference;
	}

	/**
	 * The change for the deletion of this EffChangeRecord's target
	 **/
	public void setDeletion(EffChangeAudit deletion) throws wt.util.WTPropertyVetoException, wt.util.WTException {
		// A null deletion clears the reference, and its validator accepts that.
		setDeletionReference((wt.fc.ObjectReference)(deletion == null ? null : wt.fc.ObjectReference.newObjectReference(deletion)));
	}

	/**
	 * The change for the deletion of this EffChangeRecord's target
	 **/
	public void setDeletionReference(wt.fc.ObjectReference reference) throws wt.util.WTPropertyVetoException {
		deletionReferenceValidate(reference);
		this.deletionReference = reference;
	}

	void deletionReferenceValidate(wt.fc.ObjectReference reference) throws wt.util.WTPropertyVetoException {
		// Same optional-type rule as for creation: the class must be EffChangeAudit only when it
		// can be determined.
		if (reference != null && reference.getReferencedClass() != null && !wt.eff.EffChangeAudit.class.isAssignableFrom(reference.getReferencedClass())) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "deletionReference"), "ObjectReference" }, new java.beans.PropertyChangeEvent(this, "deletionReference",
			this.deletionReference, this.deletionReference));
		}
	}

	/**
	 * The UFID information associated with this object instance
	 **/
	FederatableInfo federatableInfo;

	/**
	 * The UFID information associated with this object instance
	 **/
	public FederatableInfo getFederatableInfo() {
		// Has no initializer, so this stays null until it is set or read from a non-PDS stream.
		return federatableInfo;
	}

	/**
	 * The UFID information associated with this object instance
	 **/
	public void setFederatableInfo(FederatableInfo info) throws wt.util.WTPropertyVetoException {
		federatableInfoValidate(info);
		this.federatableInfo = info;
	}

	void federatableInfoValidate(FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException {
		// Null is rejected, although the field itself starts as null.
		if (federatableInfo == null) {
			throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "federatableInfo") }, new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo));
		}
	}

	AdministrativeLock administrativeLock;

	public AdministrativeLock getAdministrativeLock() {
		// Optional: no validation is done, and null is stored as given.
		return administrativeLock;
	}

	public void setAdministrativeLock(AdministrativeLock administrativeLock) throws wt.util.WTPropertyVetoException {
		administrativeLockValidate(administrativeLock);
		this.administrativeLock = administrativeLock;
	}

	void administrativeLockValidate(AdministrativeLock administrativeLock) throws wt.util.WTPropertyVetoException {
	}

	public String toString() {
		// Returns the conceptual class name rather than any field values.
		return getConceptualClassname();
	}

	public String getConceptualClassname() {
		return CLASSNAME;
	}

	public wt.introspection.ClassInfo getClassInfo() throws wt.introspection.WTIntrospectionException {
		// Looks up introspection data by CLASSNAME, so every subclass reports the
		// PendingLotNumberEffectivity class info.
		return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
	}

	/**
	 * Returns the display name of this class, or the unqualified class name when introspection fails.
	 **/
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (wt.introspection.WTIntrospectionException e) {
		}
		// Reached only after getClassInfo throws WTIntrospectionException; other exceptions
		// propagate.
		return wt.util.WTStringUtilities.tail(getConceptualClassname(), '.');
	}

	public boolean equals(Object o) {
		// Equality is delegated to PersistenceHelper, so it does not compare the fields held here.
		// hashCode uses the same helper so the two stay consistent.
		return PersistenceHelper.equals(this, o);
	}

	public int hashCode() {
		return PersistenceHelper.hashCode(this);
	}

	/**
	 * Externalization version ID
	 **/
	public static final long EXTERNALIZATION_VERSION_UID = -6463296411078513787L;

	public void writeExternal(java.io.ObjectOutput output) throws java.io.IOException {
		// The version id goes first; readExternal reads this long and uses it to choose the
		// reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		// The write order here must match the read order in readVersion_6463296411078513787L
		// exactly. Reordering either side would misassign fields or break the cast on read.
		output.writeObject(administrativeLock);
		output.writeObject(creationReference);
		output.writeObject(deletionReference);
		output.writeObject(effContextReference);
		// The modifier is written as its string value, or null when unset, and is turned back into
		// an enum on read.
		output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
		// Written as a primitive, to match readBoolean on the reading side.
		output.writeBoolean(processed);
		output.writeObject(propagationOptions);
		output.writeObject(range);
		output.writeObject(targetReference);
		output.writeObject(thePersistInfo);
		// Federatable info is not written to PDS streams.
		if (!(output instanceof wt.pds.PDSObjectOutput)) {
			output.writeObject(federatableInfo);
		}
	}

	public void readExternal(java.io.ObjectInput input) throws java.io.IOException, ClassNotFoundException {
		long version = input.readLong();
		// Casts this to PendingLotNumberEffectivity and passes the version it has just read.
		readVersion((PendingLotNumberEffectivity)this, input, version, false, false);
	}

	/**
	 * Column form used by the persistent store. Each attribute goes under its own name, and
	 * federatableInfo is not among the columns.
	 */
	public void writeExternal(wt.pds.PersistentStoreIfc output) throws java.sql.SQLException, wt.pom.DatastoreException {
		output.writeObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
		output.writeObject("creationReference", creationReference, wt.fc.ObjectReference.class, true);
		output.writeObject("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
		output.writeObject("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
		// Here the modifier is stored with toString, whereas the stream form uses getStringValue.
		// The read side parses either through the constrained-enum lookup and its fallback.
		output.setString("effTypeModifier", (effTypeModifier == null ? null : effTypeModifier.toString()));
		output.setBoolean("processed", processed);
		output.writeObject("propagationOptions", propagationOptions, wt.eff.PropagationOptions.class, true);
		output.writeObject("range", range, wt.eff.LeftFilledStringEffRange.class, true);
		output.writeObject("targetReference", targetReference, wt.fc.ObjectReference.class, true);
		output.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
	}

	public void readExternal(wt.pds.PersistentRetrieveIfc input) throws java.sql.SQLException, wt.pom.DatastoreException {
		// Reads each column by the name used in writeExternal(PersistentStoreIfc), passing the
		// current field value and the same class and flag used when writing.
		administrativeLock = (AdministrativeLock)input.readObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
		creationReference = (ObjectReference)input.readObject("creationReference", creationReference, wt.fc.ObjectReference.class, true);
		deletionReference = (ObjectReference)input.readObject("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
		effContextReference = (ObjectReference)input.readObject("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
		{
			String value = (String)input.getString("effTypeModifier");
			// A null column leaves effTypeModifier as it was, rather than resetting it to null.
			if (value != null) {
				// First looks up the constrained enum declared for this class's effTypeModifier
				// property. If that lookup returns null, it falls back to
				// EffTypeModifier.toEffTypeModifier.
				effTypeModifier = (EffTypeModifier)wt.introspection.ClassInfo.getConstrainedEnum(this.getClass(), "effTypeModifier", value);
				if (effTypeModifier == null) {
					effTypeModifier = EffTypeModifier.toEffTypeModifier(value);
				}
			}
		}
		processed = input.getBoolean("processed");
		propagationOptions = (PropagationOptions)input.readObject("propagationOptions", propagationOptions, wt.eff.PropagationOptions.class, true);
		range = (LeftFilledStringEffRange)input.readObject("range", range, wt.eff.LeftFilledStringEffRange.class, true);
		targetReference = (ObjectReference)input.readObject("targetReference", targetReference, wt.fc.ObjectReference.class, true);
		thePersistInfo = (PersistInfo)input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
	}

	/**
	 * Reads the current stream layout in the same order as writeExternal(ObjectOutput). The
	 * version and ignore arguments do not affect it, and it always returns true once every read
	 * succeeds.
	 */
	boolean readVersion_6463296411078513787L(java.io.ObjectInput input, long version, boolean ignore) throws IOException, ClassNotFoundException {
		administrativeLock = (AdministrativeLock)input.readObject();
		creationReference = (ObjectReference)input.readObject();
		deletionReference = (ObjectReference)input.readObject();
		effContextReference = (ObjectReference)input.readObject();

		{
			// Reads the string written from getStringValue, which is null when the modifier was
			// unset.
			String tmp = (String)input.readObject();
			try {
				effTypeModifier = (EffTypeModifier)wt.fc.EnumeratedTypeUtil.toEnumeratedType(tmp);
			} catch(wt.util.WTInvalidParameterException ex) {
				// Used only when EnumeratedTypeUtil rejects the string with
				// WTInvalidParameterException.
				effTypeModifier = EffTypeModifier.toEffTypeModifier(tmp);
			}
		}
		processed = input.readBoolean();
		propagationOptions = (PropagationOptions)input.readObject();
		range = (LeftFilledStringEffRange)input.readObject();
		targetReference = (ObjectReference)input.readObject();
		thePersistInfo = (PersistInfo)input.readObject();

		// Federatable info is not read from PDS streams.
		if (!(input instanceof wt.pds.PDSObjectInput)) {
			federatableInfo = (FederatableInfo)input.readObject();
		}
		return true;
	}

	protected boolean readVersion(PendingLotNumberEffectivity effectivity, java.io.ObjectInput input, long version, boolean ignore, boolean ignore2) throws IOException, ClassNotFoundException {
		// An exact match with EXTERNALIZATION_VERSION_UID selects the current reader, which
		// receives ignore2 as its ignore flag.
		if (version == EXTERNALIZATION_VERSION_UID) {
			// The stream version matches properly.
			boolean result = readVersion_6463296411078513787L(input, version, ignore2);
			return result;
		}
		// Any other version goes to readOldVersion, which here always throws. The rewrite request
		// below is therefore reached only when a package-level subclass overrides readOldVersion.
		boolean superResult = readOldVersion(input, version, ignore, ignore2);
		if (input instanceof wt.pds.PDSObjectInput) {
			// For PDS input that was read under an older version, asks EvolvableHelper to have the
			// stored blob rewritten.
			EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
		}
		return superResult;
	}

	boolean readOldVersion(java.io.ObjectInput input, long version, boolean ignore, boolean ignore2) throws IOException, ClassNotFoundException {
		// The message puts both ids side by side. For example, a stream written with version 5
		// reports 5 against -6463296411078513787.
		throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}
}
