/*
 * Holds the stored state of a pending effectivity: a string-based range, references to a context,
 * a target and creation and deletion audit records, plus a processed flag, a type modifier,
 * propagation options, and persistence, federation and lock data. Each public setter calls a
 * package-private validate method before assigning, so a vetoed value leaves the field as it was.
 * Reference getters return null for a missing reference and otherwise resolve the object through
 * getObject() on each call. State moves by two routes: stream externalization, which writes a
 * version long and then the fields in a fixed order that readVersion_6463296411078513787L must
 * read back in the same order, and the named-column PersistentStoreIfc and PersistentRetrieveIfc
 * methods. Equality and hashing come from PersistenceHelper, not from field contents.
 */
package wt.eff;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.change2.ChangeRecordIfc;
import wt.eff.form.MSNEffForm;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLock;
import wt.introspection.ClassInfo;
import wt.introspection.PropertyDisplayName;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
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

/**
 * Abstract base whose readExternal casts this to PendingMSNEffectivity, so stream deserialization
 * through it only works on instances of that type.
 */
public abstract class _PendingMSNEffectivity implements MSNEffForm, PendingEff, Externalizable {
	static final long serialVersionUID = 1L;

	
	static final  String RESOURCE = "wt.eff.effResource";

	
	/**
	 * Names the concrete class rather than this base; it labels veto messages, is returned by
	 * toString and getConceptualClassname, and is the key for the introspection lookup.
	 */
	static final  String CLASSNAME = "wt.eff.PendingMSNEffectivity";

	/**
	 * @serial range used by any Pending Effectivity Range.
	 **/
	LeftFilledStringEffRange range;

	public EffRange getRange() {
		return range;
	}

	/**
	 * The cast runs only after rangeValidate passes, so a non-null EffRange of another type throws
	 * ClassCastException and the old range stays in place.
	 */
	public void setRange(EffRange newRange) throws WTPropertyVetoException {
		rangeValidate(newRange);
		this.range = (LeftFilledStringEffRange) newRange;
	}

