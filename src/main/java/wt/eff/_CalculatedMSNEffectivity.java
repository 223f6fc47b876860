/*
 * Holds an effectivity's range, context, target, type modifier, creation and deletion audit
 * references, federation info and administrative lock. Each setter runs a package-private validate
 * method before it assigns, so a rejected value throws WTPropertyVetoException and leaves the
 * field unchanged. Reference attributes can be set from the object, which is wrapped with
 * ObjectReference.newObjectReference, or from the reference itself; the getters resolve them with
 * getObject. writeExternal(ObjectOutput) writes a version UID and then the fields in a fixed order
 * that readVersion2206392358652504110L reads back in the same order. The
 * PersistentStoreIfc/PersistentRetrieveIfc pair maps fields to datastore columns by name.
 */
package wt.eff;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.eff.form.MSNEffForm;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.PersistenceHelper;
import wt.fc.WTReference;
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

/**
 * @see CalculatedMSNEffectivity
 */
public abstract class  _CalculatedMSNEffectivity implements MSNEffForm, CalculatedEff, java.io.Externalizable
{
  /**
   * Standard Java serialization id; the Externalizable paths check EXTERNALIZATION_VERSION_UID
   * instead.
   */
  static final long serialVersionUID = 1L;
  static final String RESOURCE = "wt.eff.effResource";
  /**
   * Serves as the conceptual classname for toString, introspection lookups and every veto
   * message's property display name.
   */
  static final String CLASSNAME = CalculatedMSNEffectivity.class.getName();

  /**
   * Stored as LeftFilledStringEffRange although the accessors use EffRange, so setRange casts
   * after validating and any other EffRange implementation raises ClassCastException.
   */
  LeftFilledStringEffRange range;
  ObjectReference effContextReference;

  public EffRange getRange()           { return range; }

  /**
   * @param  range
   **/
  public void setRange( EffRange range ) throws wt.util.WTPropertyVetoException
  {
    // Validation runs before the cast and the assignment, so a null range is rejected with a veto
    // rather than stored.
    rangeValidate( range );

    this.range = (  ( LeftFilledStringEffRange )  ( range )  )  ;
  }

