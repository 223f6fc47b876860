/*
 * Holds a serial-number effectivity record: a required context reference, a required range, a
 * required version reference to the target, optional creation and deletion audit references, an
 * optional type modifier, federation info and an administrative lock. Each object-valued property
 * is stored as a reference, and its object setter wraps the value and calls the reference setter,
 * so one validator guards both paths. The fields are saved in two forms: a stream form headed by a
 * version number and read back in the same fixed order, and a named-column form for the persistent
 * store. Equality and hashing are delegated to PersistenceHelper.
 */
package wt.part;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.eff.Eff;
import wt.eff.EffTypeModifier;
import wt.eff.form.SerialEffForm;
import wt.fc.EvolvableHelper;
import wt.fc.PersistenceHelper;
import wt.fc.fcResource;
import wt.introspection.ClassInfo;
import wt.introspection.WTIntrospectionException;
import wt.introspection.WTIntrospector;
import wt.introspection.introspectionResource;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.pds.PersistentRetrieveIfc;
import wt.pds.PersistentStoreIfc;
import wt.pom.DatastoreException;
import wt.util.WTInvalidParameterException;
import wt.util.WTStringUtilities;

/**
 * Abstract superclass of ProductSerialNumberEffectivity.
 */
public abstract class _ProductSerialNumberEffectivity implements SerialEffForm, Eff, Externalizable {
   static final long serialVersionUID = 1;
   static final String RESOURCE = "wt.part.partResource";
   /**
    * Names the concrete subclass, not this abstract class, so toString, introspection lookups and
    * veto messages all report the subclass name.
    */
   static final String CLASSNAME = ProductSerialNumberEffectivity.class.getName();

   public _ProductSerialNumberEffectivity() {
   }


   /**
    * Cardinality: REQUIRED
    **/
   public wt.eff.EffContext getEffContext() {
      // The field holds only a reference, so each call resolves it through getObject; with no
      // reference set this returns null instead of failing.
      return ( effContextReference  != null ) ? (wt.eff.EffContext) effContextReference.getObject() : null;
   }

