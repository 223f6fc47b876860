/*
 * Models a pending, date-based effectivity record. It holds a date range, a required target
 * reference, optional context, creation and deletion references, propagation options, a type
 * modifier, a processed flag, persistence and federation info, and an administrative lock. Every
 * setter calls a validator before assigning the field. Object-typed getters resolve stored
 * references through getObject on each call. State is saved either as a versioned stream, led by
 * EXTERNALIZATION_VERSION_UID and read back through readVersion, or as named columns through
 * PersistentStoreIfc and PersistentRetrieveIfc.
 */
package wt.eff;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.eff.form.DateEffForm;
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
import wt.ufid.FederatableInfo;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Abstract and declares no constructor, so it gets the implicit public no-argument one that
 * Externalizable needs to create an instance before readExternal fills its fields.
 */
public abstract class _PendingDateEffectivity implements DateEffForm, PendingEff, Externalizable
{
    /**
     * Fixed at 1; the layout check on reading compares EXTERNALIZATION_VERSION_UID, not this
     * value.
     */
    static final long serialVersionUID = 1;
    static final String RESOURCE =  "wt.eff.effResource";
    /**
     * PendingDateEffectivity is referenced without an import, so this is that class's name in this
     * package. It serves as the conceptual class name and as the owner in every veto's
     * PropertyDisplayName.
     */
    static final String CLASSNAME = PendingDateEffectivity.class.getName();

    @Override
    public EffRange getRange(){
	return range;
    }

    @Override
    public void setRange( EffRange range ) throws wt.util.WTPropertyVetoException {
	// Validation runs before the cast, so null is vetoed. A non-null EffRange that is not a
	// DateEffRange passes validation, then fails the cast with ClassCastException, leaving the old
	// range in place.
	rangeValidate(range);
	this.range=(DateEffRange)range;
    }

    DateEffRange range;

    void rangeValidate(EffRange range) throws wt.util.WTPropertyVetoException {
	if (range==null) {
	    // The event carries the current range as the old value and the rejected null as the new
	    // value.
	    throw new WTPropertyVetoException("wt.fc.fcResource",
		fcResource.NULL_VALUE,
		new Object[] {new PropertyDisplayName(CLASSNAME, "range") },
		new PropertyChangeEvent( this, "range",
		    this.range, range ) );
        }
    }

    @Override
    public EffContext getEffContext(){
    // A null reference yields null instead of an exception; otherwise the object is fetched
    // through getObject on every call.
    return ( effContextReference != null ) ? ((EffContext)effContextReference.getObject()) : null;
    }

    @Override
    public ObjectReference getEffContextReference(){
	return effContextReference;
    }

    @Override
    public void setEffContext( EffContext effContext ) throws wt.util.WTPropertyVetoException, wt.util.WTException {
	// Null clears the reference. A non-null context is wrapped in a new ObjectReference and then
	// passes the same validation as setEffContextReference.
	setEffContextReference( ( effContext == null ) ? null : ObjectReference.newObjectReference(effContext) );
    }

    @Override
    public void setEffContextReference( ObjectReference effContextReference ) throws wt.util.WTPropertyVetoException{
	effContextReferenceValidate(effContextReference);
	this.effContextReference=effContextReference;
    }

    ObjectReference effContextReference;

    void effContextReferenceValidate(ObjectReference effContextReference) throws wt.util.WTPropertyVetoException {
	// Null is allowed, as is a reference whose referenced class is unknown; only a known class
	// that is not an EffContext is vetoed with WRONG_TYPE.
	if ( effContextReference != null && effContextReference.getReferencedClass() != null && !EffContext.class.isAssignableFrom(effContextReference.getReferencedClass()) ) {
	    throw new WTPropertyVetoException("wt.introspection.introspectionResource",
		introspectionResource.WRONG_TYPE,
		new Object[] {new PropertyDisplayName(CLASSNAME, "effContextReference"),
		    "ObjectReference"},
		new PropertyChangeEvent(this, "effContextReference",
					this.effContextReference, this.effContextReference));
        }
    }
    /**
     * Starts as a fresh PersistInfo, so getPersistInfo returns non-null until setPersistInfo
     * replaces it. setPersistInfo does no validation and accepts null.
     */
    PersistInfo thePersistInfo = new PersistInfo();
    @Override
    public PersistInfo getPersistInfo()
    {
        return thePersistInfo;
    }
    @Override
    public void setPersistInfo(PersistInfo pi)
    {
        thePersistInfo = pi;
    }