  /**
   * Rejects only null; the veto event carries the current range as the old value and the proposed
   * one as the new value.
   */
  void rangeValidate( EffRange range ) throws wt.util.WTPropertyVetoException
  {
    if (  ( range )  == null  )
        throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                                                  fcResource.NULL_VALUE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "range")  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "range", this.range,  ( range ) ) );
  }

  /**
   * Yields null when no reference is set; otherwise it resolves the referenced object and casts it
   * to EffContext.
   */
  public EffContext getEffContext()           { return effContextReference == null ? null : ( EffContext )  ( effContextReference.getObject() ); }

  public ObjectReference getEffContextReference()    { return effContextReference; }

  /**
   * @param  effContext
   **/
  public void setEffContext( EffContext effContext ) throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    // A null context becomes a null reference, which effContextReferenceValidate rejects as a
    // missing required attribute, so setEffContext(null) always throws.
    setEffContextReference( effContext == null ? null :  ( ObjectReference.newObjectReference( effContext )  ) );
  }

  public void setEffContextReference( ObjectReference effContextReference ) throws wt.util.WTPropertyVetoException
  {
    effContextReferenceValidate( effContextReference );
    this.effContextReference = effContextReference;
  }

  /**
   * The context reference is required and, when its class is known, must point at an EffContext.
   */
  void effContextReferenceValidate( ObjectReference effContextReference ) throws wt.util.WTPropertyVetoException
  {
    // Treats both a null reference and one whose referenced class is null as missing, and throws
    // REQUIRED_ATTRIBUTE in either case.
    if (  (  ( effContextReference )  == null || effContextReference.getReferencedClass() == null  )
     &&  (  ( effContextReference )  == null || effContextReference.getReferencedClass() == null  )  )
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                  introspectionResource.REQUIRED_ATTRIBUTE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "effContextReference")  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "effContextReference", this.effContextReference,  ( this.effContextReference ) ) );
    // Reached only with a non-null reference that has a class; throws WRONG_TYPE when that class
    // is not assignable to EffContext.
    if ( !  (  ( effContextReference )  == null || effContextReference.getReferencedClass() == null  )
     &&  !  (   ( effContextReference )  == null  
          || ( effContextReference.getReferencedClass() == null ) 
           ||  EffContext.class.isAssignableFrom(  ( effContextReference.getReferencedClass() )  )  )  )
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                  introspectionResource.WRONG_TYPE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "effContextReference"), "ObjectReference"  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "effContextReference", this.effContextReference,  ( this.effContextReference ) ) );
  }
  /**
   * Starts with a fresh PersistInfo so a new object always has one before setPersistInfo or
   * readExternal replaces it.
   */
  PersistInfo thePersistInfo = new PersistInfo();
  /**
   * Typed ObjectReference, while setTargetReference accepts any WTReference and casts after
   * validation.
   */
  ObjectReference targetReference;
  EffTypeModifier effTypeModifier;
  ObjectReference creationReference;
  ObjectReference deletionReference;
  FederatableInfo federatableInfo;
  AdministrativeLock administrativeLock;
  /**
   * @return the persistInfo
   **/
  public PersistInfo getPersistInfo()            { return thePersistInfo; }

  /**
   * @param  theInfo
   **/
  public void setPersistInfo( PersistInfo theInfo )  { thePersistInfo = theInfo; }

  /**
   * Null when no target reference is set; otherwise the resolved object, cast to EffRecordable.
   */
  public EffRecordable getTarget()           { return targetReference == null ? null : ( EffRecordable )  ( targetReference.getObject() ); }

  /**
   * @return the targetReference
   **/
  public WTReference getTargetReference()    { return targetReference; }

  /**
   * @param  target
   **/
  public void setTarget( EffRecordable target ) throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    // Casts the target to CalculatedEffRecordable before wrapping it, so an EffRecordable of
    // another kind raises ClassCastException; a null target yields a null reference, which
    // validation rejects.
    setTargetReference( target == null ? null :  ( ObjectReference.newObjectReference(  ( wt.eff.CalculatedEffRecordable )  ( target )  )  ) );
  }

  /**
   * @param  targetReference
   **/
  public void setTargetReference( WTReference targetReference ) throws wt.util.WTPropertyVetoException
  {
    targetReferenceValidate( targetReference );
    // Validation checks only the referenced class, so a WTReference that is not an ObjectReference
    // passes it and then fails this cast.
    this.targetReference =  ( ObjectReference )  ( targetReference ) ;
  }

  void targetReferenceValidate( WTReference targetReference ) throws wt.util.WTPropertyVetoException
  {
    // Like the context reference, the target is required: a null reference or one with no
    // referenced class throws REQUIRED_ATTRIBUTE.
    if (  (  ( targetReference )  == null || targetReference.getReferencedClass() == null  )
     &&  (  ( targetReference )  == null || targetReference.getReferencedClass() == null  )  )
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                  introspectionResource.REQUIRED_ATTRIBUTE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "targetReference")  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "targetReference", this.targetReference,  ( this.targetReference ) ) );
    // A target whose referenced class does not implement EffRecordable is refused with WRONG_TYPE.
    if ( !  (  ( targetReference )  == null || targetReference.getReferencedClass() == null  )
     &&  !  (   ( targetReference )  == null  
          || ( targetReference.getReferencedClass() == null ) 
           ||  EffRecordable.class.isAssignableFrom(  ( targetReference.getReferencedClass() )  )  )  )
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                  introspectionResource.WRONG_TYPE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "targetReference"), "ObjectReference"  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "targetReference", this.targetReference,  ( this.targetReference ) ) );
  }

  public EffTypeModifier getEffTypeModifier()           { return effTypeModifier; }

  /**
   * @param  effTypeModifier
   **/
  public void setEffTypeModifier( EffTypeModifier effTypeModifier ) throws wt.util.WTPropertyVetoException
  {
    effTypeModifierValidate( effTypeModifier );

    this.effTypeModifier = effTypeModifier;
  }

  /**
   * Accepts every value, including null, so setEffTypeModifier never vetoes.
   */
  void effTypeModifierValidate( EffTypeModifier effTypeModifier ) throws wt.util.WTPropertyVetoException {  }

  /**
   * Null when unset; otherwise the resolved creation audit.
   */
  public EffChangeAudit getCreation()           { return creationReference == null ? null : ( EffChangeAudit )  ( creationReference.getObject() ); }

  /**
   * @return the creationReference
   **/
  public ObjectReference getCreationReference()    { return creationReference; }

  /**
   * @param  creation
   **/
  public void setCreation( EffChangeAudit creation ) throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    setCreationReference( creation == null ? null :  ( ObjectReference.newObjectReference( creation )  ) );
  }

  /**
   * @param  creationReference
   **/
  public void setCreationReference( ObjectReference creationReference ) throws wt.util.WTPropertyVetoException
  {
    creationReferenceValidate( creationReference );
    this.creationReference = creationReference;
  }

  /**
   * The creation reference is optional: a null reference or one with no class passes, and only a
   * known class is checked against EffChangeAudit.
   */
  void creationReferenceValidate( ObjectReference creationReference ) throws wt.util.WTPropertyVetoException
  {
    if ( !  (  ( creationReference )  == null || creationReference.getReferencedClass() == null  )
     &&  !  (   ( creationReference )  == null  
             || ( creationReference.getReferencedClass() == null ) 
              ||  EffChangeAudit.class.isAssignableFrom(  ( creationReference.getReferencedClass() )  )  )  )
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                  introspectionResource.WRONG_TYPE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "creationReference"), "ObjectReference"  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "creationReference", this.creationReference,  ( this.creationReference ) ) );
  }

  public EffChangeAudit getDeletion()           { return deletionReference == null ? null : ( EffChangeAudit )  ( deletionReference.getObject() ); }

  /**
   * @return the deletionReference
   **/
  public ObjectReference getDeletionReference()    { return deletionReference; }

  /**
   * @param  deletion
   **/
  public void setDeletion( EffChangeAudit deletion ) throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    setDeletionReference( deletion == null ? null :  ( ObjectReference.newObjectReference( deletion )  ) );
  }

  /**
   * @param  deletionReference
   **/
  public void setDeletionReference( ObjectReference deletionReference ) throws wt.util.WTPropertyVetoException
  {
    deletionReferenceValidate( deletionReference );
    this.deletionReference = deletionReference;
  }

  /**
   * Same rule as the creation reference: optional, but if its class is known it must be an
   * EffChangeAudit.
   */
  void deletionReferenceValidate( ObjectReference deletionReference ) throws wt.util.WTPropertyVetoException
  {
    if ( !  (  ( deletionReference )  == null || deletionReference.getReferencedClass() == null  )
     &&  !  (   ( deletionReference )  == null  
             || ( deletionReference.getReferencedClass() == null ) 
              ||  EffChangeAudit.class.isAssignableFrom(  ( deletionReference.getReferencedClass() )  )  )  )
        throw new wt.util.WTPropertyVetoException("wt.introspection.introspectionResource",
                                                  introspectionResource.WRONG_TYPE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "deletionReference"), "ObjectReference"  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "deletionReference", this.deletionReference,  ( this.deletionReference ) ) );
  }

  public FederatableInfo getFederatableInfo()           { return federatableInfo; }

  /**
   * @param  federatableInfo
   **/
  public void setFederatableInfo( FederatableInfo federatableInfo ) throws wt.util.WTPropertyVetoException
  {
    federatableInfoValidate( federatableInfo );

    this.federatableInfo = federatableInfo;
  }

  /**
   * Federation info must be non-null and is vetoed with NULL_VALUE otherwise.
   */
  void federatableInfoValidate( FederatableInfo federatableInfo ) throws wt.util.WTPropertyVetoException
  {
    if (  ( federatableInfo )  == null  )
        throw new wt.util.WTPropertyVetoException("wt.fc.fcResource",
                                                  fcResource.NULL_VALUE,
                                                  new Object [] {  new wt.introspection.PropertyDisplayName( CLASSNAME, "federatableInfo")  }  ,
                                                  new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo,  ( federatableInfo ) ) );
  }

  public AdministrativeLock getAdministrativeLock()           { return administrativeLock; }

  /**
   * @param  administrativeLock
   **/
  public void setAdministrativeLock( AdministrativeLock administrativeLock ) throws wt.util.WTPropertyVetoException
  {
    administrativeLockValidate( administrativeLock );

    this.administrativeLock = administrativeLock;
  }

  /**
   * Accepts every value, so any lock, or null, can be set.
   */
  void administrativeLockValidate( AdministrativeLock administrativeLock ) throws wt.util.WTPropertyVetoException {  }

  /**
   * @return String version of this object for display purposes
   **/
  public String toString()
  {

    // Reports only the conceptual classname, not any field values.
    return getConceptualClassname(); 

  }
  
  /**
   * @return String containing the conceptual classname
   **/
  public String getConceptualClassname() { return CLASSNAME; }

  /**
   * @return a wt.introspection.ClassInfo instance
   **/
  public ClassInfo getClassInfo() throws WTIntrospectionException { return WTIntrospector.getClassInfo( getConceptualClassname() ); }

  /**
   * Returns the type identifier of this object.
   */
  public String getType()
  {
    try
    {
       // Prefers the introspected display name of the conceptual class.
       return getClassInfo().getDisplayName();
    }
    catch( WTIntrospectionException wie )
    {
      // Without introspection data, falls back to the text after the last '.', e.g.
      // "wt.eff.CalculatedMSNEffectivity" gives "CalculatedMSNEffectivity".
      return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
    }
  }

  public boolean equals( Object otherObject )
  {
    // Equality and hashCode both go through PersistenceHelper, so they agree with each other.
    return PersistenceHelper.equals(this, otherObject); 
  }
  public int hashCode()
  {
    return PersistenceHelper.hashCode(this);
  }
  /**
   * _CalculatedMSNEffectivity Externalizable Implementation
   **/

  public static final long EXTERNALIZATION_VERSION_UID = 2206392358652504110L;

  /**
   * Writes the version UID followed by the fields; federatableInfo is
   * written only for non-PDS streams.
   **/
  public void writeExternal( ObjectOutput output ) throws IOException 
  {
    // The UID goes first so readExternal can choose the matching reader before it touches any
    // field.
    output.writeLong( EXTERNALIZATION_VERSION_UID );

    // Field order here must match readVersion2206392358652504110L exactly, because the stream
    // carries no field names.
    output.writeObject( administrativeLock );
    output.writeObject( creationReference );
    output.writeObject( deletionReference );
    output.writeObject( effContextReference );
    // The modifier travels as its string value, or null, and is turned back into an
    // EffTypeModifier on read.
    output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
    output.writeObject( range );
    output.writeObject( targetReference );
    output.writeObject( thePersistInfo );
    // The reader applies the same PDSObjectInput test, so the two sides agree on whether this
    // trailing object is present.
    if (!(output instanceof wt.pds.PDSObjectOutput))
    {
      output.writeObject( federatableInfo );
    }
  }
 
  /**
   *  @see writeExternal( java.io.ObjectOutput )
   **/
  public void readExternal( ObjectInput input ) throws IOException, ClassNotFoundException 
  {
    // The leading long selects the reader; a mismatched value ends in InvalidClassException from
    // readOldVersion.
    long version = input.readLong();

    // Casts this to CalculatedMSNEffectivity, so the call relies on the instance being that
    // subclass.
    readVersion( (  (CalculatedMSNEffectivity) ( this )  ),
                  input,
                  version,
                 false,false);
  }

  /**
   * Writes the persisted fields to the datastore.
   *
   * @see writeExternal( java.io.ObjectOutput )
   **/
  public void writeExternal( PersistentStoreIfc store ) throws SQLException, DatastoreException
  {
    // Each field is written under its name, which readExternal(PersistentRetrieveIfc) uses to find
    // it again; federatableInfo is not among them.
    store.writeObject( /*identifier*/"administrativeLock", administrativeLock, AdministrativeLock.class, false );

    store.writeObject( /*identifier*/"creationReference", creationReference, ObjectReference.class, true );

    store.writeObject( /*identifier*/"deletionReference", deletionReference, ObjectReference.class, true );

    store.writeObject( /*identifier*/"effContextReference", effContextReference, ObjectReference.class, true );

    // Stores the modifier's toString form, or null when no modifier is set.
    store.setString( /*identifier*/"effTypeModifier", effTypeModifier == null ? null : effTypeModifier.toString() );

    store.writeObject( /*identifier*/"range", range, LeftFilledStringEffRange.class, true );

    store.writeObject( /*identifier*/"targetReference", targetReference, ObjectReference.class, true );

    store.writeObject( /*identifier*/"thePersistInfo", thePersistInfo, PersistInfo.class, true );

  }

  /**
   * @see writeExternal( PersistentStoreIfc )
   **/
  public void readExternal( PersistentRetrieveIfc retrieve ) throws SQLException, DatastoreException
  {
    // Each read passes the current field value along with the name and expected class.
    administrativeLock = (  (AdministrativeLock)  ( retrieve.readObject( /*identifier*/"administrativeLock", this.administrativeLock, AdministrativeLock.class, false )  )  );
                                                                       
    creationReference = (  (ObjectReference)  ( retrieve.readObject( /*identifier*/"creationReference", this.creationReference, ObjectReference.class, true )  )  );

    deletionReference = (  (ObjectReference)  ( retrieve.readObject( /*identifier*/"deletionReference", this.deletionReference, ObjectReference.class, true )  )  );

    effContextReference = (  (ObjectReference)  ( retrieve.readObject( /*identifier*/"effContextReference", this.effContextReference, ObjectReference.class, true )  )  );

    // A null column leaves effTypeModifier as it was rather than clearing it.
    String strValue = retrieve.getString("effTypeModifier");
    if ( strValue != null )
    {
      // Tries the constrained enumeration registered for this runtime class first.
      this.effTypeModifier = (EffTypeModifier)
                  ( wt.introspection.ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", strValue) );
      if ( this.effTypeModifier == null )
      {
        // Falls back to the EffTypeModifier lookup when no constrained value matches.
        this.effTypeModifier = EffTypeModifier.toEffTypeModifier( strValue );
      }
    }

    range = (  (LeftFilledStringEffRange)  ( retrieve.readObject( /*identifier*/"range", this.range, LeftFilledStringEffRange.class, true )  )  );

    targetReference = (  (ObjectReference)  ( retrieve.readObject( /*identifier*/"targetReference", this.targetReference, ObjectReference.class, true )  )  );

    thePersistInfo = (  (PersistInfo)  ( retrieve.readObject( /*identifier*/"thePersistInfo", this.thePersistInfo, PersistInfo.class, true )  )  );

  }

  /**
   * Reads in exactly the order writeExternal(ObjectOutput) wrote; the class reads no superclass
   * state, so skipSuper has no effect.
   */
  boolean readVersion2206392358652504110L( ObjectInput input, long version,
                                              boolean skipSuper) throws IOException,
                                                                        ClassNotFoundException

  {


    administrativeLock = (  (AdministrativeLock)  ( input.readObject() )  );
                                                                       
    creationReference = (  (ObjectReference)  ( input.readObject() )  );

    deletionReference = (  (ObjectReference)  ( input.readObject() )  );

    effContextReference = (  (ObjectReference)  ( input.readObject() )  );

    String modifier = (  (String)  ( input.readObject() )  );
    try
    {
      // Converts the stored string back through EnumeratedTypeUtil.
      this.effTypeModifier = (EffTypeModifier) EnumeratedTypeUtil.toEnumeratedType(modifier);
    }
    catch ( WTInvalidParameterException wtipe )
    {
      // If that conversion rejects the string, EffTypeModifier's own lookup is used instead.
      this.effTypeModifier = EffTypeModifier.toEffTypeModifier(modifier);
    }


    range = (  (LeftFilledStringEffRange)  ( input.readObject() )  );

    targetReference = (  (ObjectReference)  ( input.readObject() )  );

    thePersistInfo = (  (PersistInfo)  ( input.readObject() )  );
    // Mirrors the writer: only non-PDS streams carry federatableInfo, so reading it from a PDS
    // stream would consume a value that was never written.
    if (!(input instanceof wt.pds.PDSObjectInput)) {

      federatableInfo = (  (FederatableInfo)  ( input.readObject() )  );

    }


    return true;

  }

  protected boolean readVersion( CalculatedMSNEffectivity _this , 
                                    ObjectInput input, 
                                    long version, 
                                    boolean skipImmediateSuper,
                                    boolean skipAllSuper ) throws IOException, 
                                                                  ClassNotFoundException
  {
    boolean run = true;
    // Only an exact UID match reads the fields.
    if( version == EXTERNALIZATION_VERSION_UID )
    {
      return readVersion2206392358652504110L( input, version, skipAllSuper) ;
    }
    else
    {
      // readOldVersion as written here always throws, so the lines after it run only if a subclass
      // override returns normally.
      run = readOldVersion( input, version, skipImmediateSuper, skipAllSuper) ;
      if (input instanceof wt.pds.PDSObjectInput)
      {
        // For datastore blobs read through an older format, asks for the object to be rewritten in
        // the current one.
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }

      return run;
    }
  }


  /*
   * Streams of any other version are rejected with an InvalidClassException.
   */
  boolean readOldVersion( ObjectInput input, long version, 
                            boolean skipImmediateSuper, 
                            boolean skipAllSuper ) throws IOException, 
                                                            ClassNotFoundException
   {
     // The message names both the stream's UID and the local one, which makes a mismatch easy to
     // diagnose.
     throw new InvalidClassException( CLASSNAME,
         "Local class not compatible: stream classdesc externalizationVersionUID="
         + version + " local class externalizationVersionUID=" +
         EXTERNALIZATION_VERSION_UID );

   }
}