	/**
	 * Rejects only null; any non-null EffRange passes here, and the type is checked by the cast in
	 * setRange.
	 */
	void rangeValidate(EffRange newRange) throws WTPropertyVetoException {
		if (newRange == null)
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "range") }, new PropertyChangeEvent(this, "range", this.range, newRange));
	}

	ObjectReference effContextReference;

	
	/**
	 * Resolves the stored reference on every call and casts the result to EffContext; returns null
	 * only when no reference is set.
	 */
	public EffContext getEffContext() {
		return  effContextReference != null ? (EffContext)effContextReference.getObject() : null ;
	}

	
	public ObjectReference getEffContextReference() {
		return effContextReference;
	}
	
	/**
	 * Wraps the context in a new ObjectReference; passing null forwards null, which
	 * effContextReferenceValidate vetoes, so the context cannot be cleared through this method.
	 */
	public void setEffContext( EffContext _newContext ) throws WTPropertyVetoException, WTException {
		setEffContextReference(_newContext == null ? null : ObjectReference.newObjectReference( _newContext ));
	}

	
	public void setEffContextReference( ObjectReference _newEffContext ) throws WTPropertyVetoException {
		effContextReferenceValidate( _newEffContext );
		effContextReference = _newEffContext;
	}

	
	/**
	 * First vetoes a null reference or one with no referenced class (message key 22), then vetoes
	 * any referenced class not assignable to EffContext (key 35); a reference to an EffContext
	 * subclass passes both checks.
	 */
	void effContextReferenceValidate( ObjectReference _newEffContext ) throws WTPropertyVetoException {
		if(_newEffContext == null || _newEffContext.getReferencedClass() == null)
			 throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName( CLASSNAME, "effContextReference" )}, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));

		if(_newEffContext != null && _newEffContext.getReferencedClass() != null)  {
			if (!EffContext.class.isAssignableFrom(_newEffContext.getReferencedClass()))
				 throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "35",
						new Object[] { new PropertyDisplayName( CLASSNAME , "effContextReference" ), "ObjectReference" },
						new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
			 }
	}

	/**
	 * Information required by the persistence implementations.
	 */
	PersistInfo thePersistInfo = new PersistInfo();

	
	public PersistInfo getPersistInfo(){
		return  thePersistInfo;
	}

	
	/**
	 * No validation runs, so null is accepted and replaces the PersistInfo created at
	 * construction.
	 */
	public void setPersistInfo ( PersistInfo _newPersistInfo) {
		thePersistInfo = _newPersistInfo;
	}

	/**
	 * Starts false for a new instance and is overwritten by either read path.
	 */
	boolean processed = false;

	
	public boolean isProcessed() {
		return processed;
	}

	
	public void setProcessed(boolean _newProcessed) throws WTPropertyVetoException {
		processedValidate(_newProcessed);
		processed = _newProcessed;
	}

	/**
	 * Accepts either boolean value, so setProcessed never vetoes.
	 */
	void processedValidate(boolean _newProcessed) throws WTPropertyVetoException {
	}

	PropagationOptions propagationOptions;

	public PropagationOptions getPropagationOptions() {
		return propagationOptions;
	}

	/**
	 * Vetoes null through propagationOptionsValidate, so once set the options cannot be cleared by
	 * this setter.
	 */
	public void setPropagationOptions(PropagationOptions _propagationOptions) throws WTPropertyVetoException {
		propagationOptionsValidate(_propagationOptions);
		this.propagationOptions = _propagationOptions;
	}

	void propagationOptionsValidate(PropagationOptions _propagationOptions) throws WTPropertyVetoException {
		if (_propagationOptions == null)
			throw new WTPropertyVetoException("wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName(CLASSNAME, "propagationOptions") }, new PropertyChangeEvent(this, "propagationOptions", propagationOptions, _propagationOptions));
	}

	ObjectReference targetReference;

	
	public EffRecordable getTarget() {
		return  targetReference != null ? (EffRecordable)targetReference.getObject() : null;
	}
	
	public WTReference getTargetReference() {
		return targetReference;
	}

	
	/**
	 * Casts the target to ChangeRecordIfc to build the reference, so an EffRecordable that is not
	 * a ChangeRecordIfc throws ClassCastException; null is forwarded and then vetoed.
	 */
	public void setTarget( EffRecordable _newTarget ) throws WTPropertyVetoException, WTException {
		setTargetReference(_newTarget == null ? null : ObjectReference.newObjectReference( (ChangeRecordIfc) _newTarget ));
	}

	
	/**
	 * Takes any WTReference but stores it cast to ObjectReference after validation, so another
	 * WTReference type that passes validation fails at the cast.
	 */
	public void setTargetReference( WTReference _newTargetReference ) throws WTPropertyVetoException {
		targetReferenceValidate( _newTargetReference );
		targetReference = (ObjectReference)_newTargetReference;
	}

	
	/**
	 * Same two-step rule as the context check: a null reference or null referenced class is vetoed
	 * first, then any class not assignable to EffRecordable.
	 */
	void targetReferenceValidate( WTReference _newTargetReference ) throws WTPropertyVetoException {
		if(_newTargetReference == null || _newTargetReference.getReferencedClass() == null)
			 throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "22", new Object[] { new PropertyDisplayName( CLASSNAME, "targetReference" )}, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));

		if(_newTargetReference != null && _newTargetReference.getReferencedClass() != null)  {
			if (!EffRecordable.class.isAssignableFrom(_newTargetReference.getReferencedClass()))
				 throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "35",
						new Object[] { new PropertyDisplayName( CLASSNAME , "targetReference" ), "ObjectReference" },
						new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
			 }
	}

	EffTypeModifier effTypeModifier;

	
	public EffTypeModifier getEffTypeModifier() {
		return effTypeModifier;
	}

	
	/**
	 * effTypeModifierValidate is empty, so any value, null included, is stored.
	 */
	public void setEffTypeModifier(EffTypeModifier _newEffTypeModifier) throws WTPropertyVetoException {
		effTypeModifierValidate(_newEffTypeModifier);
		effTypeModifier = _newEffTypeModifier;
	}

	void effTypeModifierValidate(EffTypeModifier _newEffTypeModifier) throws WTPropertyVetoException {
	}

	ObjectReference creationReference;

	
	public EffChangeAudit getCreation() {
		return  creationReference != null ? (EffChangeAudit)creationReference.getObject() : null;
	}
	
	public ObjectReference getCreationReference() {
		return creationReference;
	}

	
	/**
	 * Unlike the context and target setters, null is allowed here because
	 * creationReferenceValidate skips its check for null.
	 */
	public void setCreation( EffChangeAudit _newCreation ) throws WTPropertyVetoException, WTException {
		setCreationReference(_newCreation == null ? null : ObjectReference.newObjectReference( _newCreation ));
	}

	
	public void setCreationReference( ObjectReference _newCreationReference ) throws WTPropertyVetoException {
		creationReferenceValidate( _newCreationReference );
		creationReference = _newCreationReference;
	}

	
	/**
	 * Checks the type only when both the reference and its referenced class are non-null; a null
	 * reference, or one with no referenced class, is accepted without a veto.
	 */
	void creationReferenceValidate( ObjectReference _newCreationReference ) throws WTPropertyVetoException {
		if(_newCreationReference != null && _newCreationReference.getReferencedClass() != null)  {
			if (!EffChangeAudit.class.isAssignableFrom(_newCreationReference.getReferencedClass()))
				 throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "35",
						new Object[] { new PropertyDisplayName( CLASSNAME , "creationReference" ), "ObjectReference" },
						new PropertyChangeEvent(this, "creationReference", creationReference, creationReference));
			 }
	}

	ObjectReference deletionReference;

	
	public EffChangeAudit getDeletion() {
		return  deletionReference != null ? (EffChangeAudit)deletionReference.getObject() : null;
	}
	
	public ObjectReference getDeletionReference() {
		return deletionReference;
	}

	
	/**
	 * Null clears the deletion reference, since deletionReferenceValidate accepts null.
	 */
	public void setDeletion( EffChangeAudit _newDeletion ) throws WTPropertyVetoException, WTException {
		setDeletionReference(_newDeletion == null ? null : ObjectReference.newObjectReference( _newDeletion ));
	}

	
	public void setDeletionReference( ObjectReference _newDeletionReference ) throws WTPropertyVetoException {
		deletionReferenceValidate( _newDeletionReference );
		deletionReference = _newDeletionReference;
	}

	
	/**
	 * Same rule as the creation check, applied to the deletion reference and EffChangeAudit.
	 */
	void deletionReferenceValidate( ObjectReference _newDeletionReference ) throws WTPropertyVetoException {
		if(_newDeletionReference != null && _newDeletionReference.getReferencedClass() != null)  {
			if (!EffChangeAudit.class.isAssignableFrom(_newDeletionReference.getReferencedClass()))
				 throw new WTPropertyVetoException( "wt.introspection.introspectionResource", "35",
						new Object[] { new PropertyDisplayName( CLASSNAME , "deletionReference" ), "ObjectReference" },
						new PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference));
			 }
	}

	/**
	 * Information required by the federation implementations.
	 */
	FederatableInfo federatableInfo;

	
	public FederatableInfo getFederatableInfo(){
		return  federatableInfo;
	}

	
	/**
	 * Vetoes null, although the field itself starts null until set or read from a non-PDS stream.
	 */
	public void setFederatableInfo ( FederatableInfo _newFederatableInfo ) throws WTPropertyVetoException {
		federatableInfoValidate(_newFederatableInfo);
		federatableInfo = _newFederatableInfo;
	}

	
	void federatableInfoValidate(FederatableInfo _newFederatableInfo) throws WTPropertyVetoException {
		if ( _newFederatableInfo == null )
			 throw new WTPropertyVetoException( "wt.fc.fcResource", "22", new Object[] { new PropertyDisplayName( CLASSNAME, "federatableInfo" ) }, new PropertyChangeEvent(this, "federatableInfo", federatableInfo, _newFederatableInfo) );
	}

	/**
	 * Administrative lock used by the administrative lock implementations.
	 */
	AdministrativeLock administrativeLock;

	
	public AdministrativeLock getAdministrativeLock(){
		return  administrativeLock;
	}

	
	public void setAdministrativeLock (AdministrativeLock _newAdministrativeLock ) throws WTPropertyVetoException {
		administrativeLockValidate(_newAdministrativeLock);
		administrativeLock = _newAdministrativeLock;
	}

	
	/**
	 * Accepts any lock, null included.
	 */
	void administrativeLockValidate(AdministrativeLock _newAdministrativeLock) throws WTPropertyVetoException {
	}

	
	/**
	 * Returns the same constant name for every instance, whatever its state.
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

	/**
	 * Uses the introspected display name, and on WTIntrospectionException falls back to
	 * WTStringUtilities.tail applied to the class name with '.' as separator.
	 */
	public String getType() {
		String type = null;
		try {
			type = getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			type = WTStringUtilities.tail(getConceptualClassname(), '.');
		}
		return type;
	}

	/**
	 * Delegates to PersistenceHelper, as hashCode does, so the two stay consistent with each
	 * other; changing one without the other would break hashed collections.
	 */
	public  boolean equals(Object _other) {
		return PersistenceHelper.equals(this,_other);
	}

	public  int hashCode() {
		return PersistenceHelper.hashCode(this);
	}

	/**
	 * Written first by writeExternal and compared by readVersion to choose the reader for the
	 * stream.
	 */
	public 
		static final long EXTERNALIZATION_VERSION_UID = -6463296411078513787L;

	
	/**
	 * Field order here is the stream format: lock, creation, deletion, context, modifier as a
	 * string (null stays null), processed, options, range, target, persist info, and
	 * federatableInfo only when the output is not a PDSObjectOutput.
	 */
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeLong( EXTERNALIZATION_VERSION_UID );

		output.writeObject( administrativeLock );
		output.writeObject( creationReference );
		output.writeObject( deletionReference );
		output.writeObject( effContextReference );
		output.writeObject( effTypeModifier == null ? null : effTypeModifier.getStringValue() );
		output.writeBoolean( processed );
		output.writeObject( propagationOptions );
		output.writeObject( range );
		output.writeObject( targetReference );
		output.writeObject( thePersistInfo );
		if( !(output instanceof PDSObjectOutput) )
			output.writeObject( federatableInfo );
	}

	
	/**
	 * Reads the version long first, then hands the rest of the stream to readVersion with isUpdate
	 * and passThru both false.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long version_number = input.readLong();
		readVersion((PendingMSNEffectivity) this, input, version_number, false, false);
	}

	
	/**
	 * Named-column write for the datastore; federatableInfo is not written, and the modifier goes
	 * in as toString() where the stream path uses getStringValue().
	 */
	public void writeExternal(PersistentStoreIfc output) throws SQLException, DatastoreException {
		output.writeObject( "administrativeLock", administrativeLock, AdministrativeLock.class, false );
		output.writeObject( "creationReference", creationReference, ObjectReference.class, true );
		output.writeObject( "deletionReference", deletionReference, ObjectReference.class, true );
		output.writeObject( "effContextReference", effContextReference, ObjectReference.class, true );
		output.setString( "effTypeModifier", effTypeModifier == null ? null : effTypeModifier.toString() );
		output.setBoolean( "processed", processed );
		output.writeObject( "propagationOptions", propagationOptions, PropagationOptions.class, true );
		output.writeObject( "range", range, LeftFilledStringEffRange.class, true );
		output.writeObject( "targetReference", targetReference, ObjectReference.class, true );
		output.writeObject( "thePersistInfo", thePersistInfo, PersistInfo.class, true );
	}

	
	/**
	 * Reads the same named columns that writeExternal(PersistentStoreIfc) writes; a null
	 * effTypeModifier column leaves the current modifier unchanged rather than clearing it.
	 */
	public void readExternal(PersistentRetrieveIfc input) throws SQLException, DatastoreException {
		administrativeLock = (AdministrativeLock)input.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false );
		creationReference = (ObjectReference)input.readObject("creationReference", creationReference, ObjectReference.class, true );
		deletionReference = (ObjectReference)input.readObject("deletionReference", deletionReference, ObjectReference.class, true );
		effContextReference = (ObjectReference)input.readObject("effContextReference", effContextReference, ObjectReference.class, true );
		{
			String the_tmp = input.getString("effTypeModifier");
			if (the_tmp != null) {
				// Tries the constrained enum registered for this class first, and only when that
				// gives null parses the string with EffTypeModifier.toEffTypeModifier.
				effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", the_tmp);
				if(effTypeModifier == null)
					effTypeModifier = EffTypeModifier.toEffTypeModifier( the_tmp );
			}
		}
		processed = input.getBoolean("processed");
		propagationOptions = (PropagationOptions)input.readObject("propagationOptions", propagationOptions, PropagationOptions.class, true );
		range = (LeftFilledStringEffRange)input.readObject("range", range, LeftFilledStringEffRange.class, true );
		targetReference = (ObjectReference)input.readObject("targetReference", targetReference, ObjectReference.class, true );
		thePersistInfo = (PersistInfo)input.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true );
	}

	/**
	 * Reads in exactly the order writeExternal(ObjectOutput) writes; any change to one side must
	 * be made on the other, or each cast meets the wrong object and throws ClassCastException.
	 */
	boolean readVersion_6463296411078513787L(ObjectInput input, long version_number, boolean passThru) throws IOException, ClassNotFoundException {
		Object theObject = null;

		theObject = input.readObject();
		administrativeLock = (AdministrativeLock)theObject;
		theObject = input.readObject();
		creationReference = (ObjectReference)theObject;
		theObject = input.readObject();
		deletionReference = (ObjectReference)theObject;
		theObject = input.readObject();
		effContextReference = (ObjectReference)theObject;
		String the_tmp = null;
		theObject = input.readObject();
		the_tmp = (String)theObject;
		// The modifier arrives as a string; EnumeratedTypeUtil is tried first so that stored enum
		// values resolve.
		try {
			effTypeModifier = (EffTypeModifier)EnumeratedTypeUtil.toEnumeratedType(the_tmp);
		}
		catch(WTInvalidParameterException ip) {
			// Deserializing old sequence for internal enums return the string.
			effTypeModifier = EffTypeModifier.toEffTypeModifier(the_tmp);
		}
		processed = input.readBoolean();
		theObject = input.readObject();
		propagationOptions = (PropagationOptions)theObject;
		theObject = input.readObject();
		range = (LeftFilledStringEffRange)theObject;
		theObject = input.readObject();
		targetReference = (ObjectReference)theObject;
		theObject = input.readObject();
		thePersistInfo = (PersistInfo)theObject;
		// Mirrors the write side: federatableInfo is present only in streams that are not
		// PDSObjectInput, so reading it for PDS input would consume data that was never written.
		if( !(input instanceof PDSObjectInput) ) {
			theObject = input.readObject();
			federatableInfo = (FederatableInfo)theObject;
		}
		// Returns true once every field is read; the version_number and passThru arguments do not
		// change what is read.
		return true;
	}

	/**
	 * A stream carrying EXTERNALIZATION_VERSION_UID goes to the current reader; any other version
	 * goes to readOldVersion, and for PDSObjectInput a rewrite of the stored object is requested
	 * after that call returns.
	 */
	protected boolean readVersion(PendingMSNEffectivity self, ObjectInput input, long version_number, boolean isUpdate, boolean passThru) throws IOException, ClassNotFoundException {
		if( version_number == EXTERNALIZATION_VERSION_UID )
			return readVersion_6463296411078513787L(input, version_number,passThru);
		else {
			boolean result = readOldVersion(input, version_number,  isUpdate, passThru);
			if( input instanceof PDSObjectInput )
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return result;
		}
	}

	/**
	 * Throws InvalidClassException for every version, so a stream carrying version 1 fails with a
	 * message that reports 1 next to the local EXTERNALIZATION_VERSION_UID.
	 */
	boolean readOldVersion(ObjectInput input, long version_number, boolean isUpdate, boolean passThru) throws IOException, ClassNotFoundException {
		throw new InvalidClassException( CLASSNAME , "Local class not compatible: stream classdesc externalizationVersionUID=" + version_number + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

}