    @Override
    public boolean isProcessed(){
	return processed;
    }

    @Override
    public void setProcessed(boolean processed ) throws WTPropertyVetoException{
	// processedValidate has an empty body, so any boolean is accepted.
	processedValidate(processed);
	this.processed=processed;
    }

    boolean processed;

    void processedValidate(boolean processed ) throws WTPropertyVetoException {
    }

    @Override
    public PropagationOptions getPropagationOptions(){
	return propagationOptions;
    }

    @Override
    public void setPropagationOptions( PropagationOptions propagationOptions ) throws wt.util.WTPropertyVetoException{
	propagationOptionsValidate(propagationOptions);
	this.propagationOptions=propagationOptions;
    }

    PropagationOptions propagationOptions;

    void propagationOptionsValidate(PropagationOptions propagationOptions) throws wt.util.WTPropertyVetoException {
	// Unlike the reference fields, propagation options are mandatory; null is vetoed with
	// NULL_VALUE.
	if (propagationOptions==null) {
	    throw new WTPropertyVetoException("wt.fc.fcResource",
		fcResource.NULL_VALUE,
		new Object[] {new PropertyDisplayName(CLASSNAME, "propagationOptions") },
		new PropertyChangeEvent( this, "propagationOptions",
		    this.propagationOptions, propagationOptions ) );
        }
    }

    @Override
    public EffRecordable getTarget(){
    return ( targetReference != null ) ? ((EffRecordable)targetReference.getObject()) : null;
    }

    @Override
    public wt.fc.WTReference getTargetReference(){
	return targetReference;
    }

    @Override
    public void setTarget( EffRecordable target ) throws wt.util.WTPropertyVetoException, wt.util.WTException {
	// Null goes to setTargetReference, which vetoes it as a required attribute. A non-null target
	// is cast to wt.change2.ChangeRecordIfc before wrapping, so an EffRecordable that does not
	// implement it throws ClassCastException.
	setTargetReference( ( target == null ) ? null : ObjectReference.newObjectReference((wt.change2.ChangeRecordIfc)target) );
    }

    @Override
    public void setTargetReference( WTReference targetReference )throws wt.util.WTPropertyVetoException{
	targetReferenceValidate(targetReference);
	// The cast means a WTReference of another kind passes validation but fails here with
	// ClassCastException.
	this.targetReference=(ObjectReference)targetReference;
    }

    ObjectReference targetReference;

    // The target is mandatory and must refer to an EffRecordable
    void targetReferenceValidate(WTReference targetReference) throws wt.util.WTPropertyVetoException {
	// A reference whose referenced class is unknown is treated the same as a null one and gets
	// REQUIRED_ATTRIBUTE, not WRONG_TYPE.
	if (targetReference==null || targetReference.getReferencedClass()==null ) {
	    throw new WTPropertyVetoException("wt.introspection.introspectionResource",
		introspectionResource.REQUIRED_ATTRIBUTE,
		new Object[] {new PropertyDisplayName(CLASSNAME, "targetReference") },
		new PropertyChangeEvent( this, "targetReference",
		    this.targetReference, this.targetReference ) );
        } else if ( targetReference != null && targetReference.getReferencedClass() != null && !EffRecordable.class.isAssignableFrom(targetReference.getReferencedClass()) ) {
	    throw new WTPropertyVetoException("wt.introspection.introspectionResource",
		introspectionResource.WRONG_TYPE,
		new Object[] {new PropertyDisplayName(CLASSNAME, "targetReference"),
		    "ObjectReference"},
		new PropertyChangeEvent(this, "targetReference",
					this.targetReference, this.targetReference));
        }
    }

    @Override
    public EffTypeModifier getEffTypeModifier(){
	return effTypeModifier;
    }

    @Override
    public void setEffTypeModifier( EffTypeModifier effTypeModifier ) throws wt.util.WTPropertyVetoException{
	effTypeModifierValidate(effTypeModifier);
	this.effTypeModifier=effTypeModifier;
    }

    EffTypeModifier effTypeModifier;