   public wt.fc.ObjectReference getEffContextReference() {
      return this.effContextReference;
   }
   public void setEffContext( wt.eff.EffContext effContext ) throws wt.util.WTPropertyVetoException,wt.util.WTException {
      // The context is cast to WTPartMaster before the reference is built, so a context of another
      // type raises ClassCastException before validation. A null context becomes a null reference,
      // which the validator then vetoes because the property is required.
      setEffContextReference( effContext == null ? (wt.fc.ObjectReference) null : wt.fc.ObjectReference.newObjectReference( (wt.part.WTPartMaster) effContext ) );
   }
   public void setEffContextReference( wt.fc.ObjectReference ref ) throws wt.util.WTPropertyVetoException {
      // Validation runs before assignment, so a vetoed reference leaves the previous value in
      // place.
      this.effContextReferenceValidate(ref);
      this.effContextReference = ref;
   }
   void effContextReferenceValidate(wt.fc.ObjectReference ref) throws wt.util.WTPropertyVetoException {
      // A null reference, or one whose referenced class is unknown, is rejected as a missing
      // required attribute; the change event carries the current value as both its old and its new
      // value.
      if ( ref == null || ref.getReferencedClass() == null ) {
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
                                introspectionResource.REQUIRED_ATTRIBUTE,new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"effContextReference") },
                                new java.beans.PropertyChangeEvent(this, "effContextReference", this.effContextReference, this.effContextReference ));
      }
      // A reference whose class cannot be assigned to EffContext is rejected as the wrong type.
      if ( ref == null || ref.getReferencedClass() == null || !wt.eff.EffContext.class.isAssignableFrom( ref.getReferencedClass() ) ) {
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
                                introspectionResource.WRONG_TYPE,new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"effContextReference"),"ObjectReference" },
                                new java.beans.PropertyChangeEvent(this, "effContextReference", this.effContextReference, this.effContextReference ));
      }
   }
   wt.fc.ObjectReference effContextReference;


   /**
    * Cardinality: REQUIRED
    **/
   public wt.eff.EffRange getRange() {
      return range;
   }
   public void setRange( wt.eff.EffRange _range ) throws wt.util.WTPropertyVetoException {
      rangeValidate( _range );
      // The range is stored as a LeftFilledStringEffRange, so an EffRange of another type passes
      // the null check and then raises ClassCastException, with the field unchanged.
      range = (wt.eff.LeftFilledStringEffRange) _range;
   }
   void rangeValidate( wt.eff.EffRange _range ) throws wt.util.WTPropertyVetoException {
      // Only null is vetoed here; the event records both the current and the proposed range.
      if ( _range == null ) {
         throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource",
                                fcResource.NULL_VALUE,new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"range") },
                                new java.beans.PropertyChangeEvent(this, "range",this.range, _range));
      }
   }
   wt.eff.LeftFilledStringEffRange range;


   /**
    * Cardinality: REQUIRED
    **/
   public wt.fc.PersistInfo getPersistInfo()  { return thePersistInfo; }
   public void setPersistInfo(wt.fc.PersistInfo persistInfo)  { this.thePersistInfo = persistInfo; }
   /**
    * Created with the object, so getPersistInfo is non-null on a new instance; the setter checks
    * nothing and will also accept null.
    */
   wt.fc.PersistInfo thePersistInfo = new wt.fc.PersistInfo();


   /**
    * Cardinality: REQUIRED
    **/
   public wt.eff.EffRecordable getTarget() {
      return ( targetReference  != null ) ? (wt.eff.EffRecordable) targetReference.getObject() : null;
   }

   public wt.fc.WTReference getTargetReference() {
      return this.targetReference;
   }
   public void setTarget( wt.eff.EffRecordable target ) throws wt.util.WTPropertyVetoException,wt.util.WTException {
      // The target is cast to EffManagedVersion and wrapped in a VersionReference, tying it to a
      // specific version. Null gives a null reference, which the validator then vetoes.
      setTargetReference( target == null ? (wt.fc.WTReference) null : wt.vc.VersionReference.newVersionReference( (wt.eff.EffManagedVersion) target ) );
   }
   public void setTargetReference( wt.fc.WTReference ref ) throws wt.util.WTPropertyVetoException {
      this.targetReferenceValidate(ref);
      // Any WTReference that passes validation but is not a VersionReference fails this cast after
      // the check, and the field is left as it was.
      this.targetReference = (wt.vc.VersionReference) ref;
   }
   void targetReferenceValidate(wt.fc.WTReference ref) throws wt.util.WTPropertyVetoException {
      // A missing reference, or one with no referenced class, is vetoed as a required attribute.
      if ( ref == null || ref.getReferencedClass() == null ) {
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
                                introspectionResource.REQUIRED_ATTRIBUTE,new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"targetReference") },
                                new java.beans.PropertyChangeEvent(this, "targetReference", this.targetReference, this.targetReference ));
      }
      // The referenced class must be assignable to EffRecordable, otherwise the reference is
      // vetoed as the wrong type.
      if ( ref == null || ref.getReferencedClass() == null || !wt.eff.EffRecordable.class.isAssignableFrom( ref.getReferencedClass() ) ) {
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
                                introspectionResource.WRONG_TYPE,new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"targetReference"),"VersionReference" },
                                new java.beans.PropertyChangeEvent(this, "targetReference", this.targetReference, this.targetReference ));
      }
   }
   wt.vc.VersionReference targetReference;


   /**
    * Cardinality: OPTIONAL
    **/
   public wt.eff.EffTypeModifier getEffTypeModifier() {  return effTypeModifier; }
   /**
    * The validator has an empty body, so any modifier, including null, is accepted.
    */
   public void setEffTypeModifier( wt.eff.EffTypeModifier _effTypeModifier) throws wt.util.WTPropertyVetoException {  effTypeModifierValidate( _effTypeModifier);this.effTypeModifier = _effTypeModifier; }
   void effTypeModifierValidate( wt.eff.EffTypeModifier _effTypeModifier) throws wt.util.WTPropertyVetoException {
   }
   wt.eff.EffTypeModifier effTypeModifier;


   /**
    * Cardinality: OPTIONAL
    **/
   public wt.eff.EffChangeAudit getCreation() {
      return ( creationReference  != null ) ? (wt.eff.EffChangeAudit) creationReference.getObject() : null;
   }

   public wt.fc.ObjectReference getCreationReference() {
      return this.creationReference;
   }
   public void setCreation( wt.eff.EffChangeAudit creation ) throws wt.util.WTPropertyVetoException,wt.util.WTException {
      // Creation is optional: null is passed through as a null reference and accepted.
      setCreationReference( creation == null ? (wt.fc.ObjectReference) null : wt.fc.ObjectReference.newObjectReference( creation ) );
   }
   public void setCreationReference( wt.fc.ObjectReference ref ) throws wt.util.WTPropertyVetoException {
      this.creationReferenceValidate(ref);
      this.creationReference = ref;
   }
   void creationReferenceValidate(wt.fc.ObjectReference ref) throws wt.util.WTPropertyVetoException {
      // Only a reference whose class is known and not an EffChangeAudit is rejected; a null
      // reference, or one with an unknown class, passes.
      if ( ref != null && ref.getReferencedClass() != null && !wt.eff.EffChangeAudit.class.isAssignableFrom( ref.getReferencedClass() ) ) {
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
                                introspectionResource.WRONG_TYPE,new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"creationReference"),"ObjectReference" },
                                new java.beans.PropertyChangeEvent(this, "creationReference", this.creationReference, this.creationReference ));
      }
   }
   wt.fc.ObjectReference creationReference;


   /**
    * Cardinality: OPTIONAL
    **/
   public wt.eff.EffChangeAudit getDeletion() {
      return ( deletionReference  != null ) ? (wt.eff.EffChangeAudit) deletionReference.getObject() : null;
   }

   public wt.fc.ObjectReference getDeletionReference() {
      return this.deletionReference;
   }
   public void setDeletion( wt.eff.EffChangeAudit deletion ) throws wt.util.WTPropertyVetoException,wt.util.WTException {
      // Same pattern as creation: null clears the deletion reference without a veto.
      setDeletionReference( deletion == null ? (wt.fc.ObjectReference) null : wt.fc.ObjectReference.newObjectReference( deletion ) );
   }
   public void setDeletionReference( wt.fc.ObjectReference ref ) throws wt.util.WTPropertyVetoException {
      this.deletionReferenceValidate(ref);
      this.deletionReference = ref;
   }
   void deletionReferenceValidate(wt.fc.ObjectReference ref) throws wt.util.WTPropertyVetoException {
      // Like creation, only a known class that is not an EffChangeAudit is vetoed.
      if ( ref != null && ref.getReferencedClass() != null && !wt.eff.EffChangeAudit.class.isAssignableFrom( ref.getReferencedClass() ) ) {
         throw new wt.util.WTPropertyVetoException( "wt.introspection.introspectionResource",
                                introspectionResource.WRONG_TYPE,new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"deletionReference"),"ObjectReference" },
                                new java.beans.PropertyChangeEvent(this, "deletionReference", this.deletionReference, this.deletionReference ));
      }
   }
   wt.fc.ObjectReference deletionReference;


   /**
    * Cardinality: REQUIRED
    **/
   public wt.ufid.FederatableInfo getFederatableInfo() { return this.federatableInfo; }
   /**
    * Null is vetoed, but the field has no initializer, so a new object holds null until this
    * setter is called.
    */
   public void setFederatableInfo(wt.ufid.FederatableInfo federatableinfo) throws wt.util.WTPropertyVetoException { federatableInfoValidate( federatableinfo );this.federatableInfo = federatableinfo; }
   void federatableInfoValidate( wt.ufid.FederatableInfo federatableinfo) throws wt.util.WTPropertyVetoException {
      if ( federatableinfo == null ) {
         throw new wt.util.WTPropertyVetoException( "wt.fc.fcResource",
                                fcResource.NULL_VALUE,new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME,"federatableInfo")},
                                new java.beans.PropertyChangeEvent(this, "federatableInfo",this.federatableInfo, federatableinfo));
      }
   }
   wt.ufid.FederatableInfo federatableInfo;


   /**
    * Cardinality: OPTIONAL
    **/
   public wt.fc.adminlock.AdministrativeLock getAdministrativeLock() { return this.administrativeLock; }
   /**
    * No checks are made here, so any lock or null is stored.
    */
   public void setAdministrativeLock(wt.fc.adminlock.AdministrativeLock administrativelock) throws wt.util.WTPropertyVetoException { administrativeLockValidate( administrativelock );this.administrativeLock = administrativelock; }
   void administrativeLockValidate( wt.fc.adminlock.AdministrativeLock administrativelock) throws wt.util.WTPropertyVetoException {
   }
   wt.fc.adminlock.AdministrativeLock administrativeLock;


   /**
    * String representation: the conceptual class name.
    **/
   public String toString()  { return getConceptualClassname(); }


   /**
    * Get the conceptual class name for an instance.
    **/
   public String getConceptualClassname()  { return CLASSNAME; }


   /**
    * Returns the class info object representing the class.
    * @return ClassInfo
    **/
   public ClassInfo getClassInfo ()
      throws WTIntrospectionException
   {
      // The lookup uses the conceptual name, so the metadata returned is the concrete subclass's,
      // not this abstract class's.
      return WTIntrospector.getClassInfo( getConceptualClassname() );
   }
   /**
    * Default localized type, as presented in the UI, for instances of the
    * class.  This string may be overridden by subclasses.
    * @return type
    **/
   public String getType() {
      String result = null;
      try {
        result = getClassInfo().getDisplayName();
      }
      catch( WTIntrospectionException e ) {
        // If introspection fails, the display name falls back to the part of the conceptual class
        // name that WTStringUtilities.tail returns for '.', so getType still returns a value.
        result = WTStringUtilities.tail( getConceptualClassname(), '.' );
      }
      return result;
   }

   // see PersistenceHelper for implementation
   public boolean equals(Object obj) {
     return PersistenceHelper.equals(this, obj);
   }

   // see PersistenceHelper for implementation
   public int hashCode() {
      return PersistenceHelper.hashCode(this);
   }

   /**
    * Written at the head of every stream form and compared on read; any change to the order or set
    * of streamed fields must come with a new value here, or old streams would be read with the
    * wrong layout.
    */
   public static final long EXTERNALIZATION_VERSION_UID =  1609080847215461971L;

