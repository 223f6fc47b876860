package wt.effectivity;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.eff.StringEffRange;
import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffRange;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.eff.form.UnitEffForm;
import wt.fc.EnumeratedTypeUtil;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.WTObject;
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
import wt.vc.VersionReference;

/** The class is a ObjectReference-based agent used to indicate the individual
  *  effectivities of an associated WTObject-based class per
  *  ConfigurationItem-based systems or contexts.
  * 
  **/
public abstract class _UnitEffectivity
                            extends WTObject
                         implements UnitEffForm, Effectivity, Externalizable {
    static final long serialVersionUID = 1;
    static final String RESOURCE = "wt.effectivity.effectivityResource";
    /**
     * The name of the concrete UnitEffectivity class is used, so introspection lookups and veto
     * messages name that class rather than this abstract one.
     */
    static final String CLASSNAME = UnitEffectivity.class.getName();
    /**
     * Property paths into the range, for queries and displays that address the start and end of
     * the number range.
     */
    public static final String START_NUMBER = "range.start";
    public static final String END_NUMBER = "range.end";


    StringEffRange range = StringEffRange.newStringEffRange();
    ObjectReference effContextReference;
        
    ObjectReference standardTargetReference;

    /**The recordable object of this effectivity.**/
    
    VersionReference targetReference;
    EffTypeModifier effTypeModifier;
    /**Points to the EffChangeAudit for the
       creation action of the associated
       recordable.**/
    
    ObjectReference creationReference;

    /**Points to the EffChangeAudit for the
       deletion action of the associated
       recordable.**/
    
    ObjectReference deletionReference;

    FederatableInfo federatableInfo;

    AdministrativeLock administrativeLock;




/**
 *  This is the get method for the start attribute. 
 */

    public String getStartNumber() {
        try {
            // Returns null instead of throwing when no range is set. Any NullPointerException
            // raised inside getStart is also turned into null.
            return (String)((StringEffRange)getRange()).getStart();
        } catch (NullPointerException e) {
            return null;
        }
    }

/**
 *  This is the set method for the start attribute. 
 */

public void setStartNumber(String start)
    throws WTPropertyVetoException {
        ((StringEffRange)getRange()).setStart(start);
}

/**
 *  This is the get method for the end attribute. 
 */

public String getEndNumber() {
    try {
        // Same null handling as getStartNumber, applied to the end of the range.
        return (String)((StringEffRange)getRange()).getEnd();
    } catch (NullPointerException e) {
        return null;
    }
}

/**
 *  This is the set method for the end attribute. 
 */

public void setEndNumber(String end)
    throws WTPropertyVetoException {
        ((StringEffRange)getRange()).setEnd(end);
}


/**
 * This is the get method for the range attribute.
 * @see #setRange
 **/
public EffRange  getRange() {
    return range;
}

/**
 *
 * This is the set method for the range attribute.
 * @see #getRange
 **/
public void  setRange (final EffRange range)
        throws wt.util.WTPropertyVetoException {
    // Validating before assigning leaves the current range untouched when the veto is thrown. A
    // non-StringEffRange fails the cast after validation, also leaving the field unchanged.
    rangeValidate( range );
    this.range = (StringEffRange)range;
}

void rangeValidate (EffRange range)
        throws wt.util.WTPropertyVetoException {

    // A range is mandatory, and the veto event carries the old and the rejected range.
    if(range == null)
      throw
        new wt.util.WTPropertyVetoException(
                                    "wt.fc.fcResource",
                                    fcResource.NULL_VALUE,
                                    new Object[] {
                                        new PropertyDisplayName( CLASSNAME, "range")
                                    },
                                    new java.beans.PropertyChangeEvent(
                                                this, "range",
                                                this.range, range )
                                );
}

/**
 * This is the get method for the effContextReference attribute.
 * @see #setEffContextReference
 * @see #getEffContextReference
 * @see #setEffContext
 * @see #getEffContext
 **/
public EffContext  getEffContext() {
    // Returns null when no context is set. Otherwise the referenced object is cast to EffContext.
    return effContextReference != null ? (EffContext) effContextReference.getObject() : null;
}

/**
 * This is the get method for the effContextReference attribute.
 * @see #setEffContext
 * @see #getEffContext
 * @see #setEffContextReference
 * @see #getEffContextReference
 **/
public ObjectReference  getEffContextReference() {
    return effContextReference;
}

/**
 * This is the set method for the effContextReference attribute.
 * @see #getEffContextReference
 * @see #setEffContextReference
 * @see #setEffContext
 * @see #getEffContext
 **/
public void  setEffContext (final EffContext effContextNew)
        throws wt.util.WTPropertyVetoException, WTException {

    // The context is wrapped as a ConfigurationItem, so an EffContext that is not a
    // ConfigurationItem throws ClassCastException here, before any validation runs.
    setEffContextReference( effContextNew == null ? null : ObjectReference.newObjectReference((wt.effectivity.ConfigurationItem) effContextNew) );
}

/**
 * This is the set method for the effContextReference attribute.
 * @see #getEffContextReference
 * @see #setEffContextReference
 * @see #setEffContext
 * @see #getEffContext
 **/
public void  setEffContextReference (final wt.fc.ObjectReference effContextReference)
        throws wt.util.WTPropertyVetoException {
    effContextReferenceValidate( effContextReference );
    this.effContextReference = effContextReference;
}

void effContextReferenceValidate (ObjectReference effContextReference)
        throws wt.util.WTPropertyVetoException {

    // Null references and references whose class is unknown are accepted. Only a known class that
    // does not implement EffContext is vetoed.
    if(
            effContextReference != null  &&
            effContextReference.getReferencedClass() != null  &&
            !EffContext.class.isAssignableFrom(
                effContextReference.getReferencedClass())
      )
      throw
        new wt.util.WTPropertyVetoException(
                                    "wt.introspection.introspectionResource",
                                    introspectionResource.WRONG_TYPE,
                                    new Object[] {
                                        new PropertyDisplayName( CLASSNAME, "effContextReference"),
                                        "ObjectReference"
                                    },
                                    new java.beans.PropertyChangeEvent(
                                                this, "effContextReference",
                                                this.effContextReference, this.effContextReference )
                                );
}

/**
 * This is the get method for the standardTargetReference attribute.
 * @see #setStandardTargetReference
 **/
public ObjectReference  getStandardTargetReference() {
    return standardTargetReference;
}

/**
 *
 * This is the set method for the standardTargetReference attribute.
 * @see #getStandardTargetReference
 **/
public void  setStandardTargetReference (final wt.fc.ObjectReference standardTargetReference)
        throws wt.util.WTPropertyVetoException {
    standardTargetReferenceValidate( standardTargetReference );
    this.standardTargetReference = standardTargetReference;
}

/**
 * Any value, including null, is accepted.
 */
void standardTargetReferenceValidate (ObjectReference standardTargetReference)
        throws wt.util.WTPropertyVetoException {

}

/**
 * This is the get method for the versionedTarget attribute.
 * @see #setVersionedTarget
 * @see #getTargetReference
 **/
public wt.vc.VersionReference  getVersionedTarget() {
    try {
        // The field is declared as VersionReference, so this cast cannot fail. It returns null
        // when no target is set.
        return (wt.vc.VersionReference)getTargetReference();
    } catch (NullPointerException e) {
        return null;
    }
}

/**
 *
 * This is the set method for the versionedTarget attribute.
 * @see #getVersionedTarget
 * @see #setTargetReference
 **/
public void  setVersionedTarget (final wt.vc.VersionReference versionedTarget)
        throws wt.util.WTPropertyVetoException {
    setTargetReference( versionedTarget );
}

/**
 * This is the get method for the configItemRef attribute.
 * @see #setConfigItemRef
 * @see #getEffContextReference
 **/
public ObjectReference  getConfigItemRef() {
    // configItemRef is another name for effContextReference. Both accessors read and write the
    // same field and apply the same validation.
    try {
        return getEffContextReference();
    } catch (NullPointerException e) {
        return null;
    }
}

/**
 *  This is the set method for the configItem attribute. 
 */

public void setConfigItemRef(ObjectReference configItemRef)
    throws WTPropertyVetoException {
        setEffContextReference( configItemRef );
}

/**
 * This is the get method for the target attribute.
 * @see #setTarget
 * @see #getTargetReference
 * @see #setTargetReference
 **/
public EffRecordable  getTarget() {
    return targetReference != null ? (EffRecordable)targetReference.getObject() : null;
}

/**
 *
 * This is the get method for the targetReference attribute.
 * @see #setTargetReference
 * @see #getTarget
 * @see #setTarget
 **/
public WTReference  getTargetReference() {
    return targetReference;
}

/**
 *
 * This is the set method for the target attribute.
 * @see #getTarget
 * @see #getTargetReference
 * @see #setTargetReference
 **/
public void  setTarget (final EffRecordable recordable)
        throws wt.util.WTPropertyVetoException, WTException {
    // The recordable is cast to EffectivityManageable to build a VersionReference. An
    // EffRecordable that does not implement it throws ClassCastException.
    setTargetReference( recordable == null ? (VersionReference)null : VersionReference.newVersionReference((EffectivityManageable)recordable) );
}

/**
 *
 * This is the set method for the targetReference attribute.
 * @see #getTargetReference
 * @see #setTarget
 * @see #getTarget
 **/
public void  setTargetReference (final WTReference targetReference)
        throws wt.util.WTPropertyVetoException {
    targetReferenceValidate( targetReference );
    // Validation only checks the referenced class. A WTReference that is not a VersionReference
    // passes it and then fails this cast with ClassCastException.
    this.targetReference = (VersionReference)targetReference;
}

void targetReferenceValidate (WTReference targetReference)
        throws wt.util.WTPropertyVetoException {

    // A target is mandatory. A null reference, or one whose referenced class is null, is vetoed,
    // so setTarget(null) and setVersionedTarget(null) always throw.
    if(
            targetReference == null  ||
            targetReference.getReferencedClass() == null
      )
      throw
        new wt.util.WTPropertyVetoException(
                                    "wt.introspection.introspectionResource",
                                    introspectionResource.REQUIRED_ATTRIBUTE,
                                    new Object[] {
                                        new PropertyDisplayName( CLASSNAME, "targetReference")
                                    },
                                    new java.beans.PropertyChangeEvent(
                                                this, "targetReference",
                                                this.targetReference, this.targetReference )
                                );

    // This test can only fail on the class check: null references were already rejected above. The
    // referenced class must implement EffRecordable.
    if(
            targetReference != null  &&
            targetReference.getReferencedClass() != null  &&
            !EffRecordable.class.isAssignableFrom(
                targetReference.getReferencedClass())
      )
      throw
        new wt.util.WTPropertyVetoException(
                                    "wt.introspection.introspectionResource",
                                    introspectionResource.WRONG_TYPE,
                                    new Object[] {
                                        new PropertyDisplayName( CLASSNAME, "targetReference"),
                                        "VersionReference"
                                    },
                                    new java.beans.PropertyChangeEvent(
                                                this, "targetReference",
                                                this.targetReference, this.targetReference )
                                );
}

/**
 * This is the get method for the effTypeModifier attribute.
 * @see #setEffTypeModifier
 **/
public EffTypeModifier  getEffTypeModifier() {
    return effTypeModifier;
}

/**
 *
 * This is the set method for the effTypeModifier attribute.
 * @see #getEffTypeModifier
 **/
public void  setEffTypeModifier (final EffTypeModifier effTypeModifier)
        throws wt.util.WTPropertyVetoException {
    effTypeModifierValidate( effTypeModifier );
    this.effTypeModifier = effTypeModifier;
}

/**
 * Any modifier, including null, is accepted.
 */
void effTypeModifierValidate (EffTypeModifier effTypeModifier)
        throws wt.util.WTPropertyVetoException {

}

/**
 * This is the get method for the creationReference attribute.
 * @see #setCreation
 * @see #getCreationReference
 * @see #setCreationReference
 **/
public EffChangeAudit  getCreation() {
    return creationReference != null ? (EffChangeAudit)creationReference.getObject() : null;
}

/**
 *
 * This is the get method for the creationReference attribute.
 * @see #setCreationReference
 * @see #getCreation
 * @see #setCreation
 **/
public ObjectReference  getCreationReference() {
    return creationReference;
}

/**
 *
 * This is the set method for the creationReference attribute.
 * @see #getCreation
 * @see #getCreationReference
 * @see #setCreationReference
 **/
public void  setCreation (final EffChangeAudit effChangeAudit)
        throws wt.util.WTPropertyVetoException, WTException {
    setCreationReference( effChangeAudit == null ? null : ObjectReference.newObjectReference(effChangeAudit) );
}

/**
 *
 * This is the set method for the creationReference attribute.
 * @see #getCreationReference
 * @see #setCreation
 * @see #getCreation
 **/
public void  setCreationReference (final wt.fc.ObjectReference creationReference)
        throws wt.util.WTPropertyVetoException {
    creationReferenceValidate( creationReference );
    this.creationReference = creationReference;
}

void creationReferenceValidate (ObjectReference creationReference)
        throws wt.util.WTPropertyVetoException {

    // Same rule as for the context reference, but the referenced class must implement
    // EffChangeAudit.
    if(
            creationReference != null  &&
            creationReference.getReferencedClass() != null  &&
            !EffChangeAudit.class.isAssignableFrom(
                creationReference.getReferencedClass())
      )
      throw
        new wt.util.WTPropertyVetoException(
                                    "wt.introspection.introspectionResource",
                                    introspectionResource.WRONG_TYPE,
                                    new Object[] {
                                        new PropertyDisplayName( CLASSNAME, "creationReference"),
                                        "ObjectReference"
                                    },
                                    new java.beans.PropertyChangeEvent(
                                                this, "creationReference",
                                                this.creationReference, this.creationReference )
                                );
}

/**
 * This is the get method for the deletionReference attribute.
 * @see #setDeletion
 * @see #getDeletionReference
 * @see #setDeletionReference
 **/
public EffChangeAudit  getDeletion() {
    return deletionReference != null ? (EffChangeAudit)deletionReference.getObject() : null;
}

/**
 *
 * This is the get method for the deletionReference attribute.
 * @see #setDeletionReference
 * @see #getDeletion
 * @see #setDeletion
 **/
public ObjectReference  getDeletionReference() {
    return deletionReference;
}

/**
 *
 * This is the set method for the deletionReference attribute.
 * @see #getDeletion
 * @see #getDeletionReference
 * @see #setDeletionReference
 **/
public void  setDeletion (final EffChangeAudit effChangeAudit)
        throws wt.util.WTPropertyVetoException, WTException {
    setDeletionReference( effChangeAudit == null ? null : ObjectReference.newObjectReference(effChangeAudit) );
}

/**
 *
 * This is the set method for the deletionReference attribute.
 * @see #getDeletionReference
 * @see #setDeletion
 * @see #getDeletion
 **/
public void  setDeletionReference (final wt.fc.ObjectReference deletionReference)
        throws wt.util.WTPropertyVetoException {
    deletionReferenceValidate( deletionReference );
    this.deletionReference = deletionReference;
}

void deletionReferenceValidate (ObjectReference deletionReference)
        throws wt.util.WTPropertyVetoException {

    // Same rule as for creationReference: only a known class that is not an EffChangeAudit is
    // vetoed.
    if(
            deletionReference != null  &&
            deletionReference.getReferencedClass() != null  &&
            !EffChangeAudit.class.isAssignableFrom(
                deletionReference.getReferencedClass())
      )
      throw
        new wt.util.WTPropertyVetoException(
                                    "wt.introspection.introspectionResource",
                                    introspectionResource.WRONG_TYPE,
                                    new Object[] {
                                        new PropertyDisplayName( CLASSNAME, "deletionReference"),
                                        "ObjectReference"
                                    },
                                    new java.beans.PropertyChangeEvent(
                                                this, "deletionReference",
                                                this.deletionReference, this.deletionReference )
                                );
}

/**
 * This is the get method for the FederatableInfo attribute.
 * @see #setFederatableInfo
 **/
public FederatableInfo  getFederatableInfo() {
    return federatableInfo;
}

/**
 *
 * This is the set method for the FederatableInfo attribute.
 * @see #getFederatableInfo
 **/
public void  setFederatableInfo (final FederatableInfo federatableInfo)
        throws wt.util.WTPropertyVetoException {
    federatableInfoValidate( federatableInfo );
    this.federatableInfo = federatableInfo;
}

void federatableInfoValidate (FederatableInfo federatableInfo)
        throws wt.util.WTPropertyVetoException {

    // federatableInfo is mandatory; null is vetoed with the old and new values in the event.
    if(federatableInfo == null)
      throw
        new wt.util.WTPropertyVetoException(
                                    "wt.fc.fcResource",
                                    fcResource.NULL_VALUE,
                                    new Object[] {
                                        new PropertyDisplayName( CLASSNAME, "federatableInfo")
                                    },
                                    new java.beans.PropertyChangeEvent(
                                                this, "federatableInfo",
                                                this.federatableInfo, federatableInfo )
                                );
}

/**
 * This is the get method for the administrativeLock attribute.
 * @see #setAdministrativeLock
 **/
public AdministrativeLock  getAdministrativeLock() {
    return administrativeLock;
}

/**
 *
 * This is the set method for the administrativeLock attribute.
 * @see #getAdministrativeLock
 **/
public void  setAdministrativeLock (final AdministrativeLock administrativeLock)
        throws wt.util.WTPropertyVetoException {
    administrativeLockValidate( administrativeLock );
    this.administrativeLock = administrativeLock;
}

/**
 * Any lock, including null, is accepted.
 */
void administrativeLockValidate (AdministrativeLock administrativeLock)
        throws wt.util.WTPropertyVetoException {

}

/** Returns the name of this conceptual class.
 *   It doesn't require loading the concrete implementation (which
 *   may be remote) in order to determine the conceptual inheritance.
 *   @see wt.introspection.ClassInfo
 **/
public String getConceptualClassname() {
   return CLASSNAME;
}

/**
 * Returns the ClassInfo for this conceptual class.
 * @see wt.introspection.ClassInfo
 **/
public ClassInfo getClassInfo()  throws WTIntrospectionException {
    return WTIntrospector.getClassInfo( getConceptualClassname() );
}


/** Returns the class display name for this instance.
**/
public String getType() {
   // If introspection fails, a name derived from the conceptual class name is returned, so getType
   // never throws.
   try {
      return getClassInfo().getDisplayName();
   } catch( WTIntrospectionException e ) {
      //... shouldn't happen, but use a default value
      return WTStringUtilities.tail( getConceptualClassname() , '.' );
   }
}

/** Version UID written ahead of the externalized fields. **/
public static final long EXTERNALIZATION_VERSION_UID = 2491857007129960777L;


/**
* This is the Externalizable interface requirement.
**/
public void writeExternal (ObjectOutput output) 
        throws java.io.IOException {
    // The version UID goes first because readExternal reads it first to pick a decoder. Any change
    // to the order or set of fields written below must come with a new EXTERNALIZATION_VERSION_UID
    // and a readOldVersion branch that can still decode the old layout.
    output.writeLong(EXTERNALIZATION_VERSION_UID);

    super.writeExternal(output);

    //...write serializable field instance values 
    output.writeObject( administrativeLock );
    output.writeObject( creationReference );
    output.writeObject( deletionReference );
    output.writeObject( effContextReference );
    // The modifier is written as its string value, not as the object. The reader rebuilds it
    // through EnumeratedTypeUtil and falls back to EffTypeModifier.toEffTypeModifier. A null
    // modifier is written as a null string.
    output.writeObject( (effTypeModifier == null) ? null : effTypeModifier.getStringValue() ); 
    output.writeObject( range );
    output.writeObject( standardTargetReference );
    output.writeObject( targetReference );
    // federatableInfo goes only into non-PDS streams. The reader applies the same PDSObjectInput
    // test, so both sides must change together or every later read shifts by one object. It is
    // also absent from the persistent-store writeExternal below.
    if(!(output instanceof PDSObjectOutput)) {
        output.writeObject( federatableInfo );
    }
}

  /**
   * Used <em>only</em> for proper externalization of evolved subclasses
   **/
  protected void super_writeExternal_UnitEffectivity(ObjectOutput output)
                                     throws IOException {
    // Writes only the parent state, without this class's UID or fields, so an evolved subclass can
    // lay out its own fields after it.
    super.writeExternal (output);
  }

/**
* This is the Externalizable interface requirement.
**/
public void readExternal (ObjectInput input)
        throws java.io.IOException, ClassNotFoundException {

    long encodingVersionUID = input.readLong();
    // This is the top-level entry, so superCalled and complete are both false and readVersion
    // reads the parent state itself.
    readVersion( (UnitEffectivity) this, input, encodingVersionUID, false, false );
}

  /**
   * Used <em>only</em> for proper externalization of evolved subclasses
   **/
  protected void super_readExternal_UnitEffectivity(ObjectInput input)
                                    throws IOException, ClassNotFoundException {
    super.readExternal (input);
  }

/**
 * This is the PersistentObject interface requirement.
 **/
public void writeExternal( PersistentStoreIfc output )
        throws SQLException, DatastoreException {
    super.writeExternal( output );

    // Each column name, class and flag here must match the corresponding readObject call in
    // readExternal(PersistentRetrieveIfc), or the value is stored under one column and read from
    // another.
    output.writeObject( "administrativeLock", administrativeLock, AdministrativeLock.class, false ); 

    output.writeObject( "creationReference", creationReference, ObjectReference.class, true ); 

    output.writeObject( "deletionReference", deletionReference, ObjectReference.class, true ); 

    output.writeObject( "effContextReference", effContextReference, ObjectReference.class, true ); 

    // The column holds toString(), while the stream form holds getStringValue(). On read the
    // column string goes through the constrained-enum lookup with a toEffTypeModifier fallback.
    output.setString( "effTypeModifier", (effTypeModifier == null) ? null : effTypeModifier.toString() ); 

    output.writeObject( "range", range, StringEffRange.class, true ); 

    output.writeObject( "standardTargetReference", standardTargetReference, ObjectReference.class, true ); 

    output.writeObject( "targetReference", targetReference, VersionReference.class, true ); 
}

/**
 * This is the PersistentObject interface requirement.
 **/
public void readExternal( PersistentRetrieveIfc input )
        throws SQLException, DatastoreException {
    super.readExternal( input );

    administrativeLock = (AdministrativeLock)input.readObject( "administrativeLock", administrativeLock, AdministrativeLock.class, false ); 

    creationReference = (ObjectReference)input.readObject( "creationReference", creationReference, ObjectReference.class, true ); 

    deletionReference = (ObjectReference)input.readObject( "deletionReference", deletionReference, ObjectReference.class, true ); 

    effContextReference = (ObjectReference)input.readObject( "effContextReference", effContextReference, ObjectReference.class, true ); 

    String aString = input.getString( "effTypeModifier" );
    // A null column leaves effTypeModifier at whatever value the object already held; it is not
    // cleared.
    if( aString != null ) {
        // The constrained-enum lookup for this class is tried first. toEffTypeModifier is used
        // only when that lookup returns null.
        effTypeModifier = (EffTypeModifier) ClassInfo.getConstrainedEnum( getClass(), "effTypeModifier" , aString );
        //...if enumType not found in resources then backup to hardcoded values 
        if( effTypeModifier == null ) {
            effTypeModifier = EffTypeModifier.toEffTypeModifier( aString );
        }
    }

    range = (StringEffRange)input.readObject( "range", range, StringEffRange.class, true ); 

    standardTargetReference = (ObjectReference)input.readObject( "standardTargetReference", standardTargetReference, ObjectReference.class, true ); 

    targetReference = (VersionReference)input.readObject( "targetReference", targetReference, VersionReference.class, true ); 
}

boolean readVersion2491857007129960777L( ObjectInput input, long encodingVersionUID, boolean superCalled)
        throws IOException, ClassNotFoundException {
        // A true superCalled means the parent state was already consumed from the stream. Reading
        // it again would misalign every field after it.
        if(!superCalled)    
            super.readExternal( input );

    administrativeLock = (AdministrativeLock)input.readObject(); 
    creationReference = (ObjectReference)input.readObject(); 
    deletionReference = (ObjectReference)input.readObject(); 
    effContextReference = (ObjectReference)input.readObject(); 
    String effTypeModifier_string = (String)input.readObject(); 
    try {                                                                       
          // A string that EnumeratedTypeUtil rejects with WTInvalidParameterException is retried
          // through EffTypeModifier.toEffTypeModifier.
          effTypeModifier = (EffTypeModifier)                                   
                            EnumeratedTypeUtil.toEnumeratedType(effTypeModifier_string);
    } catch (WTInvalidParameterException wtipe) {                               
          effTypeModifier = EffTypeModifier.toEffTypeModifier(effTypeModifier_string);
    }       
    range = (StringEffRange)input.readObject(); 
    standardTargetReference = (ObjectReference)input.readObject(); 
    targetReference = (VersionReference)input.readObject(); 
    // This mirrors the instanceof PDSObjectOutput test in writeExternal(ObjectOutput), so PDS
    // streams never carry federatableInfo.
    if(!(input instanceof PDSObjectInput)) {
        federatableInfo = (FederatableInfo)input.readObject(); 
    }
    // True tells the caller that this class and its parent have been read, so the base read is not
    // repeated.
    return( true );
}

  /**
   *  Reads the current version directly; any other version is passed to readOldVersion,
   *  and blobbed objects read that way are flagged for rewrite.
   **/
  protected boolean readVersion (UnitEffectivity thisObject,
                                 ObjectInput input, long encodingVersionUID,
                                 boolean superCalled, boolean complete)
                throws IOException, ClassNotFoundException {

    if( encodingVersionUID == EXTERNALIZATION_VERSION_UID ) {
        // The value of complete is passed as the superCalled argument. From readExternal it is
        // false, so the superclass state is read before this class's fields.
        return readVersion2491857007129960777L( input,  encodingVersionUID, complete);
    } else {
        boolean skipBase = readOldVersion( input,  encodingVersionUID, superCalled, complete );

        // Only objects read from a PDS (blobbed) stream in an older layout are flagged. The
        // rewrite stores them again in the current layout, so the old-version path is not taken on
        // later reads.
        if( input instanceof PDSObjectInput )
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        return( skipBase );
    }
  }

  /**
   *  Delegates to the parent class's readVersion.
   **/
  protected boolean super_readVersion_UnitEffectivity(_UnitEffectivity thisObject,
                                                ObjectInput input, long encodingVersionUID,
                                                boolean superCalled, boolean complete)
                throws IOException, ClassNotFoundException {
    // Lets a subclass hand a UID it does not recognise up to the parent's version dispatch.
    return super.readVersion( thisObject, input, encodingVersionUID, superCalled, complete );
  }

  boolean readOldVersion(ObjectInput input, long encodingVersionUID,
                         boolean superCalled, boolean complete)
                throws IOException, ClassNotFoundException {
    // Every UID other than the current one ends here. With the shown code, an older or foreign
    // layout always fails with InvalidClassException instead of being decoded.
    throw new InvalidClassException( CLASSNAME
                      , "Local class not compatible: stream classdesc externalizationVersionUID="+  encodingVersionUID
                                      +" local class externalizationVersionUID="+ EXTERNALIZATION_VERSION_UID );
  }

}