    /**
     * Empty body, so any modifier, including null, is accepted.
     */
    void effTypeModifierValidate(EffTypeModifier effTypeModifier) throws wt.util.WTPropertyVetoException {
    }

    @Override
    public EffChangeAudit getCreation(){
    return ( creationReference != null ) ? ((EffChangeAudit)creationReference.getObject()) : null;
    }

    @Override
    public ObjectReference getCreationReference(){
	return creationReference;
    }

    @Override
    public void setCreation( EffChangeAudit creation ) throws wt.util.WTPropertyVetoException, wt.util.WTException {
	setCreationReference( ( creation == null ) ? null : ObjectReference.newObjectReference(creation) );
    }

    @Override
    public void setCreationReference( ObjectReference creationReference ) throws wt.util.WTPropertyVetoException{
	creationReferenceValidate(creationReference);
	this.creationReference=creationReference;
    }

    ObjectReference creationReference;

    void creationReferenceValidate(ObjectReference creationReference) throws wt.util.WTPropertyVetoException {
	// Same rule as the context reference: null and unknown-class references pass, and a known
	// class that is not an EffChangeAudit is vetoed.
	if ( creationReference != null && creationReference.getReferencedClass() != null && !EffChangeAudit.class.isAssignableFrom(creationReference.getReferencedClass()) ) {
	    throw new WTPropertyVetoException("wt.introspection.introspectionResource",
		introspectionResource.WRONG_TYPE,
		new Object[] {new PropertyDisplayName(CLASSNAME, "creationReference"),
		    "ObjectReference"},
		new PropertyChangeEvent(this, "creationReference",
					this.creationReference, this.creationReference));
        }
    }

    @Override
    public EffChangeAudit getDeletion(){
    return ( deletionReference != null ) ? ((EffChangeAudit)deletionReference.getObject()) : null;
    }

    @Override
    public ObjectReference getDeletionReference(){
	return deletionReference;
    }

    @Override
    public void setDeletion( EffChangeAudit deletion ) throws wt.util.WTPropertyVetoException, wt.util.WTException {
	// Mirrors setCreation: null clears the deletion reference, and anything else is wrapped and
	// type-checked as an EffChangeAudit.
	setDeletionReference( ( deletion == null ) ? null : ObjectReference.newObjectReference(deletion) );
    }

    @Override
    public void setDeletionReference( ObjectReference deletionReference ) throws wt.util.WTPropertyVetoException{
	deletionReferenceValidate(deletionReference);
	this.deletionReference=deletionReference;
    }

    ObjectReference deletionReference;

    void deletionReferenceValidate(ObjectReference deletionReference) throws wt.util.WTPropertyVetoException {
	if ( deletionReference != null && deletionReference.getReferencedClass() != null && !EffChangeAudit.class.isAssignableFrom(deletionReference.getReferencedClass()) ) {
	    throw new WTPropertyVetoException("wt.introspection.introspectionResource",
		introspectionResource.WRONG_TYPE,
		new Object[] {new PropertyDisplayName(CLASSNAME, "deletionReference"),
		    "ObjectReference"},
		new PropertyChangeEvent(this, "deletionReference",
					this.deletionReference, this.deletionReference));
        }
    }

    @Override
    public FederatableInfo getFederatableInfo(){
	return federatableInfo;
    }

    @Override
    public void setFederatableInfo( FederatableInfo federatableInfo ) throws wt.util.WTPropertyVetoException{
	federatableInfoValidate(federatableInfo);
	this.federatableInfo=federatableInfo;
    }

    FederatableInfo federatableInfo;