/**
 * Writes the externalization version followed by the fields to a stream.
 **/
   public void writeExternal( ObjectOutput output )
      throws IOException
   {
      // The version is written first because readExternal reads this long before any field.
      output.writeLong( EXTERNALIZATION_VERSION_UID );
      // Fields go out in alphabetical order; readVersion1609080847215461971L reads them back in
      // exactly this order, so the two lists must change together.
      output.writeObject( administrativeLock );
      output.writeObject( creationReference );
      output.writeObject( deletionReference );
      output.writeObject( effContextReference );
      // The modifier is streamed as its string value, or null when unset; the reading side turns
      // the string back into an EffTypeModifier.
      output.writeObject( (effTypeModifier == null ) ? null : effTypeModifier.getStringValue() );
      output.writeObject( range );
      output.writeObject( targetReference );
      output.writeObject( thePersistInfo );
      // federatableInfo goes only to streams that are not PDSObjectOutput; the reader skips it
      // under PDSObjectInput, so the two tests must stay in step.
      if (!(output instanceof PDSObjectOutput)) {
         output.writeObject( federatableInfo );
      }

   }

/**
 * Reads the externalization version and then the fields from a stream.
 **/
   public void readExternal( ObjectInput input )
      throws IOException, ClassNotFoundException
   {
      // The version number leads the stream and decides how the remaining fields are read.
      long transientVUID = input.readLong();
      // The cast requires this instance to be a ProductSerialNumberEffectivity; any other subclass
      // fails here.
      readVersion( (ProductSerialNumberEffectivity)this,input,transientVUID,false,false );
   }


