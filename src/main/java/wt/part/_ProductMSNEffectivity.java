/*
 * An abstract persistable effectivity record links a versioned EffRecordable target to an
 * EffContext and a left-filled string range, along with optional creation and deletion
 * EffChangeAudit references, a type modifier, federation info and an administrative lock. Each
 * setter runs its package-private validate method before assigning, so a vetoed value leaves the
 * field unchanged. Each object getter resolves its stored reference through getObject and returns
 * null when no reference is held. State leaves in two ways: as a Java externalizable stream that
 * begins with a version number, which readVersion checks before reading, or as named fields in a
 * persistent store, which never carry federatableInfo.
 */
package wt.part;

import java.beans.PropertyChangeEvent;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.sql.SQLException;

import wt.eff.Eff;
import wt.eff.EffChangeAudit;
import wt.eff.EffContext;
import wt.eff.EffManagedVersion;
import wt.eff.EffRange;
import wt.eff.EffRecordable;
import wt.eff.EffTypeModifier;
import wt.eff.LeftFilledStringEffRange;
import wt.eff.form.MSNEffForm;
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
import wt.ufid.FederatableInfo;
import wt.util.WTInvalidParameterException;
import wt.util.WTPropertyVetoException;
import wt.util.WTStringUtilities;
import wt.vc.VersionReference;

/**
 * 事实表跟产品的关联关系
 */
public abstract class _ProductMSNEffectivity implements MSNEffForm, Eff, Externalizable
{
    
    static final long serialVersionUID = 1;

    static final String RESOURCE = "wt.part.partResource";

    
    /**
     * Holds the subclass name ProductMSNEffectivity, not this abstract class's name, and it is
     * used in veto messages, in toString and in the introspection lookup.
     */
    static final String CLASSNAME = ProductMSNEffectivity.class.getName();
    
    /**
     * 事实表上下文
     */
    ObjectReference effContextReference;
    
    /**
     * 开始MSN和结束MSN
     */
    LeftFilledStringEffRange range;

    /**
     * Returns null when no reference is set; otherwise whatever the reference yields is cast, so a
     * referenced object that is not an EffContext raises ClassCastException.
     */
    public EffContext getEffContext()
    {
        EffContext eff = null;
        if(effContextReference!=null)
        {
            eff = (EffContext)effContextReference.getObject();
        }
        return eff;
    }

    public ObjectReference getEffContextReference()
    {
        return effContextReference;
    }

    public void setEffContext(EffContext context) throws WTPropertyVetoException,  wt.util.WTException
    {
        // The context is cast to WTPartMaster before it is wrapped, so an EffContext of any other
        // class fails with ClassCastException before validation; a null context is passed on as
        // null, which the validator then vetoes as a missing required attribute.
        setEffContextReference(context==null?null:ObjectReference.newObjectReference((WTPartMaster)context));
    }
    
    public void setEffContextReference(ObjectReference objectref) throws WTPropertyVetoException
    {
        effContextReferenceValidate(objectref);
        effContextReference = objectref;
    }
    