    void federatableInfoValidate(FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException {
	// Null is vetoed with NULL_VALUE. The store form of writeExternal does not save this field,
	// and the store form of readExternal does not restore it.
	if (federatableInfo==null) {
	    throw new WTPropertyVetoException("wt.fc.fcResource",
		fcResource.NULL_VALUE,
		new Object[] {new PropertyDisplayName(CLASSNAME, "federatableInfo") },
		new PropertyChangeEvent( this, "federatableInfo",
		    this.federatableInfo, federatableInfo ) );
        }
    }


    @Override
    public AdministrativeLock getAdministrativeLock(){
	return administrativeLock;
    }

    @Override
    public void setAdministrativeLock( AdministrativeLock administrativeLock ) throws wt.util.WTPropertyVetoException {
		administrativeLockValidate(administrativeLock);
		this.administrativeLock=administrativeLock;
    }

    AdministrativeLock administrativeLock;

    /**
     * Empty body, so any lock, including null, is accepted.
     */
    void administrativeLockValidate( AdministrativeLock administrativeLock ) throws wt.util.WTPropertyVetoException {
    }


	/**
	 * @see java.lang.Object#toString
	 */
    @Override
	public String toString() {
		// Returns the constant from getConceptualClassname, so a subclass that does not override
		// it prints the PendingDateEffectivity name.
		return getConceptualClassname();
	}

    @Override
	public String getConceptualClassname() {
		return CLASSNAME;
	}

    @Override
	public ClassInfo getClassInfo() throws WTIntrospectionException {
		// The lookup uses the conceptual name rather than getClass(), so subclasses share the
		// PendingDateEffectivity metadata unless they override getConceptualClassname.
		return WTIntrospector.getClassInfo(getConceptualClassname());
	}

    @Override
	public String getType() {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException e) {
			// If introspection fails, this uses WTStringUtilities.tail of the conceptual name with
			// '.' as separator, so getType never throws WTIntrospectionException.
			return WTStringUtilities.tail(getConceptualClassname(), '.');
		}
	}

	/**
	 * @see java.lang.Object#equals
	 */
    @Override
	public boolean equals(Object other) {
		// Both equals and hashCode delegate to PersistenceHelper, keeping the pair consistent;
		// neither compares the fields declared here.
		return PersistenceHelper.equals(this, other);
	}

    @Override
	public int hashCode() {
		return PersistenceHelper.hashCode(this);
	}
	// Externalizable////////////////////////////////////////////////////////
	public static final long EXTERNALIZATION_VERSION_UID = 8473487167657232415L;

    @Override
	public void writeExternal(ObjectOutput output)
		throws IOException {
		// The UID goes first, so readExternal can pick a layout before reading any field. The
		// writes below must stay in the order readVersion8473487167657232415L reads them.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		output.writeObject(administrativeLock);
		output.writeObject(creationReference);
		output.writeObject(deletionReference);
		output.writeObject(effContextReference);
		// The modifier travels as its string value, or null, and is rebuilt from that string on
		// reading.
		output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
		output.writeBoolean(processed);
		output.writeObject(propagationOptions);
		output.writeObject(range);
		output.writeObject(targetReference);
		output.writeObject(thePersistInfo);
		// This field is written only to streams that are not wt.pds.PDSObjectOutput. The reader
		// skips it under the matching PDSObjectInput check, so both sides must agree on the stream
		// kind.
		if (!(output instanceof wt.pds.PDSObjectOutput)) output.writeObject(federatableInfo);
	}

    @Override
	public void readExternal(ObjectInput input)
		throws IOException, ClassNotFoundException {
		// The leading long decides the layout; readVersion compares it with
		// EXTERNALIZATION_VERSION_UID.
		long disk = input.readLong();
		readVersion((PendingDateEffectivity) this, input, disk, false, false);
	}

