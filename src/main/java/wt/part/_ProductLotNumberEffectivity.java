/*
 * Abstract base for an effectivity record that ties a lot-number range to a target version, under
 * a part-master context, with creation and deletion audit links. Each property has a getter and a
 * setter; the setter runs a matching validate method first, which may veto with
 * WTPropertyVetoException before the field changes. Object setters wrap their argument in a
 * reference and pass it to the reference setter, so both paths share one check. Two serialization
 * paths mirror each other field by field: a versioned stream format guarded by
 * EXTERNALIZATION_VERSION_UID, and a named-column form for the persistent store.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import wt.eff.Eff;
import wt.eff.EffTypeModifier;
import wt.eff.form.LotEffForm;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.ufid.FederatableInfo;
import wt.util.WTStringUtilities;
import wt.vc.VersionReference;

public abstract class _ProductLotNumberEffectivity implements LotEffForm, Eff, Externalizable {
    static final long serialVersionUID = 1;
    final static String RESOURCE = "wt.part.partResource";
    /**
     * Holds the concrete ProductLotNumberEffectivity name, not this abstract class's name; it
     * feeds introspection lookups, veto messages and toString.
     */
    final static  String CLASSNAME = ProductLotNumberEffectivity.class.getName();

    wt.fc.ObjectReference effContextReference;

    @Override
    public wt.eff.EffContext getEffContext() {
	// Resolves the referenced object on each call, and returns null when no reference is set.
	return effContextReference != null ? (wt.eff.EffContext) effContextReference.getObject() : null;
    }

    @Override
    public wt.fc.ObjectReference getEffContextReference() {
	return effContextReference;
    }

    @Override
    public void setEffContext(wt.eff.EffContext effContext)
	throws wt.util.WTPropertyVetoException,wt.util.WTException {
	// The context must be a WTPartMaster, or the cast fails with ClassCastException; null clears
	// through the same validated setter, which then vetoes it.
	setEffContextReference(effContext == null ? null : wt.fc.ObjectReference.newObjectReference((WTPartMaster) effContext));
    }

    @Override
    public void setEffContextReference(wt.fc.ObjectReference _reference)
	throws wt.util.WTPropertyVetoException {
	    // Validation runs before assignment, so a vetoed reference leaves the previous value in
	    // place.
	    effContextReferenceValidate(_reference);
	    effContextReference=_reference;
    }
    // The reference is required and must point to an EffContext
    void effContextReferenceValidate ( wt.fc.ObjectReference value )
	throws wt.util.WTPropertyVetoException {
	    // Only a non-null reference whose referenced class is known passes this gate; null, or a
	    // reference with no class, falls through to the REQUIRED_ATTRIBUTE veto below.
	    if (value!=null && value.getReferencedClass()!=null){
		if (value!=null && value.getReferencedClass()!=null && (!wt.eff.EffContext.class.isAssignableFrom(value.getReferencedClass()))) {
		    throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.WRONG_TYPE,
			new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"effContextReference"),"ObjectReference"},
			new java.beans.PropertyChangeEvent(this,"effContextReference",effContextReference,effContextReference));
		}
		// Type check passed, so the reference is accepted.
		return;
	    }
	    throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.REQUIRED_ATTRIBUTE,
		new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"effContextReference")},
		new java.beans.PropertyChangeEvent(this,"effContextReference",effContextReference,effContextReference));
    }

    wt.eff.LeftFilledStringEffRange range;

    @Override
    public wt.eff.EffRange getRange() {
	return range;
    }

    @Override
    public void setRange(wt.eff.EffRange range)
	throws wt.util.WTPropertyVetoException {
	    rangeValidate(range);
	    // The cast requires a LeftFilledStringEffRange; any other EffRange passes validation but
	    // then fails here with ClassCastException.
	    this.range=(wt.eff.LeftFilledStringEffRange)range;
    }
    void rangeValidate ( wt.eff.EffRange value )
	throws wt.util.WTPropertyVetoException {
	    if (value==null) {
		// A null range is vetoed with NULL_VALUE, so the range can be replaced but never cleared.
		throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",fcResource.NULL_VALUE,
		    new java.lang.Object[] {new wt.introspection.PropertyDisplayName(CLASSNAME,"range")},
		    new java.beans.PropertyChangeEvent(this,"range",range,value));
	    }
    }


    /**
     * Starts with a fresh PersistInfo, so getPersistInfo never returns null on a new object unless
     * setPersistInfo(null) is called.
     */
    wt.fc.PersistInfo thePersistInfo = new wt.fc.PersistInfo();

    /**
     * Kept as a VersionReference so the target names one version, not just a master.
     */
    VersionReference targetReference;
    wt.eff.EffTypeModifier effTypeModifier;
    wt.fc.ObjectReference creationReference;
    wt.fc.ObjectReference deletionReference;

    @Override
    public wt.fc.PersistInfo getPersistInfo () {
	return thePersistInfo; 
    }


    @Override
    public void setPersistInfo (wt.fc.PersistInfo persistInfo) {
	thePersistInfo=persistInfo;
    }


    @Override
    public wt.eff.EffRecordable getTarget () {
	return targetReference != null ? (wt.eff.EffRecordable) targetReference.getObject() : null; 
    }

    @Override
    public wt.fc.WTReference getTargetReference() {
	return targetReference;
    }


    @Override
    public void setTarget (wt.eff.EffRecordable target) throws wt.util.WTPropertyVetoException,wt.util.WTException {
	// Non-null targets must be EffManagedVersion to build the version reference; null is then
	// vetoed as a required attribute.
	setTargetReference(target == null ? null : VersionReference.newVersionReference((wt.eff.EffManagedVersion) target));
    }

    @Override
    public void setTargetReference (wt.fc.WTReference _reference) throws wt.util.WTPropertyVetoException {
	targetReferenceValidate(_reference);
	// The cast needs a VersionReference; a plain WTReference of a valid class passes validation
	// but fails the cast.
	targetReference = (VersionReference) _reference;
    }


    // The reference is required and must point to an EffRecordable
    void targetReferenceValidate ( wt.fc.WTReference value ) throws wt.util.WTPropertyVetoException {
	// Same rule as the context check: a known referenced class is required, and it must implement
	// EffRecordable.
	if (value!=null && value.getReferencedClass()!=null){
	    if (value!=null && value.getReferencedClass()!=null && (!wt.eff.EffRecordable.class.isAssignableFrom(value.getReferencedClass()))) {
		throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.WRONG_TYPE,
			new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"targetReference"), "VersionReference"},
			new java.beans.PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
	    }
	    return;
	}
	throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.REQUIRED_ATTRIBUTE,
		new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"targetReference")},
		new java.beans.PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
    }


    @Override
    public wt.eff.EffTypeModifier getEffTypeModifier () {
	return effTypeModifier; 
    }


    @Override
    public void setEffTypeModifier (wt.eff.EffTypeModifier effTypeModifier) throws wt.util.WTPropertyVetoException {
	// The validator body is empty, so any modifier, null included, is accepted.
	effTypeModifierValidate(effTypeModifier);
	this.effTypeModifier=effTypeModifier;
    }


    void effTypeModifierValidate ( wt.eff.EffTypeModifier value ) throws wt.util.WTPropertyVetoException {
    }


    @Override
    public wt.eff.EffChangeAudit getCreation () {
	return creationReference != null ? (wt.eff.EffChangeAudit) creationReference.getObject() : null; 
    }

    @Override
    public wt.fc.ObjectReference getCreationReference() {
	return creationReference;
    }


    @Override
    public void setCreation (wt.eff.EffChangeAudit creation) throws wt.util.WTPropertyVetoException,wt.util.WTException {
	setCreationReference(creation == null ? null : wt.fc.ObjectReference.newObjectReference(creation));
    }

    @Override
    public void setCreationReference (wt.fc.ObjectReference _reference) throws wt.util.WTPropertyVetoException {
	creationReferenceValidate(_reference);
	creationReference = _reference;
    }


    void creationReferenceValidate ( wt.fc.ObjectReference value ) throws wt.util.WTPropertyVetoException {
	// Unlike the context and target checks, null is allowed here, so the creation audit is
	// optional; only a wrongly typed reference is vetoed.
	if (value!=null && value.getReferencedClass()!=null && (!wt.eff.EffChangeAudit.class.isAssignableFrom(value.getReferencedClass()))) {
	    throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.WRONG_TYPE,
		    new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"creationReference"), "ObjectReference"},
		    new java.beans.PropertyChangeEvent(this, "creationReference", creationReference, creationReference));
	}
    }


    @Override
    public wt.eff.EffChangeAudit getDeletion () {
	return deletionReference != null ? (wt.eff.EffChangeAudit) deletionReference.getObject() : null; 
    }

    @Override
    public wt.fc.ObjectReference getDeletionReference() {
	return deletionReference;
    }


    @Override
    public void setDeletion (wt.eff.EffChangeAudit deletion) throws wt.util.WTPropertyVetoException,wt.util.WTException {
	setDeletionReference(deletion == null ? null : wt.fc.ObjectReference.newObjectReference(deletion));
    }

    @Override
    public void setDeletionReference (wt.fc.ObjectReference _reference) throws wt.util.WTPropertyVetoException {
	deletionReferenceValidate(_reference);
	deletionReference = _reference;
    }


    void deletionReferenceValidate ( wt.fc.ObjectReference value ) throws wt.util.WTPropertyVetoException {
	// Same optional rule as creation: null or an unknown class passes, and only a
	// non-EffChangeAudit class is vetoed.
	if (value!=null && value.getReferencedClass()!=null && (!wt.eff.EffChangeAudit.class.isAssignableFrom(value.getReferencedClass()))) {
	    throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",introspectionResource.WRONG_TYPE,
		    new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"deletionReference"), "ObjectReference"},
		    new java.beans.PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference));
	}
    }


   wt.ufid.FederatableInfo federatableInfo;


    @Override
    public wt.ufid.FederatableInfo getFederatableInfo () {
	return federatableInfo; 
    }


    @Override
    public void setFederatableInfo (wt.ufid.FederatableInfo federatableInfo) throws wt.util.WTPropertyVetoException {
	federatableInfoValidate(federatableInfo);
	this.federatableInfo=federatableInfo;
    }


    void federatableInfoValidate ( wt.ufid.FederatableInfo value ) throws wt.util.WTPropertyVetoException {
	// Federation info may be replaced but never set to null.
	if (value==null) {
	    throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",fcResource.NULL_VALUE,
		    new java.lang.Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"federatableInfo")},
		    new java.beans.PropertyChangeEvent(this, "federatableInfo", federatableInfo, value));
	}
    }


   AdministrativeLock administrativeLock;


    @Override
    public AdministrativeLock getAdministrativeLock () {
	return administrativeLock; 
    }


    @Override
    public void setAdministrativeLock (AdministrativeLock administrativeLock) throws wt.util.WTPropertyVetoException {
	administrativeLockValidate(administrativeLock);
	// The validator is empty, so any lock value, null included, is stored.
	this.administrativeLock=administrativeLock;
    }


    void administrativeLockValidate ( AdministrativeLock value ) throws wt.util.WTPropertyVetoException {
    }


    @Override
    public String getConceptualClassname () {
	return CLASSNAME;
    }


    @Override
    public ClassInfo getClassInfo()
	throws WTIntrospectionException {

	    // Looks up metadata by the concrete conceptual name, so display names and constrained
	    // enums come from ProductLotNumberEffectivity.
	    return WTIntrospector.getClassInfo( getConceptualClassname() );
    }


    @Override
    public String getType() {
	try {
	    // Prefers the localized display name from introspection metadata.
	    return getClassInfo().getDisplayName();

	} 
	catch ( WTIntrospectionException wtie ) {
	    // When the metadata lookup fails, falls back to the tail of the conceptual class name
	    // taken at the '.' separator.
	    return WTStringUtilities.tail(getConceptualClassname(),'.');
	}
    }


    @Override
    public String toString () {
	return getConceptualClassname();
    }


    @Override
    public boolean equals (Object that) {
	// Equality and hashing both go to PersistenceHelper, which keeps the two consistent with each
	// other.
	return PersistenceHelper.equals(this, that);
    }


    @Override
    public int hashCode () {
	return PersistenceHelper.hashCode(this);
    }