    /**
     * A null reference, or one whose referenced class is null, is rejected as REQUIRED_ATTRIBUTE;
     * a known class that is not assignable to EffContext is rejected as WRONG_TYPE. The event
     * carries the current field value as both old and new value, not the rejected one.
     */
    void effContextReferenceValidate(ObjectReference objectref) throws WTPropertyVetoException
    {
        if(objectref!=null&&objectref.getReferencedClass()!=null)
        {
            if(objectref!=null&&objectref.getReferencedClass()!=null&&!EffContext.class.isAssignableFrom(objectref.getReferencedClass()))
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new PropertyDisplayName(CLASSNAME, "effContextReference"), "ObjectReference"}, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
            // The referenced class is known and is an EffContext, so the reference is accepted.
            return;
        } else
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {new PropertyDisplayName(CLASSNAME, "effContextReference")}, new PropertyChangeEvent(this, "effContextReference", effContextReference, effContextReference));
        }
    }

    public EffRange getRange()
    {
        return range;
    }

    /**
     * The range is validated before the cast, so a non-null EffRange that is not a
     * LeftFilledStringEffRange passes validation and then throws ClassCastException, leaving the
     * field unchanged.
     */
    public void setRange(EffRange effRange) throws WTPropertyVetoException
    {
        rangeValidate(effRange);
        range = (LeftFilledStringEffRange) effRange;
    }
    
    /**
     * Only null is vetoed; the bounds inside the range are not checked here.
     */
    void rangeValidate(EffRange effRange) throws WTPropertyVetoException
    {
        if(effRange==null)
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new PropertyDisplayName(CLASSNAME, "range")}, new PropertyChangeEvent(this, "range", range, effRange));
        
    }
 
    /**
     * Starts as a fresh PersistInfo so getPersistInfo is non-null on a new object; setPersistInfo
     * has no check and will also store null.
     */
    PersistInfo thePersistInfo = new PersistInfo();

    /**
     * 事实表跟产品的关联关系引用
     */
    VersionReference targetReference;
    
    /**
     * There is no real check on this field, so null is accepted, and a null modifier is written as
     * a null string by both write paths.
     */
    EffTypeModifier effTypeModifier;
    
    /**
     * 生效事实表引用
     */
    ObjectReference creationReference;
    
    /**
     * 失效事实表引用
     */
    ObjectReference deletionReference;

    FederatableInfo federatableInfo;
    
    AdministrativeLock administrativeLock;

    /**
     * Written first by writeExternal and checked in readVersion. Changing it makes every stream
     * written before the change unreadable.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 1609080847215461971L;

    public PersistInfo getPersistInfo()
    {
        return thePersistInfo;
    }

    public void setPersistInfo(PersistInfo persistinfo)
    {
        thePersistInfo = persistinfo;
    }

    public EffRecordable getTarget()
    {
        EffRecordable record = null;
        if(targetReference!=null)
        {
            record = (EffRecordable)targetReference.getObject();
        }
        return record;
    }

    public WTReference getTargetReference()
    {
        return targetReference;
    }

    public void setTarget(EffRecordable recordable) throws WTPropertyVetoException,  wt.util.WTException
    {
        // The recordable is cast to EffManagedVersion so that it can be wrapped in a
        // VersionReference; a recordable of any other class throws ClassCastException.
        setTargetReference(recordable==null?null:VersionReference.newVersionReference((EffManagedVersion)recordable));
    }
    
    public void setTargetReference(WTReference ref) throws WTPropertyVetoException
    {
        targetReferenceValidate(ref);
        // The cast to VersionReference comes after validation, so a valid WTReference of another
        // reference class passes the type check and then fails here.
        targetReference = (VersionReference) ref;
    }
    
    /**
     * Uses the same rule as the context check but against EffRecordable: the target is required,
     * so null or an unknown referenced class is vetoed.
     */
    void targetReferenceValidate(WTReference ref) throws WTPropertyVetoException
    {
        if(ref!=null&&ref.getReferencedClass()!=null)
        {
            if(ref!=null&&ref.getReferencedClass()!=null&&!EffRecordable.class.isAssignableFrom(ref.getReferencedClass()))
                throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new PropertyDisplayName(CLASSNAME, "targetReference"), "VersionReference"}, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
            return;
        } else
        {
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.REQUIRED_ATTRIBUTE, new Object[] {new PropertyDisplayName(CLASSNAME, "targetReference")}, new PropertyChangeEvent(this, "targetReference", targetReference, targetReference));
        }
    }

    public EffTypeModifier getEffTypeModifier()
    {
        return effTypeModifier;
    }

    public void setEffTypeModifier(EffTypeModifier modifier) throws WTPropertyVetoException
    {
        effTypeModifierValidate(modifier);
        effTypeModifier = modifier;
    }
    
    /**
     * The body is empty, so every modifier value, null included, is accepted.
     */
    void effTypeModifierValidate(EffTypeModifier modifier) throws WTPropertyVetoException
    {
    }

    public EffChangeAudit getCreation()
    {
        EffChangeAudit audit = null;
        if(creationReference!=null)
        {
            audit = (EffChangeAudit)creationReference.getObject();
        }
        return audit;
    }
    
    public ObjectReference getCreationReference()
    {
        return creationReference;
    }

    public void setCreation(EffChangeAudit creation) throws WTPropertyVetoException,  wt.util.WTException
    {
        setCreationReference(creation==null?null:ObjectReference.newObjectReference(creation));
    }
    
    public void setCreationReference(ObjectReference newreference) throws WTPropertyVetoException
    {
        creationReferenceValidate(newreference);
        creationReference = newreference;
    }
    
    /**
     * Unlike the context and target, the creation reference is optional: null and references with
     * an unknown class pass, and only a known class outside EffChangeAudit is vetoed.
     */
    void creationReferenceValidate(ObjectReference ref) throws WTPropertyVetoException
    {
        if(ref!=null&&ref.getReferencedClass()!=null&&!EffChangeAudit.class.isAssignableFrom(ref.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new PropertyDisplayName(CLASSNAME, "creationReference"), "ObjectReference"}, new PropertyChangeEvent(this, "creationReference", creationReference, creationReference));
        
    }

    public EffChangeAudit getDeletion()
    {
        EffChangeAudit audit = null;
        if(deletionReference!=null)
        {
            audit = (EffChangeAudit)deletionReference.getObject();
        }
        return audit;
    }
    
    public ObjectReference getDeletionReference()
    {
        return deletionReference;
    }

    public void setDeletion(EffChangeAudit deletion) throws WTPropertyVetoException,  wt.util.WTException
    {
        // A null deletion clears the reference, which the optional-reference rule below allows.
        setDeletionReference(deletion==null?null:ObjectReference.newObjectReference(deletion));
    }
    
    public void setDeletionReference(ObjectReference newreference) throws WTPropertyVetoException
    {
        deletionReferenceValidate(newreference);
        deletionReference = newreference;
    }
    
    /**
     * Uses the same optional rule as creationReferenceValidate, so setting null is the way to
     * clear a deletion.
     */
    void deletionReferenceValidate(ObjectReference ref) throws WTPropertyVetoException
    {
        if(ref!=null&&ref.getReferencedClass()!=null&&!EffChangeAudit.class.isAssignableFrom(ref.getReferencedClass()))
            throw new WTPropertyVetoException("wt.introspection.introspectionResource", introspectionResource.WRONG_TYPE, new Object[] {new PropertyDisplayName(CLASSNAME, "deletionReference"), "ObjectReference"}, new PropertyChangeEvent(this, "deletionReference", deletionReference, deletionReference));
    }


    public FederatableInfo getFederatableInfo()
    {
        return federatableInfo;
    }

    public void setFederatableInfo(FederatableInfo info) throws WTPropertyVetoException
    {
        federatableInfoValidate(info);
        federatableInfo = info;
    }

    /**
     * Null is vetoed, so this setter cannot clear federatableInfo, yet the field still starts null
     * on a new object.
     */
    void federatableInfoValidate(FederatableInfo info) throws WTPropertyVetoException
    {
        if(info==null)
            throw new WTPropertyVetoException("wt.fc.fcResource", fcResource.NULL_VALUE, new Object[] {new PropertyDisplayName(CLASSNAME, "federatableInfo")}, new PropertyChangeEvent(this, "federatableInfo", federatableInfo, info));
        
    }
    public AdministrativeLock getAdministrativeLock()
    {
        return administrativeLock;
    }

    public void setAdministrativeLock(AdministrativeLock adminlock) throws WTPropertyVetoException
    {
        administrativeLockValidate(adminlock);
        administrativeLock = adminlock;
    }

    /**
     * The body is empty, so any lock, or null, is accepted.
     */
    void administrativeLockValidate(AdministrativeLock adminlock) throws WTPropertyVetoException
    {
    }

    /**
     * Returns the class name, not anything specific to the instance, so two different records
     * print the same.
     */
    public String toString()
    {
        return getConceptualClassname();
    }

    public String getConceptualClassname()
    {
        return CLASSNAME;
    }

    public ClassInfo getClassInfo() throws WTIntrospectionException
    {
        return WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * If introspection fails, the name after the last dot is used instead, e.g.
     * "wt.part.ProductMSNEffectivity" gives "ProductMSNEffectivity".
     */
    public String getType()
    {
        try
        {
            return getClassInfo().getDisplayName();
        }
        catch(WTIntrospectionException e)
        {
            return WTStringUtilities.tail(getConceptualClassname(), '.');
        }
    }

    /**
     * Equality and hashCode both delegate to PersistenceHelper, which keeps the two consistent for
     * use in hashed collections.
     */
    public boolean equals(Object obj)
    {
        return PersistenceHelper.equals(this, obj);
    }

    public int hashCode()
    {
        return PersistenceHelper.hashCode(this);
    }


    /**
     * The write order here must match readVersion1609080847215461971L exactly, because the stream
     * has no field names; reordering or inserting a field without a new version makes older
     * streams misread.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        out.writeLong(EXTERNALIZATION_VERSION_UID);
        out.writeObject(administrativeLock);
        out.writeObject(creationReference);
        out.writeObject(deletionReference);
        out.writeObject(effContextReference);
        // The modifier goes into the stream as its string value and is mapped back to an enum on
        // read, not serialized as an object.
        out.writeObject(effTypeModifier==null?null:effTypeModifier.getStringValue());
        out.writeObject(range);
        out.writeObject(targetReference);
        out.writeObject(thePersistInfo);
        // federatableInfo is left out for PDS output and read back under the same instanceof test,
        // so the two sides stay aligned.
        if(!(out instanceof PDSObjectOutput))
            out.writeObject(federatableInfo);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // The version number must be consumed first because readVersion picks the read layout from
        // it.
        long incomingVersion = in.readLong();
        // passThrough false means an unmatched version only succeeds if readOldVersion returns
        // normally.
        readVersion((ProductMSNEffectivity)this, in, incomingVersion, false, false);
    }

    /**
     * This store path writes every field except federatableInfo by name, so the order of the calls
     * does not matter here, and the modifier is saved through toString rather than getStringValue.
     */
    public void writeExternal(wt.pds.PersistentStoreIfc pstore) throws SQLException, wt.pom.DatastoreException
    {
        pstore.writeObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        pstore.writeObject("creationReference", creationReference, ObjectReference.class, true);
        pstore.writeObject("deletionReference", deletionReference, ObjectReference.class, true);
        pstore.writeObject("effContextReference", effContextReference, ObjectReference.class, true);
        pstore.setString("effTypeModifier", effTypeModifier==null?null:effTypeModifier.toString());
        pstore.writeObject("range", range, LeftFilledStringEffRange.class, true);
        pstore.writeObject("targetReference", targetReference, VersionReference.class, true);
        pstore.writeObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    
    public void readExternal(wt.pds.PersistentRetrieveIfc pin) throws SQLException, wt.pom.DatastoreException
    {
        // Stays null when the column is empty, in which case the current effTypeModifier is kept
        // rather than reset.
        String modifierValue;
        administrativeLock = (AdministrativeLock) pin.readObject("administrativeLock", administrativeLock, AdministrativeLock.class, false);
        creationReference = (ObjectReference) pin.readObject("creationReference", creationReference, ObjectReference.class, true);
        deletionReference = (ObjectReference) pin.readObject("deletionReference", deletionReference, ObjectReference.class, true);
        effContextReference = (ObjectReference) pin.readObject("effContextReference", effContextReference, ObjectReference.class, true);
        modifierValue = pin.getString("effTypeModifier");
        if(modifierValue!=null)
        {
            // The constrained enum for this class is tried first, and
            // EffTypeModifier.toEffTypeModifier is used only when that lookup yields null.
            effTypeModifier = (EffTypeModifier)ClassInfo.getConstrainedEnum(getClass(), "effTypeModifier", modifierValue);
            if(effTypeModifier==null)
                effTypeModifier = EffTypeModifier.toEffTypeModifier(modifierValue);
        }
        range = (LeftFilledStringEffRange) pin.readObject("range", range, LeftFilledStringEffRange.class, true);
        targetReference = (VersionReference) pin.readObject("targetReference", targetReference, VersionReference.class, true);
        thePersistInfo = (PersistInfo) pin.readObject("thePersistInfo", thePersistInfo, PersistInfo.class, true);
    }

    /**
     * Reads fields in the same order writeExternal wrote them; the boolean result tells
     * readVersion the current layout was read.
     */
    boolean readVersion1609080847215461971L(ObjectInput in, long incomingVersion, boolean superDone) throws IOException, ClassNotFoundException
    {
        administrativeLock = (AdministrativeLock)in.readObject();
        creationReference = (ObjectReference)in.readObject();
        deletionReference = (ObjectReference)in.readObject();
        effContextReference = (ObjectReference)in.readObject();
        String modifierValue = (String)in.readObject();
        try
        {
            // The stored string is first mapped as a generic enumerated type; if that throws
            // WTInvalidParameterException, the EffTypeModifier lookup is used instead.
            effTypeModifier = (EffTypeModifier)wt.fc.EnumeratedTypeUtil.toEnumeratedType(modifierValue);
        }
        catch(WTInvalidParameterException e)
        {
            effTypeModifier = EffTypeModifier.toEffTypeModifier(modifierValue);
        }
        range = (LeftFilledStringEffRange)in.readObject();
        targetReference = (VersionReference)in.readObject();
        thePersistInfo = (PersistInfo)in.readObject();
        if(!(in instanceof PDSObjectInput))
            federatableInfo = (FederatableInfo)in.readObject();
        return true;
    }
    

    /**
     * success starts as passThrough but is overwritten on both branches, so the result comes from
     * whichever reader ran.
     */
    protected boolean readVersion(ProductMSNEffectivity thisObject, ObjectInput in, long incomingVersion, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException
    {
        boolean success = passThrough;
        if(incomingVersion==EXTERNALIZATION_VERSION_UID)
        {
            success = readVersion1609080847215461971L(in, incomingVersion, superDone);
        } else
        {
            // readOldVersion as written always throws, so the rewrite request for blobbed PDS
            // input is reached only if that method returns normally.
            success = readOldVersion(in, incomingVersion, passThrough, superDone);
            if(in instanceof PDSObjectInput)
                EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
        }
        return success;
    }

    boolean readOldVersion(ObjectInput in, long theVersion, boolean passThrough, boolean superDone) throws IOException, ClassNotFoundException
    {
        // The message names both numbers, e.g. a stream with version 5 gives "stream classdesc
        // externalizationVersionUID=5 local class externalizationVersionUID=1609080847215461971".
        throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID=" + theVersion + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