    @Override
	public void writeExternal( wt.pds.PersistentStoreIfc store)
		throws java.sql.SQLException,
			wt.pom.DatastoreException {
		// The named-column form keeps the stream's field order but does not write federatableInfo.
		// It also stores the modifier through toString rather than getStringValue.
		store.writeObject( "administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false );
		store.writeObject( "creationReference", creationReference, wt.fc.ObjectReference.class, true );
		store.writeObject( "deletionReference", deletionReference, wt.fc.ObjectReference.class, true );
		store.writeObject( "effContextReference", effContextReference, wt.fc.ObjectReference.class, true );
		store.setString( "effTypeModifier", effTypeModifier == null ? null : effTypeModifier.toString() );
		store.setBoolean( "processed", processed );
		store.writeObject( "propagationOptions", propagationOptions, PropagationOptions.class, true );
		store.writeObject( "range", range, DateEffRange.class, true );
		store.writeObject( "targetReference", targetReference, wt.fc.ObjectReference.class, true );
		store.writeObject( "thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true );
	}

    @Override
	public void readExternal( wt.pds.PersistentRetrieveIfc retrieve)
		throws java.sql.SQLException,
			wt.pom.DatastoreException {
		administrativeLock = (AdministrativeLock) retrieve.readObject( "administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
		creationReference = (ObjectReference) retrieve.readObject( "creationReference", creationReference, wt.fc.ObjectReference.class, true);
		deletionReference = (ObjectReference) retrieve.readObject( "deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
		effContextReference = (ObjectReference) retrieve.readObject( "effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
		// A null column leaves the current effTypeModifier untouched. Otherwise the string is
		// first looked up as a constrained enum for this class's effTypeModifier property.
		String effTypeModifier = retrieve.getString( "effTypeModifier" );
		if (effTypeModifier != null) {
			this.effTypeModifier = (EffTypeModifier) wt.introspection.ClassInfo.getConstrainedEnum( getClass(), "effTypeModifier", effTypeModifier );
			if (this.effTypeModifier == null) {
				// Used only when the constrained-enum lookup returns null.
				this.effTypeModifier = EffTypeModifier.toEffTypeModifier( effTypeModifier );
			}
		}
		processed = retrieve.getBoolean( "processed" );
		propagationOptions = (PropagationOptions) retrieve.readObject( "propagationOptions", propagationOptions, PropagationOptions.class, true);
		range = (DateEffRange) retrieve.readObject( "range", range, DateEffRange.class, true);
		targetReference = (ObjectReference) retrieve.readObject( "targetReference", targetReference, wt.fc.ObjectReference.class, true);
		thePersistInfo = (PersistInfo) retrieve.readObject( "thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
	}

	boolean readVersion8473487167657232415L(ObjectInput input, long disk, boolean creating)
		throws IOException, ClassNotFoundException {

		// Fields are read in exactly the order writeExternal(ObjectOutput) writes them; reordering
		// either side shifts every later value onto the wrong field.
		administrativeLock = (wt.fc.adminlock.AdministrativeLock) input.readObject();
		creationReference = (wt.fc.ObjectReference) input.readObject();
		deletionReference = (wt.fc.ObjectReference) input.readObject();
		effContextReference = (wt.fc.ObjectReference) input.readObject();
		String effTypeModifierString = (String) input.readObject();
		try {
			// Tries the generic enumerated-type lookup first; if that throws
			// WTInvalidParameterException, the string is decoded with
			// EffTypeModifier.toEffTypeModifier.
			effTypeModifier = (EffTypeModifier) wt.fc.EnumeratedTypeUtil.toEnumeratedType(effTypeModifierString);
		} catch (WTInvalidParameterException wipe) {
			effTypeModifier = EffTypeModifier.toEffTypeModifier( effTypeModifierString );
		}
		processed = input.readBoolean();
		propagationOptions = (PropagationOptions) input.readObject();
		range = (DateEffRange) input.readObject();
		targetReference = (wt.fc.ObjectReference) input.readObject();
		thePersistInfo = (wt.fc.PersistInfo) input.readObject();
		// Mirrors the write side: PDS input streams carry no federatableInfo, so it is read only
		// from other streams.
		if (!(input instanceof wt.pds.PDSObjectInput)) federatableInfo = (FederatableInfo) input.readObject();

		return true;
	}

	// Reads the current stream layout directly; any other version goes through readOldVersion
	protected boolean readVersion(PendingDateEffectivity self, ObjectInput input, long disk, boolean creating, boolean unevolved)
		throws IOException, ClassNotFoundException {
		// An exact UID match reads the current layout and returns its result directly, with no
		// rewrite requested.
		if (disk == EXTERNALIZATION_VERSION_UID) return readVersion8473487167657232415L(input, disk, unevolved);
		else {
			// Any other UID goes to readOldVersion. As written here that method throws
			// InvalidClassException, so the rewrite request for PDS input is reached only when
			// readOldVersion returns normally.
			boolean retVal = readOldVersion(input, disk, creating, unevolved);
			if (input instanceof wt.pds.PDSObjectInput) wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			return retVal;
		}
	}

	boolean readOldVersion( ObjectInput input, long disk, boolean creating, boolean unevolved )
		throws IOException, ClassNotFoundException {
			// The message puts the stream's UID next to EXTERNALIZATION_VERSION_UID; no field of
			// the object has been read yet at this point.
			throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + disk + " local class externalizationVersionUID="+ EXTERNALIZATION_VERSION_UID);
	}
}
