/*
 * Holds the attributes of a lot-number effectivity for a variance: a string range, required
 * context and target references, optional creation and deletion audit references, a type modifier,
 * federation info, an administrative lock and persistence info. Each setter runs a matching
 * validate method first and assigns only if no WTPropertyVetoException is thrown. State moves
 * through two formats: an Externalizable stream that begins with EXTERNALIZATION_VERSION_UID and
 * is read back through readVersion, and a sparse column store keyed by attribute name. The two
 * writeExternal methods and their readers must list fields in matching order and with matching
 * names.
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
import wt.eff.form.LotEffForm;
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

/** A class providing the ability to get values for the attributes of
 * VarianceLotNumberEffectivity.
**/

public abstract class _VarianceLotNumberEffectivity implements LotEffForm, VarianceEff,  Externalizable {

	/**
	 * Sits beside EXTERNALIZATION_VERSION_UID; the version compared on read is that one, which
	 * writeExternal writes before any field.
	 */
	static final long serialVersionUID =1;
	static final String RESOURCE = "wt.change2.change2Resource";
	/**
	 * Names the concrete VarianceLotNumberEffectivity, not this abstract class, so veto messages,
	 * toString, getType and the introspection lookup all use the concrete class name.
	 */
	static final String CLASSNAME = VarianceLotNumberEffectivity.class.getName();

	/**
	 * Held as LeftFilledStringEffRange. setRange accepts any non-null EffRange, but the cast after
	 * validation means any other EffRange subtype fails with ClassCastException.
	 */
	LeftFilledStringEffRange range;

	public EffRange getRange () {
		return range;
	}
 
	public void setRange (EffRange range)
			throws WTPropertyVetoException
	{
		// Validation comes before the assignment, so a rejected value leaves the previous range in
		// place.
		rangeValidate(range);
		this.range = (LeftFilledStringEffRange)range;
	}

	void rangeValidate (EffRange range)
			throws WTPropertyVetoException
	{
		// A null range is vetoed with NULL_VALUE; the event carries the current range as old value
		// and the rejected null as new value.
		if (range==null){
			throw new WTPropertyVetoException("wt.fc.fcResource",
				fcResource.NULL_VALUE,
				new Object[] { new
				PropertyDisplayName(CLASSNAME,"range") },
				new PropertyChangeEvent(this,"range",this.range,range));
		}
	}


	/**
	 * Required once set: the validator rejects a null reference and one with no referenced class.
	 */
	ObjectReference effContextReference;

	/**
	 * Gets the value of the EffContext object associated with this
	 * VarianceLotNumberEffectivity object.
	 * @return The EffContext object associated with this
	 * VarianceLotNumberEffectivity object.
	**/
	 
	public EffContext getEffContext () {
		// Resolves the referenced object on each call and returns null only while no reference has
		// been set.
		return effContextReference != null ? (EffContext)effContextReference.getObject() : null;
	}

	public ObjectReference getEffContextReference () {
		return effContextReference;
	}

	public void setEffContext (EffContext effContext) throws WTPropertyVetoException, WTException {
		// A null context becomes a null reference, which effContextReferenceValidate rejects, so
		// setEffContext(null) throws rather than clearing the field.
		setEffContextReference (effContext == null ? null :
			ObjectReference.newObjectReference(effContext));
	}

	public void setEffContextReference (ObjectReference effContextReference)
			throws WTPropertyVetoException {
		effContextReferenceValidate(effContextReference);
		this.effContextReference = effContextReference;
	}

