package wt.eff;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.InvalidClassException;

import wt.eff.form.SerialEffForm;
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
import wt.ufid.FederatableInfo;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;

/**
 * Generated base for PendingSerialNumberEffectivity that holds all of its state in package-private
 * fields. The state is serialized two ways: as a versioned stream through Externalizable, and as
 * named columns through the PDS store and retrieve methods. Any new field must be added to both
 * paths.
 */
public abstract class _PendingSerialNumberEffectivity
   implements SerialEffForm, wt.eff.PendingEff, Externalizable {


   static final long serialVersionUID = 1;


   static final String RESOURCE = "wt.eff.effResource";


   /**
    * This resolves to the concrete subclass name. It is used in veto messages, in introspection
    * lookups and in version-mismatch errors.
    */
   static final String CLASSNAME = wt.eff.PendingSerialNumberEffectivity.class.getName();


   /**
    * The range of serial numbers to which this effectivity applies.
    **/

   LeftFilledStringEffRange range;


   /**
    * Gets the value of the range attribute.
    *
    * @return <I>LeftFilledStringEffRange</I>
    **/

   public EffRange getRange() {
      return this.range;
   }


   /**
    * Sets the range of serial numbers to which this effectivity applies.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setRange(EffRange _newRange)
    throws wt.util.WTPropertyVetoException {

      // Validation runs before assignment, so a veto leaves the current range in place. The same
      // pattern holds for every setter here.
      rangeValidate(_newRange);
      // The validator checks only for null, so a non-null EffRange of another class passes
      // validation and then fails this cast with ClassCastException.
      this.range = (LeftFilledStringEffRange)_newRange;
   }


   /**
    * Checks the inputs to setRange for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the range is null.
    **/

   void rangeValidate(EffRange _newRange)
    throws wt.util.WTPropertyVetoException {

      // A null range is vetoed. Once set, the range cannot be cleared through this setter.
      if (_newRange == null)
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
         new Object[] { new PropertyDisplayName(CLASSNAME, "range") },
         new PropertyChangeEvent(this, "range", this.range, _newRange));
   }


   /**
    * Returns the object to which the effContextReference attribute refers, or null if there is no reference.
    *
    * @return <I>EffContext</I>
    **/

   public EffContext getEffContext() {
            return (this.effContextReference != null) ? (EffContext)this.effContextReference.getObject() : null;
        }


   /**
    * Returns the effContextReference attribute.
    *
    * @return <I>ObjectReference</I>
    **/

   public wt.fc.ObjectReference getEffContextReference() {
            return this.effContextReference;
        }


   /**
    * Calls setEffContextReference(ObjectReference effContextReference) with a constructed ObjectReference (if the
    * argument is null then <code>effContextReference</code> is also null).
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setEffContext(EffContext _newEffContext)
    throws wt.util.WTPropertyVetoException, wt.util.WTException {

            // A null argument is passed on as a null reference, which effContextReferenceValidate
            // vetoes, so setEffContext(null) throws instead of clearing the field.
            setEffContextReference( (_newEffContext == null) ?
                                  null :
                                  wt.fc.ObjectReference.newObjectReference(_newEffContext));
        }


   /**
    * Reference to the effectivity context.
    **/

   ObjectReference effContextReference;


   /**
    * Sets the value of the effContextReference attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setEffContextReference(ObjectReference _newEffContextReference)
    throws wt.util.WTPropertyVetoException {

            effContextReferenceValidate(_newEffContextReference);
            this.effContextReference = _newEffContextReference;
        }


   /**
    * Checks the inputs to setEffContextReference for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the reference is null, has no referenced class, or does not refer to an EffContext.
    **/

   void effContextReferenceValidate(ObjectReference _newObjectReference)
    throws wt.util.WTPropertyVetoException {

            // A null reference, or one with no referenced class, is vetoed. The event carries the
            // current value as both old and new value.
            if (_newObjectReference == null || _newObjectReference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
                new Object [] { new PropertyDisplayName(CLASSNAME, "effContextReference")
            },
            new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));

            if (_newObjectReference != null) {
            // The referenced class must be EffContext or a subtype of it.
            if (_newObjectReference != null && _newObjectReference.getReferencedClass() != null && !(wt.eff.EffContext.class.isAssignableFrom(_newObjectReference.getReferencedClass())))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                                                 new Object[] {
                    new PropertyDisplayName(CLASSNAME, "effContextReference"), "ObjectReference",
                },
                new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
            }
        }


   /**
    * This attribute provides the object that describes how and where information pertaining to this Effectivity is
    * persistently stored.
    **/

   PersistInfo thePersistInfo = new PersistInfo();


   /**
    * Gets the value of the persistInfo attribute.
    *
    * @return <I>PersistInfo</I>
    **/

   public PersistInfo getPersistInfo() {
      return this.thePersistInfo;
   }


   /**
    * Sets the value of the persistInfo attribute.
    **/

   public void setPersistInfo(PersistInfo _newPersistInfo) {

      // There is no validation here, so null is accepted even though the field starts as a new
      // PersistInfo.
      this.thePersistInfo = _newPersistInfo;
   }


   /**
    * Indicates whether or not this record has been processed.
    **/

   boolean processed = false;


   /**
    * Gets the value of the processed attribute.
    *
    * @return <I>boolean</I>
    **/

   public boolean isProcessed() {
      return this.processed;
   }


   /**
    * Sets the value of the processed attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setProcessed(boolean _newProcessed)
    throws wt.util.WTPropertyVetoException {

      // processedValidate is empty, so every value is accepted.
      processedValidate(_newProcessed);
      this.processed = _newProcessed;
   }


   /**
    * Checks the inputs to setProcessed for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   void processedValidate(boolean _newBoolean)
    throws wt.util.WTPropertyVetoException {
   }


   /**
    * Defines which versions of the target and/or the context that this record applies to.
    **/

   PropagationOptions propagationOptions;


   /**
    * Gets the value of the propagationOptions attribute.
    *
    * @return <I>PropagationOptions</I>
    **/

   public PropagationOptions getPropagationOptions() {
      return this.propagationOptions;
   }


   /**
    * Sets the value of the propagationOptions attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setPropagationOptions(PropagationOptions _newPropagationOptions)
    throws wt.util.WTPropertyVetoException {

      propagationOptionsValidate(_newPropagationOptions);
      this.propagationOptions = _newPropagationOptions;
   }


   /**
    * Checks the inputs to setPropagationOptions for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the options are null.
    **/

   void propagationOptionsValidate(PropagationOptions _newPropagationOptions)
    throws wt.util.WTPropertyVetoException {

      if (_newPropagationOptions == null)
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
         new Object[] { new PropertyDisplayName(CLASSNAME, "propagationOptions") },
         new PropertyChangeEvent(this, "propagationOptions", this.propagationOptions, _newPropagationOptions));
   }


   /**
    * Returns the object to which the targetReference attribute refers, or null if there is no reference.
    *
    * @return <I>EffRecordable</I>
    **/

   public EffRecordable getTarget() {
            return (this.targetReference != null) ? (EffRecordable)this.targetReference.getObject() : null;
        }


   /**
    * Returns the targetReference attribute.
    *
    * @return <I>WTReference</I>
    **/

   public wt.fc.WTReference getTargetReference() {
            return this.targetReference;
        }


   /**
    * Calls setTargetReference(WTReference targetReference) with a constructed ObjectReference (if the argument is
    * null then <code>targetReference</code> is also null).
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setTarget(EffRecordable _newEffRecordable)
    throws wt.util.WTPropertyVetoException, wt.util.WTException {

            // The argument is cast to ChangeRecordIfc before the reference is built, so an
            // EffRecordable that is not a ChangeRecordIfc fails with ClassCastException. A null
            // argument ends in a veto from targetReferenceValidate.
            setTargetReference( (_newEffRecordable == null) ?
                                  null :
                                      wt.fc.ObjectReference.newObjectReference((wt.change2.ChangeRecordIfc)_newEffRecordable) );
        }


   /**
    * Reference to the target of this effectivity.
    **/

   ObjectReference targetReference;


   /**
    * Sets the value of the targetReference attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setTargetReference(WTReference _newObjectReference)
    throws wt.util.WTPropertyVetoException {

            targetReferenceValidate(_newObjectReference);
            // Validation accepts any WTReference to an EffRecordable, but only an ObjectReference
            // survives this cast.
            this.targetReference = (ObjectReference)_newObjectReference;
        }


   /**
    * Checks the inputs to setTargetReference for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the reference is null, has no referenced class, or does not refer to an EffRecordable.
    **/

   void targetReferenceValidate(WTReference _newWTReference)
    throws wt.util.WTPropertyVetoException {

            // A null reference, or one with no referenced class, is vetoed, so the target cannot
            // be cleared.
            if (_newWTReference == null || _newWTReference.getReferencedClass() == null)
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE,
                new Object [] { new PropertyDisplayName(CLASSNAME, "targetReference")
            },
            new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));

            if (_newWTReference != null) {
            // The referenced class must be EffRecordable or a subtype of it.
            if (_newWTReference != null && _newWTReference.getReferencedClass() != null && !(wt.eff.EffRecordable.class.isAssignableFrom(_newWTReference.getReferencedClass())))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                                                 new Object[] {
                    new PropertyDisplayName(CLASSNAME, "targetReference"), "ObjectReference",
                },
                new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
            }
        }


   /**
    * Enumerated type modifier of this effectivity.
    **/

   EffTypeModifier effTypeModifier;


   /**
    * Gets the value of the effTypeModifier attribute.
    *
    * @return <I>EffTypeModifier</I>
    **/

   public EffTypeModifier getEffTypeModifier() {
      return this.effTypeModifier;
   }


   /**
    * Sets the value of the effTypeModifier attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setEffTypeModifier(EffTypeModifier _newEffTypeModifier)
    throws wt.util.WTPropertyVetoException {

      // effTypeModifierValidate is empty, so null is accepted.
      effTypeModifierValidate(_newEffTypeModifier);
      this.effTypeModifier = _newEffTypeModifier;
   }


   /**
    * Checks the inputs to setEffTypeModifier for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   void effTypeModifierValidate(EffTypeModifier _newEffTypeModifier)
    throws wt.util.WTPropertyVetoException {
   }


   /**
    * Returns the object to which the creationReference attribute refers, or null if there is no reference.
    *
    * @return <I>EffChangeAudit</I>
    **/

   public EffChangeAudit getCreation() {
            return (this.creationReference != null) ? (EffChangeAudit)this.creationReference.getObject() : null;
        }


   /**
    * Returns the creationReference attribute.
    *
    * @return <I>ObjectReference</I>
    **/

   public wt.fc.ObjectReference getCreationReference() {
            return this.creationReference;
        }


   /**
    * Calls setCreationReference(ObjectReference creationReference) with a constructed ObjectReference (if the
    * argument is null then <code>creationReference</code> is also null).
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setCreation(EffChangeAudit _newEffChangeAudit)
    throws wt.util.WTPropertyVetoException, wt.util.WTException {

            setCreationReference( (_newEffChangeAudit == null) ?
                                  null :
                                  wt.fc.ObjectReference.newObjectReference(_newEffChangeAudit));
        }


   /**
    * Reference to the audit record of the creation.
    **/

   ObjectReference creationReference;


   /**
    * Sets the value of the creationReference attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setCreationReference(ObjectReference _newCreationReference)
    throws wt.util.WTPropertyVetoException {

            creationReferenceValidate(_newCreationReference);
            this.creationReference = _newCreationReference;
        }


   /**
    * Checks the inputs to setCreationReference for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the reference does not refer to an EffChangeAudit.
    **/

   void creationReferenceValidate(ObjectReference _newObjectReference)
    throws wt.util.WTPropertyVetoException {

            // Null is allowed here, unlike for the context and target references. Only a reference
            // to a class that is not an EffChangeAudit is vetoed.
            if (_newObjectReference != null && _newObjectReference.getReferencedClass() != null && !(wt.eff.EffChangeAudit.class.isAssignableFrom(_newObjectReference.getReferencedClass())))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                                                 new Object[] {
                    new PropertyDisplayName(CLASSNAME, "creationReference"), "ObjectReference",
                },
                new PropertyChangeEvent(this, "creationReference", creationReference, creationReference));
        }


   /**
    * Returns the object to which the deletionReference attribute refers, or null if there is no reference.
    *
    * @return <I>EffChangeAudit</I>
    **/

   public EffChangeAudit getDeletion() {
            return (this.deletionReference != null) ? (EffChangeAudit)this.deletionReference.getObject() : null;
        }


   /**
    * Returns the deletionReference attribute.
    *
    * @return <I>ObjectReference</I>
    **/

   public wt.fc.ObjectReference getDeletionReference() {
            return this.deletionReference;
        }


   /**
    * Calls setDeletionReference(ObjectReference deletionReference) with a constructed ObjectReference (if the
    * argument is null then <code>deletionReference</code> is also null).
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setDeletion(EffChangeAudit _newEffChangeAudit)
    throws wt.util.WTPropertyVetoException, wt.util.WTException {

            setDeletionReference( (_newEffChangeAudit == null) ?
                                  null :
                                  wt.fc.ObjectReference.newObjectReference(_newEffChangeAudit));
        }


   /**
    * Reference to the audit record of the deletion.
    **/

   ObjectReference deletionReference;


   /**
    * Sets the value of the deletionReference attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setDeletionReference(ObjectReference _newDeletionReference)
    throws wt.util.WTPropertyVetoException {

            deletionReferenceValidate(_newDeletionReference);
            this.deletionReference = _newDeletionReference;
        }


   /**
    * Checks the inputs to setDeletionReference for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the reference does not refer to an EffChangeAudit.
    **/

   void deletionReferenceValidate(ObjectReference _newObjectReference)
    throws wt.util.WTPropertyVetoException {

            // As with creationReference, null is accepted and only the referenced class is
            // checked.
            if (_newObjectReference != null && _newObjectReference.getReferencedClass() != null && !(wt.eff.EffChangeAudit.class.isAssignableFrom(_newObjectReference.getReferencedClass())))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE,
                                                 new Object[] {
                    new PropertyDisplayName(CLASSNAME, "deletionReference"), "ObjectReference",
                },
                new PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference));
        }


   /**
    * Federation information of this object.
    **/

   FederatableInfo federatableInfo;


   /**
    * Gets the value of the federatableInfo attribute.
    *
    * @return <I>FederatableInfo</I>
    **/

   public FederatableInfo getFederatableInfo() {
      return this.federatableInfo;
   }


   /**
    * Sets the value of the federatableInfo attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setFederatableInfo(FederatableInfo _newFederatableInfo)
    throws wt.util.WTPropertyVetoException {

      federatableInfoValidate(_newFederatableInfo);
      this.federatableInfo = _newFederatableInfo;
   }


   /**
    * Checks the inputs to setFederatableInfo for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the info is null.
    **/

   void federatableInfoValidate(FederatableInfo _newFederatableInfo)
    throws wt.util.WTPropertyVetoException {

      // A null federatableInfo is vetoed, but the field itself starts as null and a PDS read never
      // sets it.
      if (_newFederatableInfo == null)
         throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE,
         new Object[] { new PropertyDisplayName(CLASSNAME, "federatableInfo") },
         new PropertyChangeEvent(this, "federatableInfo", this.federatableInfo, _newFederatableInfo));
   }


   /**
    * Attribute used to lock an object.
    **/

   AdministrativeLock administrativeLock;


   /**
    * Gets the value of the administrativeLock attribute.
    *
    * @return <I>AdministrativeLock</I>
    **/

   public AdministrativeLock getAdministrativeLock() {
      return this.administrativeLock;
   }


   /**
    * Sets the value of the administrativeLock attribute.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   public void setAdministrativeLock(AdministrativeLock _newAdministrativeLock)
    throws wt.util.WTPropertyVetoException {

      // administrativeLockValidate is empty, so null is accepted.
      administrativeLockValidate(_newAdministrativeLock);
      this.administrativeLock = _newAdministrativeLock;
   }


   /**
    * Checks the inputs to setAdministrativeLock for validity.
    * @throws WTPropertyVetoException
    *             Thrown if the new value is not valid.
    **/

   void administrativeLockValidate(AdministrativeLock _newAdministrativeLock)
    throws wt.util.WTPropertyVetoException {
   }


   /**
    * Externalizable creates the concrete object through a public no-argument constructor and then
    * fills its fields in readExternal.
    */
   public _PendingSerialNumberEffectivity() {
   }


   /**
    * Returns a String representation of this Object.
    * @return String
    **/

   public String toString() {

      // Only the class name is returned, not any attribute values.
      return getConceptualClassname();
   }


   /**
    * Getter for the fully qualified name of the class that this object represents.
    *
    * @return String
    **/

   public String getConceptualClassname() {

      return CLASSNAME;
   }


   /**
    * @exception WTIntrospectionException
    * @return ClassInfo
    **/

   public ClassInfo getClassInfo()
    throws WTIntrospectionException {

      return WTIntrospector.getClassInfo(getConceptualClassname());
   }


   /**
    * @return String
    **/

   public String getType() {

      try {
         return getClassInfo().getDisplayName();
      }
      catch (WTIntrospectionException exception) {
         // If introspection fails, the display name falls back to the tail of the class name at
         // '.'.
         return WTStringUtilities.tail(getConceptualClassname(), '.');
      }
   }


   /**
    * Returns true if this object and the given object have the same value.
    * @param that the object you want to compare to
    * @return boolean
    **/

   public boolean equals(java.lang.Object that) {

      // Equality is decided by PersistenceHelper, not by the fields. Keep this delegation paired
      // with hashCode.
      return PersistenceHelper.equals(this, that);
   }


   /**
    * Returns a value for this object that is consistent with boolean equals() and is non-transient.
    * @return int
    **/

   public int hashCode() {

      // This must stay consistent with equals, which also delegates to PersistenceHelper.
      return PersistenceHelper.hashCode(this);
   }


   /**
    * Writes the version number and the attributes of this object to the given stream.
    * @param _out the stream to write to
    * @exception IOException
    **/

   public void writeExternal(java.io.ObjectOutput _out)
    throws java.io.IOException {

      // The version UID goes first because readExternal reads it before anything else and uses it
      // to choose the reader. The writes below must stay in the same order and use the same types
      // as readVersion_6463296411078513787L, or every later field will be misread.
      _out.writeLong(EXTERNALIZATION_VERSION_UID);
      _out.writeObject(administrativeLock);
      _out.writeObject(creationReference);
      _out.writeObject(deletionReference);
      _out.writeObject(effContextReference);
      // The enum is written by its string value, and a null modifier is written as null. The
      // reader turns the string back into an enum and falls back to toEffTypeModifier when the
      // general lookup rejects it.
      _out.writeObject((effTypeModifier == null)?null:effTypeModifier.getStringValue());
      _out.writeBoolean(processed);
      _out.writeObject(propagationOptions);
      _out.writeObject(range);
      _out.writeObject(targetReference);
      _out.writeObject(thePersistInfo);

      // federatableInfo goes into the stream only for non-PDS output. The reader skips it under
      // the same condition, so the two checks must change together. The PDS store path never
      // writes this field at all.
      if (!(_out instanceof PDSObjectOutput)) {
         _out.writeObject(((FederatableInfo)federatableInfo));
      }

   }


   /**
    * Reads the version number and the attributes of this object from the given stream.
    * @param _in the stream to read from
    * @exception IOException
    * @exception ClassNotFoundException
    **/

   public void readExternal(java.io.ObjectInput _in)
    throws java.io.IOException,
   java.lang.ClassNotFoundException {

      long _version = _in.readLong();
      // The cast assumes every instance is a PendingSerialNumberEffectivity. Both flags are false,
      // so this is a full read of this class's own data.
      readVersion((wt.eff.PendingSerialNumberEffectivity)this, _in, _version, false, false);
   }


   /**
    * This is the method that PDS calls when it stores an object into the
    database.
    * @param store an object describing how to write to the database
    **/

   public void writeExternal(PersistentStoreIfc store)
    throws java.sql.SQLException, wt.pom.DatastoreException {

      // Columns are matched by name, so these names must stay identical to the ones in
      // readExternal(PersistentRetrieveIfc). federatableInfo has no column.
      store.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);

      store.writeObject("creationReference", creationReference, ObjectReference.class, true);

      store.writeObject("deletionReference", deletionReference, ObjectReference.class, true);

      store.writeObject("effContextReference", effContextReference, ObjectReference.class, true);

      // This column stores toString(), whereas the stream path writes getStringValue().
      // readExternal(PersistentRetrieveIfc) resolves the column through getConstrainedEnum first.
      store.setString("effTypeModifier", (effTypeModifier == null)?null:effTypeModifier.toString());

      store.setBoolean("processed", processed);

      store.writeObject("propagationOptions", propagationOptions, PropagationOptions.class, true);

      store.writeObject("range", range, LeftFilledStringEffRange.class, true);

      store.writeObject("targetReference", targetReference, ObjectReference.class, true);

      store.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }


   /**
    * This is the method that PDS calls when it initializes an object from a row in the database.
    * @param retrieve an object describing how to read from the database
    **/

   public void readExternal(PersistentRetrieveIfc retrieve)
    throws java.sql.SQLException, wt.pom.DatastoreException {

      // Each column is read by the same name and class it was stored under.
      administrativeLock = (AdministrativeLock)retrieve.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);

      creationReference = (ObjectReference)retrieve.readObject("creationReference", creationReference, ObjectReference.class, true);

      deletionReference = (ObjectReference)retrieve.readObject("deletionReference", deletionReference, ObjectReference.class, true);

      effContextReference = (ObjectReference)retrieve.readObject("effContextReference", effContextReference, ObjectReference.class, true);

      // A null column leaves effTypeModifier unchanged instead of clearing it.
      String _effTypeModifier = retrieve.getString("effTypeModifier");
      if (_effTypeModifier != null) {
         // The constrained-enum lookup for this attribute is tried first. toEffTypeModifier is
         // used only when that lookup returns null.
         effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum (getClass(), "effTypeModifier",_effTypeModifier);
         if (effTypeModifier == null) {
            effTypeModifier = EffTypeModifier.toEffTypeModifier(_effTypeModifier);
         }
      }

      processed = retrieve.getBoolean("processed");

      propagationOptions = (PropagationOptions)retrieve.readObject("propagationOptions", propagationOptions, PropagationOptions.class, true);

      range = (LeftFilledStringEffRange)retrieve.readObject("range", range, LeftFilledStringEffRange.class, true);

      targetReference = (ObjectReference)retrieve.readObject("targetReference", targetReference, ObjectReference.class, true);

      thePersistInfo = (PersistInfo)retrieve.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
   }




   /**
    * The value is the first long of every stream form and names the reader method below. Changing
    * the written field layout needs a new value, because any other value goes to readOldVersion,
    * which throws.
    */
   public static final long EXTERNALIZATION_VERSION_UID = -6463296411078513787L;


   /**
    * Reads the attributes written in the current externalization version.
    * @param _in The ObjectInput to read from
    * @param _version The version number to process
    * @param _skipSuper If true, do not call superclass readExternal
    * @exception IOException
    * @exception ClassNotFoundException
    **/

   boolean readVersion_6463296411078513787L(java.io.ObjectInput _in, long _version, boolean _skipSuper)
    throws java.io.IOException, java.lang.ClassNotFoundException {

      // The reads must mirror the write order in writeExternal(ObjectOutput) exactly.
      administrativeLock = (AdministrativeLock)_in.readObject();

      creationReference = (ObjectReference)_in.readObject();

      deletionReference = (ObjectReference)_in.readObject();

      effContextReference = (ObjectReference)_in.readObject();

      // A stream written by writeExternal holds the enum's string value or null here.
      String _effTypeModifier = (String)_in.readObject();
      try {
         effTypeModifier = (EffTypeModifier)EnumeratedTypeUtil.toEnumeratedType(_effTypeModifier);
      }
      catch (WTInvalidParameterException _e) {
         effTypeModifier = EffTypeModifier.toEffTypeModifier(_effTypeModifier);
      }

      processed = _in.readBoolean();

      propagationOptions = (PropagationOptions)_in.readObject();

      range = (LeftFilledStringEffRange)_in.readObject();

      targetReference = (ObjectReference)_in.readObject();

      thePersistInfo = (PersistInfo)_in.readObject();

      // This mirrors the condition in writeExternal. After a PDS read, federatableInfo keeps
      // whatever value it already had.
      if (!(_in instanceof PDSObjectInput)) {
         federatableInfo = (FederatableInfo)_in.readObject();
      }
      // There is no superclass stream data to read, so _skipSuper has no effect here.
      return true;
   }


   /**
    * Reads the object in the given externalization version.
    * @param _obj the object to restore
    * @param _in The ObjectInput to read from
    * @param _version The version number to process
    * @param _readLocalVars passed on to readOldVersion
    * @param _skipSuper If true, do not call superclass readExternal
    * @exception IOException
    * @exception ClassNotFoundException
    **/

   protected boolean readVersion(wt.eff.PendingSerialNumberEffectivity _obj, java.io.ObjectInput _in, long _version, boolean _readLocalVars, boolean _skipSuper)
    throws java.io.IOException, java.lang.ClassNotFoundException {

      int i = 1;
      // Only the current version is read directly. Any other value is handed to readOldVersion.
      if (_version == EXTERNALIZATION_VERSION_UID) {
         return readVersion_6463296411078513787L(_in, _version, _skipSuper);
      }
      else {
         // In this class readOldVersion always throws, so the rewrite request below runs only if
         // an override in the package returns normally.
         boolean _doRewrite = readOldVersion(_in, _version, _readLocalVars, _skipSuper);
         if (_in instanceof PDSObjectInput) {
            // In PDS case, request that the evolved blob be rewritten.
            EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
         }
         return _doRewrite;
      }
   }


   /**
    * Reads an older externalization version; no older version is supported.
    * @param _in The ObjectInput to read from
    * @param _version The version number to process
    * @param _readLocalVars unused
    * @param _skipSuper unused
    * @exception IOException always, as InvalidClassException
    * @exception ClassNotFoundException
    **/

   boolean readOldVersion(java.io.ObjectInput _in, long _version, boolean _readLocalVars, boolean _skipSuper)
    throws java.io.IOException, java.lang.ClassNotFoundException {

      throw new InvalidClassException(CLASSNAME,
      "Local class not compatible: stream classdesc " + "externalizationVersionUID=" + _version +
      " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
   }

}
