/*
 * Holds one variance effectivity record over a left-filled string range, together with its
 * effectivity context, target, type modifier, creation and deletion audit references, federation
 * info and administrative lock. Each public setter runs a matching validate method first, so a
 * vetoed value leaves the old field as it was. State is written in two forms: a versioned stream
 * form through writeExternal(ObjectOutput) and readExternal(ObjectInput), and a named-column form
 * through the persistent store interfaces. The stream reader reads a version number first and lets
 * readVersion choose the field reader, which accepts only the current EXTERNALIZATION_VERSION_UID.
 */
package wt.change2;

import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffRange;
import wt.eff.EffTypeModifier;
import wt.eff.LeftFilledStringEffRange;
import wt.eff.form.MSNEffForm;
import wt.fc.EvolvableHelper;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.WTReference;
import wt.fc.adminlock.AdministrativeLock;
import wt.fc.fcResource;
import wt.introspection.introspectionResource;
import wt.ufid.FederatableInfo;

/**
 * Abstract base whose concrete type is VarianceMSNEffectivity: CLASSNAME names that subclass, and
 * readExternal casts this to it, so reading a stream into any other subclass fails with
 * ClassCastException.
 */
@SuppressWarnings(value={"serial", "rawtypes", "unchecked"})
public abstract class _VarianceMSNEffectivity
  implements MSNEffForm, VarianceEff, java.io.Externalizable
{
  static final long     serialVersionUID = 1;

  static final String   RESOURCE         = "wt.change2.change2Resource";
  // Used for toString, for introspection lookup and as the owner in every veto message's property
  // display name; it names the subclass, not this abstract class.
  static final String   CLASSNAME        = VarianceMSNEffectivity.class.getName();
    
  // Stored as the concrete LeftFilledStringEffRange although getRange and setRange use the wider
  // EffRange type.
  LeftFilledStringEffRange    range;
    
  public EffRange getRange() {
    return  range;
  }
    
  public void setRange( EffRange range )
    throws wt.util.WTPropertyVetoException
  {
    // Validation rejects only null; any other EffRange subtype passes it and then fails the cast
    // below with ClassCastException, still leaving the field unchanged.
    rangeValidate( range );
    this.range = (wt.eff.LeftFilledStringEffRange) range;
  }
    
  void rangeValidate( EffRange range )
    throws wt.util.WTPropertyVetoException
  {
    // The veto event carries the current range as old value and the rejected null as new value.
    if ( range == null ) {
      throw new wt.util.WTPropertyVetoException(
        "wt.fc.fcResource",
        fcResource.NULL_VALUE,
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "range") },
        new java.beans.PropertyChangeEvent(this, "range", this.range, range )
      );
    }
  }
    
  // Required: effContextReferenceValidate rejects null, so once set this field can only be
  // replaced, never cleared.
  ObjectReference effContextReference;
    
  public EffContext getEffContext() {
    // Resolves the referenced object on each call through getObject; null is returned only while
    // no reference has been set.
    return  effContextReference != null ? (EffContext) effContextReference.getObject() : null;
  }
    
  public ObjectReference getEffContextReference() {
    return  effContextReference;
  }
        
  public void setEffContext( EffContext referenced )
    throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    // Passing null builds a null reference, which validation rejects as a missing required
    // attribute, so setEffContext(null) always throws.
    setEffContextReference( referenced == null ? null : ObjectReference.newObjectReference( referenced ) );
  }
    
  public void setEffContextReference( ObjectReference effContextReference )
    throws wt.util.WTPropertyVetoException
  {
    effContextReferenceValidate( effContextReference );
    this.effContextReference = effContextReference;
  }
    
  void effContextReferenceValidate( ObjectReference effContextReference )
    throws wt.util.WTPropertyVetoException
  {
    // A reference whose referenced class is null also counts as missing, not just a null
    // reference.
    if ( effContextReference == null || effContextReference.getReferencedClass() == null ) {
      throw new wt.util.WTPropertyVetoException(
        "wt.introspection.introspectionResource",
        introspectionResource.REQUIRED_ATTRIBUTE,
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "effContextReference") },
        new java.beans.PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference )
      );
    }
    // Reached only when the reference and its class are non-null; rejects a class that is neither
    // EffContext nor one of its subtypes with WRONG_TYPE.
    if ( effContextReference != null && effContextReference.getReferencedClass() != null && !wt.eff.EffContext.class.isAssignableFrom( effContextReference.getReferencedClass() ) ) {
      throw new wt.util.WTPropertyVetoException(
        "wt.introspection.introspectionResource",
        introspectionResource.WRONG_TYPE,
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "effContextReference"), "ObjectReference" },
        new java.beans.PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference )
      );
    }
  }
    
  // Created eagerly, so getPersistInfo is non-null until setPersistInfo is called with null, which
  // is allowed because that setter does no validation.
  PersistInfo thePersistInfo = new PersistInfo();
    
  public PersistInfo getPersistInfo() {
    return  thePersistInfo;
  }

  public void setPersistInfo( PersistInfo thePersistInfo ) {
    this.thePersistInfo = thePersistInfo;
  }
    
  // Required like the context reference; held as ObjectReference although the public accessors use
  // WTReference.
  ObjectReference targetReference;
    
  public wt.eff.EffRecordable getTarget() {
    return  targetReference != null ? (wt.eff.EffRecordable) targetReference.getObject() : null;
  }
    
  public WTReference getTargetReference() {
    return  targetReference;
  }
        
  public void setTarget( wt.eff.EffRecordable referenced )
    throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    // The target is cast to ReportedAgainstIfc before wrapping, so an EffRecordable that does not
    // implement it throws ClassCastException before any validation.
    setTargetReference( referenced == null ? null : ObjectReference.newObjectReference( (ReportedAgainstIfc) referenced ) );
  }
    
  public void setTargetReference( WTReference targetReference )
    throws wt.util.WTPropertyVetoException
  {
    targetReferenceValidate( targetReference );
    // A WTReference that passes validation but is not an ObjectReference fails this cast, leaving
    // the old target in place.
    this.targetReference = (ObjectReference) targetReference;
  }
    
  void targetReferenceValidate( WTReference targetReference )
    throws wt.util.WTPropertyVetoException
  {
    if ( targetReference == null || targetReference.getReferencedClass() == null ) {
      throw new wt.util.WTPropertyVetoException(
        "wt.introspection.introspectionResource",
        introspectionResource.REQUIRED_ATTRIBUTE,
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "targetReference") },
        new java.beans.PropertyChangeEvent(this, "targetReference", targetReference, targetReference )
      );
    }
    if ( targetReference != null && targetReference.getReferencedClass() != null && !wt.eff.EffRecordable.class.isAssignableFrom( targetReference.getReferencedClass() ) ) {
      throw new wt.util.WTPropertyVetoException(
        "wt.introspection.introspectionResource",
        introspectionResource.WRONG_TYPE,
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "targetReference"), "ObjectReference" },
        new java.beans.PropertyChangeEvent(this, "targetReference", targetReference, targetReference )
      );
    }
  }
    
  EffTypeModifier effTypeModifier;
    
  public EffTypeModifier getEffTypeModifier() {
    return  effTypeModifier;
  }
    
  public void setEffTypeModifier( EffTypeModifier effTypeModifier )
    throws wt.util.WTPropertyVetoException
  {
    effTypeModifierValidate( effTypeModifier );
    this.effTypeModifier = effTypeModifier;
  }
    
  // Empty, so any modifier, including null, is accepted.
  void effTypeModifierValidate( EffTypeModifier effTypeModifier )
    throws wt.util.WTPropertyVetoException
  {
  }
    
  ObjectReference creationReference;
    
  public EffChangeAudit getCreation() {
    return  creationReference != null ? (EffChangeAudit) creationReference.getObject() : null;
  }
    
  public ObjectReference getCreationReference() {
    return  creationReference;
  }
        
  public void setCreation( EffChangeAudit referenced )
    throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    setCreationReference( referenced == null ? null : ObjectReference.newObjectReference( referenced ) );
  }
    
  public void setCreationReference( ObjectReference creationReference )
    throws wt.util.WTPropertyVetoException
  {
    creationReferenceValidate( creationReference );
    this.creationReference = creationReference;
  }
    
  void creationReferenceValidate( ObjectReference creationReference )
    throws wt.util.WTPropertyVetoException
  {
    // Creation is optional: null, or a reference with no class, passes; only a class outside
    // EffChangeAudit is rejected.
    if ( creationReference != null && creationReference.getReferencedClass() != null && !wt.eff.EffChangeAudit.class.isAssignableFrom( creationReference.getReferencedClass() ) ) {
      throw new wt.util.WTPropertyVetoException(
        "wt.introspection.introspectionResource",
        introspectionResource.WRONG_TYPE,
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "creationReference"), "ObjectReference" },
        new java.beans.PropertyChangeEvent(this, "creationReference", creationReference, creationReference )
      );
    }
  }
    
  ObjectReference deletionReference;
    
  public EffChangeAudit getDeletion() {
    return  deletionReference != null ? (EffChangeAudit) deletionReference.getObject() : null;
  }
    
  public ObjectReference getDeletionReference() {
    return  deletionReference;
  }
        
  public void setDeletion( EffChangeAudit referenced )
    throws wt.util.WTPropertyVetoException, wt.util.WTException
  {
    setDeletionReference( referenced == null ? null : ObjectReference.newObjectReference( referenced ) );
  }
    
  public void setDeletionReference( ObjectReference deletionReference )
    throws wt.util.WTPropertyVetoException
  {
    deletionReferenceValidate( deletionReference );
    this.deletionReference = deletionReference;
  }
    
  void deletionReferenceValidate( ObjectReference deletionReference )
    throws wt.util.WTPropertyVetoException
  {
    // Same optional rule as creation: only a referenced class that is not an EffChangeAudit is
    // vetoed.
    if ( deletionReference != null && deletionReference.getReferencedClass() != null && !wt.eff.EffChangeAudit.class.isAssignableFrom( deletionReference.getReferencedClass() ) ) {
      throw new wt.util.WTPropertyVetoException(
        "wt.introspection.introspectionResource",
        introspectionResource.WRONG_TYPE,
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "deletionReference"), "ObjectReference" },
        new java.beans.PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference )
      );
    }
  }
    
  FederatableInfo federatableInfo;
    
  public FederatableInfo getFederatableInfo() {
    return  federatableInfo;
  }
    
  public void setFederatableInfo( FederatableInfo federatableInfo )
    throws wt.util.WTPropertyVetoException
  {
    federatableInfoValidate( federatableInfo );
    this.federatableInfo = federatableInfo;
  }
    
  void federatableInfoValidate( FederatableInfo federatableInfo )
    throws wt.util.WTPropertyVetoException
  {
    // Required non-null on set, though the field itself starts as null until a setter or stream
    // read assigns it.
    if ( federatableInfo == null ) {
      throw new wt.util.WTPropertyVetoException(
        "wt.fc.fcResource",
        fcResource.NULL_VALUE,
        new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "federatableInfo") },
        new java.beans.PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, federatableInfo )
      );
    }
  }
    
  AdministrativeLock administrativeLock;
    
  public AdministrativeLock getAdministrativeLock() {
    return  administrativeLock;
  }
    
  public void setAdministrativeLock( AdministrativeLock administrativeLock )
    throws wt.util.WTPropertyVetoException
  {
    administrativeLockValidate( administrativeLock );
    this.administrativeLock = administrativeLock;
  }
    
  // Empty, so any lock value, including null, is accepted.
  void administrativeLockValidate( AdministrativeLock administrativeLock )
    throws wt.util.WTPropertyVetoException
  {
  }
    
  public String toString() {
    return getConceptualClassname();
  }
    
  public String getConceptualClassname() {
    return CLASSNAME;
  }
    
  public wt.introspection.ClassInfo getClassInfo()
    throws wt.introspection.WTIntrospectionException
  {
    return wt.introspection.WTIntrospector.getClassInfo( getConceptualClassname() );
  }
      
  // Prefers the introspected display name; if introspection fails it falls back to the text after
  // the last dot, e.g. "wt.change2.VarianceMSNEffectivity" gives "VarianceMSNEffectivity".
  public String getType() {
    try {
      return getClassInfo().getDisplayName();
    } catch ( wt.introspection.WTIntrospectionException wte ) {
      return wt.util.WTStringUtilities.tail( getConceptualClassname(), '.' );
    }
  }
    
  // <----- Equals / HashCode -----> /
  public boolean equals( Object anObject ) {
    // equals and hashCode both delegate to PersistenceHelper, which keeps them consistent with
    // each other; changing one without the other would break hashed collections.
    return wt.fc.PersistenceHelper.equals(this, anObject);
  }
    
  public int hashCode() {
    return wt.fc.PersistenceHelper.hashCode(this);
  }
    
  // <----- Externalization -----> /
    
  public static final long EXTERNALIZATION_VERSION_UID = 2206392358652504110L;
    
  public void writeExternal( java.io.ObjectOutput output )
    throws java.io.IOException
  {
      // The version goes first because readExternal reads it before any field to pick the matching
      // reader.
      output.writeLong( EXTERNALIZATION_VERSION_UID );
    // Field order here must match readVersion2206392358652504110L exactly; reordering, adding or
    // removing a field needs the reader changed and the version UID changed together.
    output.writeObject(administrativeLock);
    output.writeObject(creationReference);
    output.writeObject(deletionReference);
    output.writeObject(effContextReference);
    // The modifier travels as its string value and is turned back into an EffTypeModifier on read.
    output.writeObject(effTypeModifier == null ? null : effTypeModifier.getStringValue());
    output.writeObject(range);
    output.writeObject(targetReference);
    output.writeObject(thePersistInfo);
    // Federation info is left out for persistent-store output; the reader mirrors this by skipping
    // it for PDSObjectInput.
    if ( !( output instanceof wt.pds.PDSObjectOutput) ) {
      output.writeObject(federatableInfo);
    }
  }
    
  public void readExternal( java.io.ObjectInput input )
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    long read_version = input.readLong();
    // Both flags are false, so the chosen version reader assigns the fields of this object from
    // the stream.
    readVersion( (VarianceMSNEffectivity) this, input, read_version, false, false);
  }
    
  // <----- Externalization method for PDSObjectOutput -----> /
    
  public void writeExternal( wt.pds.PersistentStoreIfc p )
    throws java.sql.SQLException, wt.pom.DatastoreException
  {
    // The column form has no federatableInfo column; administrativeLock is the only field written
    // with a false final flag.
    p.writeObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
    p.writeObject("creationReference", creationReference, wt.fc.ObjectReference.class, true);
    p.writeObject("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
    p.writeObject("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
    // Written with toString here, while the stream form uses getStringValue; the store reader
    // resolves this column through the class's constrained enum first.
    p.setString("effTypeModifier", effTypeModifier == null ? null : effTypeModifier.toString());
    p.writeObject("range", range, wt.eff.LeftFilledStringEffRange.class, true);
    p.writeObject("targetReference", targetReference, wt.fc.ObjectReference.class, true);
    p.writeObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
  }
    
  public void readExternal( wt.pds.PersistentRetrieveIfc p )
    throws java.sql.SQLException, wt.pom.DatastoreException{
    administrativeLock = (wt.fc.adminlock.AdministrativeLock)p.readObject("administrativeLock", administrativeLock, wt.fc.adminlock.AdministrativeLock.class, false);
    creationReference = (wt.fc.ObjectReference) p.readObject("creationReference", creationReference, wt.fc.ObjectReference.class, true);
    deletionReference = (wt.fc.ObjectReference) p.readObject("deletionReference", deletionReference, wt.fc.ObjectReference.class, true);
    effContextReference = (wt.fc.ObjectReference) p.readObject("effContextReference", effContextReference, wt.fc.ObjectReference.class, true);
    // A null column leaves effTypeModifier unchanged, since there is no branch that clears it.
    String enumStr = null;
    enumStr = p.getString("effTypeModifier");
    if( enumStr != null ) {
      // Looks the string up as a constrained enum value for this class's effTypeModifier property
      // first, falling back to the general EffTypeModifier conversion if that finds nothing.
      effTypeModifier = (EffTypeModifier)wt.introspection.ClassInfo.getConstrainedEnum(
        getClass(), "effTypeModifier", enumStr);
      if (effTypeModifier == null) {
        effTypeModifier = EffTypeModifier.toEffTypeModifier( enumStr );
      }
    }
    range = (wt.eff.LeftFilledStringEffRange) p.readObject("range", range, wt.eff.LeftFilledStringEffRange.class, true);
    targetReference = (wt.fc.ObjectReference) p.readObject("targetReference", targetReference, wt.fc.ObjectReference.class, true);
    thePersistInfo = (wt.fc.PersistInfo) p.readObject("thePersistInfo", thePersistInfo, wt.fc.PersistInfo.class, true);
  }
    
  boolean readVersion2206392358652504110L( java.io.ObjectInput input, long classVersionUID, boolean returnValueOnly)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    {
      administrativeLock = (AdministrativeLock) input.readObject();
      creationReference = (ObjectReference) input.readObject();
      deletionReference = (ObjectReference) input.readObject();
      effContextReference = (ObjectReference) input.readObject();
      // Reads the modifier string at the same position the writer put it: after
      // effContextReference and before range.
      String tmpStr = (String) input.readObject();
      try {
        // If the generic enumerated-type conversion rejects the string with
        // WTInvalidParameterException, the EffTypeModifier factory is tried directly instead.
        effTypeModifier = (EffTypeModifier)wt.fc.EnumeratedTypeUtil.toEnumeratedType(tmpStr);
      } catch (wt.util.WTInvalidParameterException wtipe) {
        effTypeModifier = EffTypeModifier.toEffTypeModifier( tmpStr );
      }
      range = (LeftFilledStringEffRange) input.readObject();
      targetReference = (ObjectReference) input.readObject();
      thePersistInfo = (PersistInfo) input.readObject();
      // Matches the writer: federatableInfo is present in the stream only when it was not written
      // to a persistent store.
      if ( !(input instanceof wt.pds.PDSObjectInput) ) {
        federatableInfo = (FederatableInfo) input.readObject();
      }
    }
    return true;
  }
    
  protected boolean readVersion( VarianceMSNEffectivity thisObject, java.io.ObjectInput input, long classVersionUID, boolean passOverOnly, boolean returnValueOnly )
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    boolean result = false;
    // Only an exact match with the current version UID takes the field reader above.
    if ( classVersionUID == EXTERNALIZATION_VERSION_UID ) {
      return readVersion2206392358652504110L( input, classVersionUID, returnValueOnly );
    } else {
      // Every other version goes to readOldVersion.
      result = readOldVersion( input, classVersionUID, passOverOnly, returnValueOnly );
      if ( input instanceof wt.pds.PDSObjectInput) {
        EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
      }
      return result;
    }
  }
    
  boolean readOldVersion( java.io.ObjectInput input, long classVersionUID, boolean passOverOnly, boolean returnValueOnly)
    throws java.io.IOException, java.lang.ClassNotFoundException
  {
    // The message names both UIDs; for example a stream written with version 1 reports 1 against
    // the local value 2206392358652504110.
    String errorStr ="Local class not compatible: " +
                                "stream classdesc externalizationVersionUID=" +
                                classVersionUID + " local class externalizationVersionUID="
                                + EXTERNALIZATION_VERSION_UID;
    throw new java.io.InvalidClassException(CLASSNAME, errorStr);
  }

}