	void effContextReferenceValidate (ObjectReference effContextReference) throws WTPropertyVetoException {
		// the reference is required and must name its class
		if ((effContextReference==null) || (effContextReference.getReferencedClass()==null)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
				introspectionResource.REQUIRED_ATTRIBUTE,
				new Object[] { new
				PropertyDisplayName(CLASSNAME,"effContextReference") },
				new PropertyChangeEvent(this,"effContextReference",this.effContextReference,this.effContextReference));
		}
		// The referenced class may be EffContext or any subtype of it; any other class is vetoed
		// with WRONG_TYPE.
		if (EffContext.class.isAssignableFrom(effContextReference.getReferencedClass())==false){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
				introspectionResource.WRONG_TYPE,
				new Object[] { new
				PropertyDisplayName(CLASSNAME,"effContextReference"),"ObjectReference" },
				new PropertyChangeEvent(this,"effContextReference",this.effContextReference,this.effContextReference));
		}
	}

	

	/**
	 * Created when the object is built, so getPersistInfo returns non-null unless setPersistInfo
	 * is given null, which that setter does not check.
	 */
	PersistInfo thePersistInfo = new PersistInfo();

	public PersistInfo getPersistInfo () {
		return thePersistInfo;
	}

	public void setPersistInfo (PersistInfo persistInfo) {
		thePersistInfo = persistInfo;
	}

	/**
	 * Stored as ObjectReference even though the accessors use WTReference. setTargetReference
	 * casts, so a WTReference of another kind passes validation but fails the cast.
	 */
	ObjectReference targetReference;

	/**
	 * Gets the value of the EffRecordable object associated with this
	 * VarianceLotNumberEffectivity object.
	 * @return The EffRecordable object associated with this
	 * VarianceLotNumberEffectivity object.
	**/
	 
	public EffRecordable getTarget () {
		return targetReference != null ? (EffRecordable)targetReference.getObject() : null;
	}

	public WTReference getTargetReference () {
		return targetReference;
	}

	public void setTarget (EffRecordable target) throws WTPropertyVetoException, WTException {
		// The target is cast to ReportedAgainstIfc before wrapping, so it must implement that
		// interface as well as EffRecordable. A null target yields a null reference, which
		// validation rejects.
		setTargetReference (target == null ? null :
			ObjectReference.newObjectReference((ReportedAgainstIfc)target));
	}

	public void setTargetReference (WTReference targetReference)
			throws WTPropertyVetoException {
		targetReferenceValidate(targetReference);
		this.targetReference = (ObjectReference)targetReference;
	}

	void targetReferenceValidate (WTReference targetReference) throws WTPropertyVetoException {
		// the reference is required and must name its class
		if ((targetReference==null) || (targetReference.getReferencedClass()==null)) {
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
				introspectionResource.REQUIRED_ATTRIBUTE,
				new Object[] { new
				PropertyDisplayName(CLASSNAME,"targetReference") },
				new PropertyChangeEvent(this,"targetReference",this.targetReference,this.targetReference));
		}
		// Same rule as the context reference: the referenced class must be EffRecordable or a
		// subtype.
		if (EffRecordable.class.isAssignableFrom(targetReference.getReferencedClass())==false){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
				introspectionResource.WRONG_TYPE,
				new Object[] { new
				PropertyDisplayName(CLASSNAME,"targetReference"),"ObjectReference" },
				new PropertyChangeEvent(this,"targetReference",this.targetReference,this.targetReference));
		}
	}

	

	/**
	 * Optional: the validator below has no checks, so null and every enum value are accepted.
	 */
	EffTypeModifier effTypeModifier;

	public EffTypeModifier getEffTypeModifier ()  {
		return effTypeModifier;
	}
 
	public void setEffTypeModifier (EffTypeModifier effTypeModifier)
			throws WTPropertyVetoException {
		effTypeModifierValidate(effTypeModifier);
		this.effTypeModifier = effTypeModifier;
	}

	void effTypeModifierValidate (EffTypeModifier effTypeModifier)
			throws WTPropertyVetoException
	{
	}


	/**
	 * Optional audit link: null is allowed, and a reference whose referenced class is unknown is
	 * also allowed.
	 */
	ObjectReference creationReference;

	/**
	 * Gets the value of the EffChangeAudit object associated with this
	 * VarianceLotNumberEffectivity object.
	 * @return The EffChangeAudit object associated with this
	 * VarianceLotNumberEffectivity object.
	**/
	 
	public EffChangeAudit getCreation () {
		return creationReference != null ? (EffChangeAudit)creationReference.getObject() : null;
	}

	public ObjectReference getCreationReference () {
		return creationReference;
	}

	public void setCreation (EffChangeAudit creation) throws WTPropertyVetoException, WTException {
		setCreationReference (creation == null ? null :
			ObjectReference.newObjectReference(creation));
	}

	public void setCreationReference (ObjectReference creationReference)
			throws WTPropertyVetoException {
		creationReferenceValidate(creationReference);
		this.creationReference = creationReference;
	}

	void creationReferenceValidate (ObjectReference creationReference) throws WTPropertyVetoException {
		// Only a reference that names a class, where that class is not an EffChangeAudit, is
		// vetoed.
		if ((creationReference!=null)
			&&(creationReference.getReferencedClass()!=null)
			&&(EffChangeAudit.class.isAssignableFrom(creationReference.getReferencedClass())==false)){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
				introspectionResource.WRONG_TYPE,
				new Object[] { new
				PropertyDisplayName(CLASSNAME,"creationReference"),"ObjectReference" },
				new PropertyChangeEvent(this,"creationReference",this.creationReference,this.creationReference));
		}
	}

	

	/**
	 * Same rules as creationReference: null and class-less references pass, and only a named
	 * non-EffChangeAudit class is vetoed.
	 */
	ObjectReference deletionReference;

	/**
	 * Gets the value of the EffChangeAudit object associated with this
	 * VarianceLotNumberEffectivity object.
	 * @return The EffChangeAudit object associated with this
	 * VarianceLotNumberEffectivity object.
	**/
	 
	public EffChangeAudit getDeletion () {
		return deletionReference != null ? (EffChangeAudit)deletionReference.getObject() : null;
	}

	public ObjectReference getDeletionReference () {
		return deletionReference;
	}

	public void setDeletion (EffChangeAudit deletion) throws WTPropertyVetoException, WTException {
		setDeletionReference (deletion == null ? null :
			ObjectReference.newObjectReference(deletion));
	}

	public void setDeletionReference (ObjectReference deletionReference)
			throws WTPropertyVetoException {
		deletionReferenceValidate(deletionReference);
		this.deletionReference = deletionReference;
	}

	void deletionReferenceValidate (ObjectReference deletionReference) throws WTPropertyVetoException {
		if ((deletionReference!=null)
			&&(deletionReference.getReferencedClass()!=null)
			&&(EffChangeAudit.class.isAssignableFrom(deletionReference.getReferencedClass())==false)){
			throw new WTPropertyVetoException("wt.introspection.introspectionResource",
				introspectionResource.WRONG_TYPE,
				new Object[] { new
				PropertyDisplayName(CLASSNAME,"deletionReference"),"ObjectReference" },
				new PropertyChangeEvent(this,"deletionReference",this.deletionReference,this.deletionReference));
		}
	}

	

	/**
	 * The setter refuses null, but the field starts null and is not part of the sparse column
	 * store, so it may still be null after a column-store read.
	 */
	FederatableInfo federatableInfo;

	public FederatableInfo getFederatableInfo () {
		return federatableInfo;
	}

	public void setFederatableInfo (FederatableInfo federatableInfo)
			throws WTPropertyVetoException {
		federatableInfoValidate(federatableInfo);
		this.federatableInfo = federatableInfo;
	}

	void federatableInfoValidate (FederatableInfo federatableInfo)
			throws WTPropertyVetoException
	{
		if (federatableInfo==null){
			throw new WTPropertyVetoException("wt.fc.fcResource",
				fcResource.NULL_VALUE,
				new Object[] { new
				PropertyDisplayName(CLASSNAME,"federatableInfo") },
				new PropertyChangeEvent(this,"federatableInfo",this.federatableInfo,federatableInfo));
		}
	}


	
	/**
	 * No validation: any lock, including null, is accepted.
	 */
	AdministrativeLock administrativeLock;

	public AdministrativeLock getAdministrativeLock () {
		return administrativeLock;
	}
 
	public void setAdministrativeLock (AdministrativeLock administrativeLock)
			throws WTPropertyVetoException {
		administrativeLockValidate(administrativeLock);
		this.administrativeLock = administrativeLock;
	}

	void administrativeLockValidate (AdministrativeLock administrativeLock)
			throws WTPropertyVetoException
	{
	}


	public String toString () {
		// Returns the class name only, so two instances print the same whatever their state.
		return getConceptualClassname();
	}

	public String getConceptualClassname () {
		return CLASSNAME;
	}

	public ClassInfo getClassInfo () throws WTIntrospectionException {
		// The lookup uses the concrete class name from CLASSNAME, not this abstract class.
		return (ClassInfo)WTIntrospector.getClassInfo(getConceptualClassname());
	}

 	public String getType () {
		try {
			return getClassInfo().getDisplayName();
		} catch (WTIntrospectionException wte) {
			// If introspection fails, a short form of the class name split at '.' is returned, so
			// getType does not throw.
			return WTStringUtilities.tail(getConceptualClassname(),'.');
		}
	}

	/**
	 * Equality is delegated to PersistenceHelper, not to the fields declared here; hashCode uses
	 * the same helper so the two stay consistent.
	 */
	public boolean equals(Object obj) {return PersistenceHelper.equals(this, obj);}

	public int hashCode() {return PersistenceHelper.hashCode(this);}

	public void writeExternal( ObjectOutput output) throws IOException
	{
		// The version goes first; readExternal reads this long before any field and readVersion
		// uses it to pick a reader.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		// Fields are written in name order, and readVersion2206392358652504110L reads them back in
		// exactly this order; reordering either side shifts every following cast.
		output.writeObject(administrativeLock);
		output.writeObject(creationReference);
		output.writeObject(deletionReference);
		output.writeObject(effContextReference);
		 // The modifier is written as its string value, or null, and is turned back into an enum
		 // on read.
		 output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue()); 
		output.writeObject(range);
		output.writeObject(targetReference);
		// The persist info is the last field common to both stream kinds; federatableInfo follows
		// only for non-PDS streams.
		output.writeObject(thePersistInfo);
		// federatableInfo is not written to PDS streams
		if ((output instanceof PDSObjectOutput) ) {

	} else

		output.writeObject(federatableInfo);
	}

	/**
	 * A stream with any other value goes to readOldVersion, which throws InvalidClassException.
	 */
	public static final long  EXTERNALIZATION_VERSION_UID =2206392358652504110L;

	public void readExternal( ObjectInput input )
		throws IOException, ClassNotFoundException
	{
		long vuid = input.readLong();
		// Casting to VarianceLotNumberEffectivity requires the object to be an instance of that
		// subclass.
		readVersion((VarianceLotNumberEffectivity)this, input, vuid, false, false);
	}

	// this code does a sparse field persistance store
	public void writeExternal(PersistentStoreIfc psi) throws SQLException, DatastoreException
	{
		// Each attribute is stored under its field name with its declared class; federatableInfo
		// is not stored in this format.
		psi.writeObject("administrativeLock",administrativeLock,AdministrativeLock.class,false);
		psi.writeObject("creationReference",creationReference,ObjectReference.class,true);
		psi.writeObject("deletionReference",deletionReference,ObjectReference.class,true);
		psi.writeObject("effContextReference",effContextReference,ObjectReference.class,true);
		 // The modifier is stored via toString, whereas the stream format uses getStringValue.
		 psi.setString("effTypeModifier",effTypeModifier == null ? null : effTypeModifier.toString()); 
		psi.writeObject("range",range,LeftFilledStringEffRange.class,true);
		psi.writeObject("targetReference",targetReference,ObjectReference.class,true);
		psi.writeObject("thePersistInfo",thePersistInfo,PersistInfo.class,true);
	}

	// this method restores a sparse persistance store format object
	public void readExternal(PersistentRetrieveIfc pri) throws SQLException, DatastoreException
	{
		// Each column is read by the same name and class that writeExternal(PersistentStoreIfc)
		// used, and the current field value is passed in alongside.
		administrativeLock = (AdministrativeLock)pri.readObject("administrativeLock",administrativeLock,AdministrativeLock.class,false);
		creationReference = (ObjectReference)pri.readObject("creationReference",creationReference,ObjectReference.class,true);
		deletionReference = (ObjectReference)pri.readObject("deletionReference",deletionReference,ObjectReference.class,true);
		effContextReference = (ObjectReference)pri.readObject("effContextReference",effContextReference,ObjectReference.class,true);
		{
			String str = pri.getString("effTypeModifier");
			// A null column leaves effTypeModifier unchanged, so a new object keeps null.
			if(str != null)
			{
				// The constrained enum declared for this class's effTypeModifier property is tried
				// first; if it yields null, the general lookup below is used.
				effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum(this.getClass(), "effTypeModifier", str);
				if(effTypeModifier == null)
				{
					effTypeModifier = EffTypeModifier.toEffTypeModifier(str);
				}
			}
		}
		range = (LeftFilledStringEffRange)pri.readObject("range",range,LeftFilledStringEffRange.class,true);
		targetReference = (ObjectReference)pri.readObject("targetReference",targetReference,ObjectReference.class,true);
		thePersistInfo = (PersistInfo)pri.readObject("thePersistInfo",thePersistInfo,PersistInfo.class,true);
	}

	/**
	 * Reads exactly the layout written by writeExternal(ObjectOutput) for this version, in the
	 * same order.
	 */
	boolean readVersion2206392358652504110L (ObjectInput input, long vuid, boolean no_super ) throws IOException, ClassNotFoundException {
		 boolean success = true;

		administrativeLock = (AdministrativeLock)input.readObject( );
		creationReference = (ObjectReference)input.readObject( );
		deletionReference = (ObjectReference)input.readObject( );
		effContextReference = (ObjectReference)input.readObject( );
		{
		String tmp = (String)input.readObject();
		try {
			// If the string is not recognised as an enumerated type, WTInvalidParameterException
			// sends it to the EffTypeModifier lookup.
			effTypeModifier = (EffTypeModifier) EnumeratedTypeUtil.toEnumeratedType(tmp);
		} catch (WTInvalidParameterException ipe) {
			effTypeModifier = EffTypeModifier.toEffTypeModifier(tmp);
		}
		}
		range = (LeftFilledStringEffRange)input.readObject( );
		targetReference = (ObjectReference)input.readObject( );
		thePersistInfo = (PersistInfo)input.readObject( );
		// Mirrors the writer: PDS streams carry no federatableInfo, so reading one here would
		// consume a value that is not there.
		if ((input instanceof PDSObjectInput) ) {

	} else

		federatableInfo = (FederatableInfo)input.readObject( );
		// The result is true on every return; any failure surfaces as an exception from a read or
		// a cast.
		success=true;
		return success;
	}

	protected boolean readVersion (VarianceLotNumberEffectivity target,ObjectInput in, long vuid, boolean passItOn, boolean firstLevel)
		throws IOException, ClassNotFoundException
	{

		boolean success = true;

		// Only the current version UID is read directly; every other value takes the old-version
		// path.
		if ( vuid == EXTERNALIZATION_VERSION_UID )
			{
				success = readVersion2206392358652504110L(in,vuid,firstLevel);
			}
		else
			{
				// In this class readOldVersion throws, so the rewrite request for PDS input is
				// reached only if a subclass in this package overrides it to return.
				success = readOldVersion( in, vuid, passItOn, firstLevel);
				if ( in instanceof PDSObjectInput){
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
			}


		return success;
	}

	boolean readOldVersion (ObjectInput input, long vuid, boolean passItOn, boolean calledFromTop) throws IOException, ClassNotFoundException {

		// The message shows both UIDs, for example a stream value of 1 against the local
		// 2206392358652504110.
		throw new InvalidClassException(CLASSNAME,
			"Local class not compatible: stream classdesc " + "externalizationVersionUID="+vuid+ " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);

	}

}