/**
 * Writes the fields to the persistent store.
 **/
   public void writeExternal( PersistentStoreIfc output )
      throws SQLException, DatastoreException
   {
      // The store form writes each field under a column name with its declared type;
      // administrativeLock passes false as the last argument where the other fields pass true.
      output.writeObject( "administrativeLock", this.administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false );
      output.writeObject( "creationReference", this.creationReference, wt.fc.ObjectReference.class, true );
      output.writeObject( "deletionReference", this.deletionReference, wt.fc.ObjectReference.class, true );
      output.writeObject( "effContextReference", this.effContextReference, wt.fc.ObjectReference.class, true );
      // The store form saves the modifier through toString, while the stream form uses
      // getStringValue.
      output.setString("effTypeModifier", (effTypeModifier == null ) ? null : effTypeModifier.toString());
      output.writeObject( "range", this.range, wt.eff.LeftFilledStringEffRange.class, true );
      output.writeObject( "targetReference", this.targetReference, wt.vc.VersionReference.class, true );
      // federatableInfo is not written in the store form.
      output.writeObject( "thePersistInfo", this.thePersistInfo, wt.fc.PersistInfo.class, true );

   }

/**
 * Reads the fields from the persistent store.
 **/
   public void readExternal( PersistentRetrieveIfc input )
      throws SQLException, DatastoreException
   {
      // Each read passes the current field value as its second argument, alongside the name and
      // the type.
      this.administrativeLock = (wt.fc.adminlock.AdministrativeLock) input.readObject( "administrativeLock", this.administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false );
      this.creationReference = (wt.fc.ObjectReference) input.readObject( "creationReference", this.creationReference, wt.fc.ObjectReference.class, true );
      this.deletionReference = (wt.fc.ObjectReference) input.readObject( "deletionReference", this.deletionReference, wt.fc.ObjectReference.class, true );
      this.effContextReference = (wt.fc.ObjectReference) input.readObject( "effContextReference", this.effContextReference, wt.fc.ObjectReference.class, true );
      {
         // A null column leaves effTypeModifier at whatever value it already held.
         String tmpString = input.getString("effTypeModifier");
         if (tmpString != null)
         {
            // The string is first matched against the constrained enumeration registered for this
            // class and property.
            effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum(getClass(),"effTypeModifier",tmpString);
            if( effTypeModifier == null ) {
               // If no constrained value matches, the plain EffTypeModifier conversion of the same
               // string is used.
               effTypeModifier = EffTypeModifier.toEffTypeModifier( tmpString );
            }
         }
      }
      this.range = (wt.eff.LeftFilledStringEffRange) input.readObject( "range", this.range, wt.eff.LeftFilledStringEffRange.class, true );
      this.targetReference = (wt.vc.VersionReference) input.readObject( "targetReference", this.targetReference, wt.vc.VersionReference.class, true );
      this.thePersistInfo = (wt.fc.PersistInfo) input.readObject( "thePersistInfo", this.thePersistInfo, wt.fc.PersistInfo.class, true );

   }



   // Dispatches on the stream's externalization version; unknown versions go to readOldVersion.
   protected boolean readVersion(ProductSerialNumberEffectivity theExternalizable, ObjectInput input,
      long vuid,boolean passItOn,boolean localOnly)
      throws IOException, ClassNotFoundException {

      int localVersion = 1;;
      // An exact version match reads the current layout.
      if (EXTERNALIZATION_VERSION_UID == vuid) {
        return readVersion1609080847215461971L(input,vuid,localOnly);
      }
     // Any other version goes to readOldVersion, which in this class throws InvalidClassException,
     // so the rewrite request below is reached only when readOldVersion returns instead of
     // throwing.
     boolean back =  readOldVersion(input,  vuid,  passItOn,  localOnly);
      if (input instanceof PDSObjectInput) {
         // When the data came from the persistent blob input, a rewrite is requested so the object
         // is stored again in the current layout.
         EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return back;
   }

   boolean readVersion1609080847215461971L(ObjectInput input, long vuid, boolean passItOn) throws IOException, ClassNotFoundException {
     administrativeLock = (wt.fc.adminlock.AdministrativeLock) input.readObject();
     creationReference = (wt.fc.ObjectReference) input.readObject();
     deletionReference = (wt.fc.ObjectReference) input.readObject();
     effContextReference = (wt.fc.ObjectReference) input.readObject();
     // The modifier arrives as a string or null, as written by writeExternal.
     String tmpString = (String) input.readObject();
     try{
       // The string is converted through EnumeratedTypeUtil first; on WTInvalidParameterException
       // the plain EffTypeModifier conversion is used.
       effTypeModifier = (EffTypeModifier)wt.fc.EnumeratedTypeUtil.toEnumeratedType(tmpString);
     }
     catch( WTInvalidParameterException e){
       effTypeModifier = EffTypeModifier.toEffTypeModifier( tmpString );
     }
     range = (wt.eff.LeftFilledStringEffRange) input.readObject();
     targetReference = (wt.vc.VersionReference) input.readObject();
     thePersistInfo = (wt.fc.PersistInfo) input.readObject();
     // Mirrors writeExternal: federatableInfo is read only when the input is not PDSObjectInput.
     if (!(input instanceof PDSObjectInput)) {
       federatableInfo = (wt.ufid.FederatableInfo) input.readObject();
     }
     // Returns true once every field of the current layout has been read.
     return true;
   }

   boolean readOldVersion(ObjectInput input, long vuid, boolean passItOn, boolean localOnly) throws IOException, ClassNotFoundException {
      // The message includes both the stream's version id and the local one, for diagnosis.
      throw new InvalidClassException(CLASSNAME,"Local class not compatible: stream classdesc externalizationVersionUID=" + vuid + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }
   
}
