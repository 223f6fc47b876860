/*
 * Holds the persisted state of a variance block effectivity. That state is a required left-filled
 * string range, required references to an effectivity context and a recordable target, optional
 * creation and deletion audit references, a type modifier, persistence info, federation info and
 * an administrative lock. Every setter except setPersistInfo runs its validator before assigning,
 * so a vetoed value leaves the old field in place. State travels two ways: through a Java object
 * stream headed by a version number that the reader checks before reading fields in the same
 * order, or through named columns of a persistent store.
 */
package wt.change2;

import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.sql.SQLException;

import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffRange;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.eff.LeftFilledStringEffRange;
import wt.eff.form.BlockEffForm;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.introspectionResource;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;

/**
 * Abstract, yet readExternal casts this to VarianceBlockEffectivity, so stream reads work only on
 * instances of that subclass or its descendants.
 */
public abstract class _VarianceBlockEffectivity implements BlockEffForm, VarianceEff, java.io.Externalizable {

	/**
	 * Checked by Java serialization against the stream's class descriptor, while the field layout
	 * inside the stream is tracked separately by EXTERNALIZATION_VERSION_UID.
	 */
	static final long serialVersionUID = 1;

	static final String RESOURCE = "wt.change2.change2Resource";
	/**
	 * Names the concrete subclass, not this abstract class, and serves as the conceptual class
	 * name in veto messages, toString, getClassInfo and the InvalidClassException text.
	 */
	static final String CLASSNAME = VarianceBlockEffectivity.class.getName();

	/** @see #getRange
	 *  @see #setRange
	 */
	LeftFilledStringEffRange range;

	/** @see #rangeValidate
	 *  @see #getRange
	 *  @see #setRange
	 */
	public EffRange getRange () {
		// Null until setRange succeeds, since the field starts unset and no constructor assigns
		// it.
		return range;
	}

	/** @see #range
	 *  @see #rangeValidate
	 *  @see #getRange
	 *  @exception wt.util.WTPropertyVetoException thrown by rangeValidate.
	 */
	public void setRange (EffRange _range)
	throws wt.util.WTPropertyVetoException
	{
		// Validation only rejects null, so the cast below is what enforces the concrete type; a
		// non-null EffRange of another kind throws ClassCastException and leaves range unchanged.
		this.rangeValidate (_range);
		this.range = (LeftFilledStringEffRange)_range;
	}