// -----------------------------------------------------------------------------
    // java.io.Externalizable 实现
    // -----------------------------------------------------------------------------
    public static final long EXTERNALIZATION_VERSION_UID = 1609080847215461971L;

    /**
     * 将此对象写入外部流的实现。
     **/
    @Override
    public void writeExternal ( ObjectOutput output ) throws IOException {
	// The version id goes first; readExternal reads it first and picks the matching read layout.
	output.writeLong(EXTERNALIZATION_VERSION_UID);

	// Write order here must match the read order in readVersion1609080847215461971L exactly, since
	// the stream carries no field names.
	output.writeObject(administrativeLock);
	output.writeObject(creationReference);
	output.writeObject(deletionReference);
	output.writeObject(effContextReference);
	// The modifier goes out as its string value, or null, and the reader converts it back to the
	// enumerated type.
	output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
	output.writeObject(range);
	output.writeObject(targetReference);
	output.writeObject(thePersistInfo);

	// Federation info is written only on non-PDS streams; the reader applies the same instanceof
	// test, so both sides stay aligned.
	if (!(output instanceof PDSObjectOutput)) {
	    output.writeObject(federatableInfo);
	}
    }

    /**
     * Read this object back in from the specified external stream.
     **/
    @Override
    public void readExternal ( ObjectInput input ) throws IOException,ClassNotFoundException {
	long version = input.readLong();

	// Hands off with doResolve and oldVersionRead both false; readVersion chooses the layout from
	// the version just read.
	readVersion((ProductLotNumberEffectivity) this, input, version, false, false);
    }

    @Override
    public void writeExternal ( wt.pds.PersistentStoreIfc store ) throws java.sql.SQLException,wt.pom.DatastoreException {

	// Each field is stored under its own column name, and readExternal(PersistentRetrieveIfc) must
	// use the same names; federatableInfo is not part of this form.
	store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
	store.writeObject("creationReference", creationReference, wt.fc.ObjectReference.class, true);
	store.writeObject("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
	store.writeObject("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
	// The store form keeps toString() of the modifier, while the stream form uses
	// getStringValue().
	store.setString("effTypeModifier", effTypeModifier==null?null:effTypeModifier.toString());
	store.writeObject("range", range, wt.eff.LeftFilledStringEffRange.class, true);
	store.writeObject("targetReference", targetReference, wt.vc.VersionReference.class, true);
	store.writeObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
    }

    @Override
    public void readExternal ( wt.pds.PersistentRetrieveIfc store ) throws java.sql.SQLException,wt.pom.DatastoreException {
	// local variable declarations
	String string;

	administrativeLock = (AdministrativeLock) store.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
	creationReference = (wt.fc.ObjectReference) store.readObject("creationReference", creationReference, wt.fc.ObjectReference.class, true);
	deletionReference = (wt.fc.ObjectReference) store.readObject("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
	effContextReference = (wt.fc.ObjectReference) store.readObject("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
	// A null column leaves effTypeModifier at its current value rather than clearing it.
	if (null != (string = store.getString("effTypeModifier"))) {
	    // First tries the constrained-enum lookup registered for this class's effTypeModifier
	    // attribute.
	    effTypeModifier = (wt.eff.EffTypeModifier)
		ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", string);
	    // Fall back to the plain lookup when the constrained enum yields nothing
	    if (effTypeModifier == null) {
		// Falls back to the plain enum conversion when the constrained lookup returns null.
		effTypeModifier = EffTypeModifier.toEffTypeModifier(string); 
	    }
	}
	range = (wt.eff.LeftFilledStringEffRange) store.readObject("range", range, wt.eff.LeftFilledStringEffRange.class, true);
	targetReference = (wt.vc.VersionReference) store.readObject("targetReference", targetReference, wt.vc.VersionReference.class, true);
	thePersistInfo = (wt.fc.PersistInfo) store.readObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
    }

    /**
     * Reads the current stream layout in the same order writeExternal wrote it and reports true.
     */
    boolean readVersion1609080847215461971L ( ObjectInput input, long version, boolean oldVersionRead ) throws IOException,ClassNotFoundException {
	// local variable declarations
	String string;

	administrativeLock = (AdministrativeLock) input.readObject();
	creationReference = (wt.fc.ObjectReference) input.readObject();
	deletionReference = (wt.fc.ObjectReference) input.readObject();
	effContextReference = (wt.fc.ObjectReference) input.readObject();
	string = (String) input.readObject();
	try {
	    // Tries the generic enumerated-type decoding first; if that rejects the string with
	    // WTInvalidParameterException, the modifier-specific conversion is used.
	    effTypeModifier = (wt.eff.EffTypeModifier) EnumeratedTypeUtil.toEnumeratedType(string);
	} 
	catch (wt.util.WTInvalidParameterException wtpe) {
	    effTypeModifier = EffTypeModifier.toEffTypeModifier(string);
	}
	range = (wt.eff.LeftFilledStringEffRange) input.readObject();
	targetReference = (wt.vc.VersionReference) input.readObject();
	thePersistInfo = (wt.fc.PersistInfo) input.readObject();


	// Mirrors the writer: federation info is present only on non-PDS streams, and reading it on a
	// PDS stream would consume the wrong data.
	if (!(input instanceof PDSObjectInput)) {
	    federatableInfo = (FederatableInfo) input.readObject();
	}
	
	return true;
    }

    /**
    * 将先前序列化的 Externalizable 对象读取回此对象的“此”版本中。
    * 可以重写此读取方法以从 Externalizable 对象的任何兼容版本读取。
     **/
    protected boolean readVersion ( ProductLotNumberEffectivity nObj, ObjectInput input, long version, boolean doResolve, boolean oldVersionRead ) throws IOException,ClassNotFoundException {
	boolean doWrite = false;

	// An exact match, for example 1609080847215461971L, reads the current layout directly and
	// skips the rewrite request.
	if (version == EXTERNALIZATION_VERSION_UID) {
	    return readVersion1609080847215461971L(input, version, oldVersionRead);
	}

	// Any other version goes to readOldVersion; as written it always throws, so the lines after it
	// run only when an override returns normally.
	doWrite = readOldVersion(input, version, doResolve, oldVersionRead);

	if (input instanceof PDSObjectInput) {
	    // For a PDS stream, an old-layout read asks for the stored blob to be rewritten in the
	    // current layout.
	    EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	}

	return doWrite;
    }

    boolean readOldVersion ( ObjectInput input, long version, boolean doResolve, boolean oldVersionRead ) throws IOException,ClassNotFoundException {
	// The message carries both ids; a stream with version 5, for example, reports "stream
	// classdesc externalizationVersionUID=5" beside the local 1609080847215461971.
	throw new java.io.InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + version + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }
}