	/** @see #range
	 *  @see #setRange
	 *  @see #getRange
	 */
	void rangeValidate (EffRange _range)
	throws wt.util.WTPropertyVetoException
	{
		// The old and new values go into the PropertyChangeEvent so veto listeners can see what
		// was refused.
		if (_range == null) {
			throw new wt.util.WTPropertyVetoException ("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new wt.introspection.PropertyDisplayName ( CLASSNAME , "range" )}, new java.beans.PropertyChangeEvent ( this, "range" , this.range, _range));
		}
	}

	/** @see #getEffContext
	 *  @see #setEffContext
	 */
	public EffContext
	getEffContext ()
	{
		// Resolves through the stored reference on each call and yields null when no reference is
		// held.
		return this.effContextReference != null ? (EffContext)this.effContextReference.getObject() : null;

	}

	/** @see #effContextReference
	 *  @see #effContextReferenceValidate
	 *  @see #getEffContextReference
	 *  @see #setEffContextReference
	 */
	public wt.fc.ObjectReference
	getEffContextReference ()
	{
		return effContextReference;

	}

	/** @see #effContextReference
	 *  @see #effContextReferenceValidate
	 *  @see #getEffContextReference
	 *  @see #getEffContext
	 *  @exception wt.util.WTPropertyVetoException thrown by the setter.
	 */
	public void
	setEffContext (EffContext _effContext)
	throws
		wt.util.WTPropertyVetoException,
		wt.util.WTException
	{
		// Wraps the context in a new ObjectReference; passing null produces a null reference,
		// which the validator rejects, so the context cannot be cleared once required.
		this.setEffContextReference (_effContext == null ? null : wt.fc.ObjectReference.newObjectReference (_effContext));

	}

	/** @see #getEffContext
	 *  @see #getEffContextReference
	 *  @exception wt.util.WTPropertyVetoException thrown by effContextReferenceValidate.
	 */
	public void
	setEffContextReference (wt.fc.ObjectReference _effContextReference)
	throws wt.util.WTPropertyVetoException
	{
		// Assignment happens only after validation returns, so a veto keeps the previous
		// reference.
		effContextReferenceValidate (_effContextReference);
		this.effContextReference = _effContextReference;

	}

	/** @see #effContextReference
	 */
	void effContextReferenceValidate (wt.fc.ObjectReference _effContextReference)
	throws wt.util.WTPropertyVetoException
	{
		// Required attribute: a null reference, or one whose referenced class is null, is refused
		// with REQUIRED_ATTRIBUTE before any type test.
		if (((_effContextReference == null) || (_effContextReference.getReferencedClass() == null))) {
			throw new wt.util.WTPropertyVetoException ("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {new wt.introspection.PropertyDisplayName ( CLASSNAME , "effContextReference" )}, new java.beans.PropertyChangeEvent ( this, "effContextReference" , this.effContextReference, this.effContextReference));
		}

		if (_effContextReference != null && _effContextReference.getReferencedClass() != null) {
			// At this point both the reference and its class are non-null; the class must be
			// EffContext or a subtype, otherwise WRONG_TYPE is thrown.
			if (!EffContext.class.isAssignableFrom (_effContextReference.getReferencedClass())) {
				throw new wt.util.WTPropertyVetoException ("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new wt.introspection.PropertyDisplayName ( CLASSNAME , "effContextReference" ), "ObjectReference"}, new java.beans.PropertyChangeEvent ( this, "effContextReference" , this.effContextReference, this.effContextReference));
			}
		}

	}

	/** @see #effContextReferenceValidate
	 *  @see #getEffContextReference
	 *  @see #getEffContext
	 *  @see #setEffContext
	 */
	wt.fc.ObjectReference effContextReference;

	/** @see #getPersistInfo
	 *  @see #setPersistInfo
	 */
	PersistInfo thePersistInfo = new PersistInfo();

	/** @see #thePersistInfo
	 *  @see #setPersistInfo
	 */
	public PersistInfo
	getPersistInfo ()
	{
		return thePersistInfo;

	}

	/** @see #thePersistInfo
	 *  @see #getPersistInfo
	 */
	public void
	setPersistInfo (PersistInfo _thePersistInfo)
	{
		// No validator runs here, so null is stored as given.
		this.thePersistInfo = _thePersistInfo;

	}

	/** @see #getTarget
	 *  @see #setTarget
	 */
	public EffRecordable
	getTarget ()
	{
		// Same lookup pattern as getEffContext: null reference gives null, otherwise the
		// referenced object is cast to EffRecordable.
		return this.targetReference != null ? (EffRecordable)this.targetReference.getObject() : null;

	}

	/** @see #targetReference
	 *  @see #targetReferenceValidate
	 *  @see #getTargetReference
	 *  @see #setTargetReference
	 */
	public WTReference
	getTargetReference ()
	{
		return targetReference;

	}

	/** @see #targetReference
	 *  @see #targetReferenceValidate
	 *  @see #getTargetReference
	 *  @see #getTarget
	 *  @exception wt.util.WTPropertyVetoException thrown by the setter.
	 */
	public void
	setTarget (EffRecordable _target)
	throws
		wt.util.WTPropertyVetoException,
		wt.util.WTException
	{
		// The target is cast to ReportedAgainstIfc before wrapping, so an EffRecordable that does
		// not also implement that interface fails with ClassCastException before validation runs.
		this.setTargetReference (_target == null ? null : wt.fc.ObjectReference.newObjectReference ((ReportedAgainstIfc)_target));

	}

	/** @see #getTarget
	 *  @see #getTargetReference
	 *  @exception wt.util.WTPropertyVetoException thrown by targetReferenceValidate.
	 */
	public void
	setTargetReference (WTReference _targetReference)
	throws wt.util.WTPropertyVetoException
	{
		targetReferenceValidate (_targetReference);
		// The validator accepts any WTReference, but only an ObjectReference can be stored;
		// another reference kind passes validation and then fails this cast, leaving the field
		// unchanged.
		this.targetReference = (wt.fc.ObjectReference)_targetReference;

	}

	/** @see #targetReference
	 */
	void targetReferenceValidate (WTReference _targetReference)
	throws wt.util.WTPropertyVetoException
	{
		// Target is required just like the context: null or an unresolved referenced class is
		// vetoed as REQUIRED_ATTRIBUTE.
		if (((_targetReference == null) || (_targetReference.getReferencedClass() == null))) {
			throw new wt.util.WTPropertyVetoException ("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {new wt.introspection.PropertyDisplayName ( CLASSNAME , "targetReference" )}, new java.beans.PropertyChangeEvent ( this, "targetReference" , this.targetReference, this.targetReference));
		}

		if (_targetReference != null && _targetReference.getReferencedClass() != null) {
			// The referenced class must be EffRecordable or a subtype; for example a reference to
			// an EffChangeAudit class that is not EffRecordable is vetoed as WRONG_TYPE.
			if (!EffRecordable.class.isAssignableFrom (_targetReference.getReferencedClass())) {
				throw new wt.util.WTPropertyVetoException ("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new wt.introspection.PropertyDisplayName ( CLASSNAME , "targetReference" ), "ObjectReference"}, new java.beans.PropertyChangeEvent ( this, "targetReference" , this.targetReference, this.targetReference));
			}
		}

	}

	/** @see #targetReferenceValidate
	 *  @see #getTargetReference
	 *  @see #getTarget
	 *  @see #setTarget
	 */
	wt.fc.ObjectReference targetReference;

	/** @see #getEffTypeModifier
	 *  @see #setEffTypeModifier
	 */
	EffTypeModifier effTypeModifier;

	/** @see #effTypeModifier
	 *  @see #getEffTypeModifier
	 *  @see #setEffTypeModifier
	 */
	void effTypeModifierValidate (EffTypeModifier _effTypeModifier)
	throws wt.util.WTPropertyVetoException
	{

	}

	/** @see #effTypeModifier
	 *  @see #effTypeModifierValidate
	 *  @see #setEffTypeModifier
	 */
	public EffTypeModifier
	getEffTypeModifier ()
	{
		return effTypeModifier;

	}

	/** @see #effTypeModifier
	 *  @see #effTypeModifierValidate
	 *  @see #getEffTypeModifier
	 */
	public void
	setEffTypeModifier (EffTypeModifier _effTypeModifier)
	throws wt.util.WTPropertyVetoException
	{
		// effTypeModifierValidate contains no checks, so any modifier, null included, is stored.
		effTypeModifierValidate (_effTypeModifier);
		this.effTypeModifier = _effTypeModifier;

	}

	/** @see #getCreation
	 *  @see #setCreation
	 */
	public EffChangeAudit
	getCreation ()
	{
		// Optional reference: returns null when none is held.
		return this.creationReference != null ? (EffChangeAudit)this.creationReference.getObject() : null;

	}

	/** @see #creationReference
	 *  @see #creationReferenceValidate
	 *  @see #getCreationReference
	 *  @see #setCreationReference
	 */
	public wt.fc.ObjectReference
	getCreationReference ()
	{
		return creationReference;

	}

	/** @see #creationReference
	 *  @see #creationReferenceValidate
	 *  @see #getCreationReference
	 *  @see #getCreation
	 *  @exception wt.util.WTPropertyVetoException thrown by the setter.
	 */
	public void
	setCreation (EffChangeAudit _creation)
	throws
		wt.util.WTPropertyVetoException,
		wt.util.WTException
	{
		// Null clears the creation audit, because creationReferenceValidate accepts a null
		// reference.
		this.setCreationReference (_creation == null ? null : wt.fc.ObjectReference.newObjectReference (_creation));

	}

	/** @see #getCreation
	 *  @see #getCreationReference
	 *  @exception wt.util.WTPropertyVetoException thrown by creationReferenceValidate.
	 */
	public void
	setCreationReference (wt.fc.ObjectReference _creationReference)
	throws wt.util.WTPropertyVetoException
	{
		creationReferenceValidate (_creationReference);
		this.creationReference = _creationReference;

	}

	/** @see #creationReference
	 */
	void creationReferenceValidate (wt.fc.ObjectReference _creationReference)
	throws wt.util.WTPropertyVetoException
	{
		// Only a type check applies: null, or a reference whose class is null, passes; a resolved
		// class must be EffChangeAudit or a subtype.
		if (_creationReference != null && _creationReference.getReferencedClass() != null) {
			if (!EffChangeAudit.class.isAssignableFrom (_creationReference.getReferencedClass())) {
				throw new wt.util.WTPropertyVetoException ("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new wt.introspection.PropertyDisplayName ( CLASSNAME , "creationReference" ), "ObjectReference"}, new java.beans.PropertyChangeEvent ( this, "creationReference" , this.creationReference, this.creationReference));
			}
		}

	}

	/** @see #creationReferenceValidate
	 *  @see #getCreationReference
	 *  @see #getCreation
	 *  @see #setCreation
	 */
	wt.fc.ObjectReference creationReference;

	/** @see #getDeletion
	 *  @see #setDeletion
	 */
	public EffChangeAudit
	getDeletion ()
	{
		// Mirrors getCreation for the deletion audit.
		return this.deletionReference != null ? (EffChangeAudit)this.deletionReference.getObject() : null;

	}

	/** @see #deletionReference
	 *  @see #deletionReferenceValidate
	 *  @see #getDeletionReference
	 *  @see #setDeletionReference
	 */
	public wt.fc.ObjectReference
	getDeletionReference ()
	{
		return deletionReference;

	}

	/** @see #deletionReference
	 *  @see #deletionReferenceValidate
	 *  @see #getDeletionReference
	 *  @see #getDeletion
	 *  @exception wt.util.WTPropertyVetoException thrown by the setter.
	 */
	public void
	setDeletion (EffChangeAudit _deletion)
	throws
		wt.util.WTPropertyVetoException,
		wt.util.WTException
	{
		// Null clears the deletion audit, as deletionReferenceValidate accepts it.
		this.setDeletionReference (_deletion == null ? null : wt.fc.ObjectReference.newObjectReference (_deletion));

	}

	/** @see #getDeletion
	 *  @see #getDeletionReference
	 *  @exception wt.util.WTPropertyVetoException thrown by deletionReferenceValidate.
	 */
	public void
	setDeletionReference (wt.fc.ObjectReference _deletionReference)
	throws wt.util.WTPropertyVetoException
	{
		deletionReferenceValidate (_deletionReference);
		this.deletionReference = _deletionReference;

	}

	/** @see #deletionReference
	 */
	void deletionReferenceValidate (wt.fc.ObjectReference _deletionReference)
	throws wt.util.WTPropertyVetoException
	{
		// Same rule as creationReferenceValidate: null passes, and a resolved class must be
		// EffChangeAudit or a subtype.
		if (_deletionReference != null && _deletionReference.getReferencedClass() != null) {
			if (!EffChangeAudit.class.isAssignableFrom (_deletionReference.getReferencedClass())) {
				throw new wt.util.WTPropertyVetoException ("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new wt.introspection.PropertyDisplayName ( CLASSNAME , "deletionReference" ), "ObjectReference"}, new java.beans.PropertyChangeEvent ( this, "deletionReference" , this.deletionReference, this.deletionReference));
			}
		}

	}

	/** @see #deletionReferenceValidate
	 *  @see #getDeletionReference
	 *  @see #getDeletion
	 *  @see #setDeletion
	 */
	wt.fc.ObjectReference deletionReference;

	/** @see #federatableInfoValidate
	 *  @see #getFederatableInfo
	 *  @see #setFederatableInfo
	 */
	wt.ufid.FederatableInfo federatableInfo;

	/** @see #federatableInfo
	 *  @see #federatableInfoValidate
	 *  @see #setFederatableInfo
	 */
	public wt.ufid.FederatableInfo
	getFederatableInfo ()
	{
		return federatableInfo;

	}

	/** @see #federatableInfo
	 *  @see #federatableInfoValidate
	 *  @see #getFederatableInfo
	 *  @exception wt.util.WTPropertyVetoException thrown by federatableInfoValidate.
	 */
	public void
	setFederatableInfo (wt.ufid.FederatableInfo _federatableInfo)
	throws wt.util.WTPropertyVetoException
	{
		federatableInfoValidate (_federatableInfo);
		// Reached only with non-null info, so once set this field cannot be cleared through the
		// setter.
		this.federatableInfo = _federatableInfo;

	}

	/** @see #federatableInfo
	 *  @see #getFederatableInfo
	 *  @see #setFederatableInfo
	 */
	void federatableInfoValidate (wt.ufid.FederatableInfo _federatableInfo)
	throws wt.util.WTPropertyVetoException
	{
		// Null is refused with NULL_VALUE, the same message key used for range.
		if ( _federatableInfo == null ) {
			throw new wt.util.WTPropertyVetoException ( "wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] { new wt.introspection.PropertyDisplayName( CLASSNAME, "federatableInfo" ) }, new java.beans.PropertyChangeEvent ( this, "federatableInfo" , this.federatableInfo, _federatableInfo));
		}

	}

	/** @see #administrativeLockValidate
	 *  @see #getAdministrativeLock
	 *  @see #setAdministrativeLock
	 */
	wt.fc.adminlock.AdministrativeLock administrativeLock;

	/** @see #administrativeLock
	 *  @see #administrativeLockValidate
	 *  @see #setAdministrativeLock
	 */
	public wt.fc.adminlock.AdministrativeLock
	getAdministrativeLock ()
	{
		return administrativeLock;

	}

	/** @see #administrativeLock
	 *  @see #administrativeLockValidate
	 *  @see #getAdministrativeLock
	 *  @exception wt.util.WTPropertyVetoException thrown by administrativeLockValidate.
	 */
	public void
	setAdministrativeLock (wt.fc.adminlock.AdministrativeLock _administrativeLock)
	throws wt.util.WTPropertyVetoException
	{
		// administrativeLockValidate is empty, so any lock or null is accepted.
		administrativeLockValidate (_administrativeLock);
		this.administrativeLock = _administrativeLock;

	}

	/** @see #administrativeLock
	 *  @see #getAdministrativeLock
	 *  @see #setAdministrativeLock
	 */
	void administrativeLockValidate (wt.fc.adminlock.AdministrativeLock _administrativeLock)
	throws wt.util.WTPropertyVetoException
	{

	}

	/** @return the conceptual class name.
	 */
	public String
	toString ()
	{
		// Returns the conceptual class name, so every instance prints the same text regardless of
		// its field values.
		return this.getConceptualClassname ();

	}

	/** @return "wt.change2.VarianceBlockEffectivity"
	 */
	public String
	getConceptualClassname ()
	{
		// Returns the constant, so a subclass reports the VarianceBlockEffectivity name unless it
		// overrides this method.
		return CLASSNAME;

	}

	/** @return the ClassInfo associated with this object based on its conceptual class name.
	 */
	public ClassInfo
	getClassInfo ()
		throws WTIntrospectionException
	{
		// Introspection is keyed on the conceptual name, not on getClass(), so the ClassInfo
		// matches the name used everywhere else in this class.
		return wt.introspection.WTIntrospector.getClassInfo (getConceptualClassname ());

	}

	/** @return the type name of the object, based on the class name
	 */
	public String
	getType ()
	{
		try {
			// Uses the display name from introspection when the class is known.
			return getClassInfo ().getDisplayName ();
		} catch (WTIntrospectionException wie) {
			// On introspection failure, falls back to a tail of the conceptual class name split on
			// '.', so getType still returns text instead of throwing.
			return wt.util.WTStringUtilities.tail ( this.getConceptualClassname (), '.');
		}

	}

	public boolean
	equals (Object object)
	{
		// Delegated to the same helper as hashCode so the two stay consistent; changing one
		// without the other would break hashed collections.
		return PersistenceHelper.equals (this, object);

	}

	public int
	hashCode()
	{
		return PersistenceHelper.hashCode(this);

	}

	/**
	 * Written first by writeExternal and compared in readVersion; changing the stream field set or
	 * order needs a new value and a matching readVersion method.
	 */
	public static final long EXTERNALIZATION_VERSION_UID = 2206392358652504110L;

	/** Writes the externalization version followed by the fields.
	 *  @see #readExternal
	 */
	public void
	writeExternal (java.io.ObjectOutput output)
	throws java.io.IOException
	{
		// The version must come first because readExternal reads it before any field to choose a
		// reader.
		output.writeLong (EXTERNALIZATION_VERSION_UID);

		// Fields are written in a fixed sequence that readVersion2206392358652504110L reads back
		// one for one; inserting or reordering a write shifts every later read.
		output.writeObject (administrativeLock);
		output.writeObject (creationReference);
		output.writeObject (deletionReference);
		output.writeObject (effContextReference);
		// The modifier travels as its string value, or as null when unset, and is turned back into
		// an EffTypeModifier on read.
		output.writeObject (effTypeModifier == null ? null : effTypeModifier.getStringValue());
		output.writeObject (range);
		output.writeObject (targetReference);
		output.writeObject (thePersistInfo);

		// federatableInfo is not written to persistence streams
		if (!(output instanceof wt.pds.PDSObjectOutput)) {
			output.writeObject (federatableInfo);
		}

	}

	/** @see #readVersion2206392358652504110L
	 */
	public void
	readExternal (java.io.ObjectInput input)
	throws java.io.IOException, java.lang.ClassNotFoundException
	{
		// Reads the version header before anything else and hands it to readVersion together with
		// the cast instance.
		long version = input.readLong ();
		// Both flags are passed as false for a top-level stream read.
		readVersion((VarianceBlockEffectivity)this,input,version,false,false);
	}

	/** Writes the fields to the persistent store.
	 */
	public void
	writeExternal (PersistentStoreIfc store)
	throws SQLException, DatastoreException
	{
		// Writes each field under its own column name; federatableInfo is neither written here nor
		// read back in readExternal(PersistentRetrieveIfc), so a store round trip does not carry
		// it.
		store.writeObject ("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
		store.writeObject ("creationReference", creationReference, wt.fc.ObjectReference.class, true);
		store.writeObject ("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
		store.writeObject ("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
		// Stored as the modifier's toString text, with a null column when unset.
		store.setString ("effTypeModifier", effTypeModifier == null ? null : effTypeModifier.toString());
		store.writeObject ("range", range, LeftFilledStringEffRange.class, true);
		store.writeObject ("targetReference", targetReference, wt.fc.ObjectReference.class, true);
		store.writeObject ("thePersistInfo", thePersistInfo, PersistInfo.class, true);

	}

	/** Reads the fields from the persistent store.
	 */
	public void
	readExternal (PersistentRetrieveIfc store)
	throws SQLException, DatastoreException
	{
		// The current field value is passed along with each column name and type when reading.
		administrativeLock = (wt.fc.adminlock.AdministrativeLock)store.readObject ("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
		creationReference = (wt.fc.ObjectReference)store.readObject ("creationReference", creationReference, wt.fc.ObjectReference.class, true);
		deletionReference = (wt.fc.ObjectReference)store.readObject ("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
		effContextReference = (wt.fc.ObjectReference)store.readObject ("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
String effTypeModifierStr_ = null;
effTypeModifierStr_ = store.getString ("effTypeModifier");
// A null column skips the lookup entirely, so effTypeModifier keeps whatever value it held before
// the read rather than being cleared.
if (effTypeModifierStr_ != null) {
	// First tries a constrained enumeration declared for this runtime class and attribute, and
	// falls back to EffTypeModifier.toEffTypeModifier when that returns null.
	this.effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum (getClass(), "effTypeModifier", effTypeModifierStr_);
	if (this.effTypeModifier == null) {
		this.effTypeModifier = EffTypeModifier.toEffTypeModifier (effTypeModifierStr_);
	}
}
		range = (LeftFilledStringEffRange)store.readObject ("range", range, LeftFilledStringEffRange.class, true);
		targetReference = (wt.fc.ObjectReference)store.readObject ("targetReference", targetReference, wt.fc.ObjectReference.class, true);
		thePersistInfo = (PersistInfo)store.readObject ("thePersistInfo", thePersistInfo, PersistInfo.class, true);

	}

	/**
	 * Reads the current layout in exactly the order writeExternal wrote it and returns true once
	 * every field is read.
	 */
	boolean readVersion2206392358652504110L (java.io.ObjectInput input, long arg_externalizationVersion, boolean superCalled)
	throws java.io.IOException, java.lang.ClassNotFoundException
	{
		administrativeLock = (wt.fc.adminlock.AdministrativeLock)input.readObject();
		creationReference = (wt.fc.ObjectReference)input.readObject();
		deletionReference = (wt.fc.ObjectReference)input.readObject();
		effContextReference = (wt.fc.ObjectReference)input.readObject();
// May be null when the writer had no modifier; EnumeratedTypeUtil is tried first, and on
// WTInvalidParameterException the EffTypeModifier lookup decodes the text instead.
String effTypeModifierStr = (String)input.readObject();
try {
	this.effTypeModifier = (EffTypeModifier)EnumeratedTypeUtil.toEnumeratedType (effTypeModifierStr);
} catch (wt.util.WTInvalidParameterException ipe) {
	this.effTypeModifier = EffTypeModifier.toEffTypeModifier (effTypeModifierStr);
}
		range = (LeftFilledStringEffRange)input.readObject();
		targetReference = (wt.fc.ObjectReference)input.readObject();
		thePersistInfo = (PersistInfo)input.readObject();
		// federatableInfo is not read from persistence streams
		if (!(input instanceof wt.pds.PDSObjectInput)) {
			federatableInfo = (wt.ufid.FederatableInfo)input.readObject();
		}
		return true;

	}

	protected boolean
	readVersion (VarianceBlockEffectivity obj, java.io.ObjectInput input, long arg_externalizationVersion, boolean arg_superCalled, boolean write)
	throws java.io.IOException, java.lang.ClassNotFoundException
	{

		boolean callReadOld = true;
		// An exact version match takes the current-layout reader and returns its result directly.
		if (arg_externalizationVersion == EXTERNALIZATION_VERSION_UID) {
			return readVersion2206392358652504110L (input, arg_externalizationVersion, write);
		}
		// Any other version goes to readOldVersion, which in this class always throws
		// InvalidClassException.
		callReadOld = readOldVersion (input, arg_externalizationVersion, arg_superCalled, write);
		// Runs only when readOldVersion returns normally, so an evolved blob read from the
		// persistence layer is marked for rewriting in the current layout.
		if (input instanceof wt.pds.PDSObjectInput) {
			wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject ();
		}
		return callReadOld;
	}

	boolean
	readOldVersion (ObjectInput input, long arg_externalizationVersion, boolean arg_superCalled, boolean write)
	throws java.io.IOException, java.lang.ClassNotFoundException
	{

		// The message carries both numbers, for example stream version 7 against the local
		// constant, so a mismatch can be traced to the writer's layout.
		throw new InvalidClassException (CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + arg_externalizationVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
