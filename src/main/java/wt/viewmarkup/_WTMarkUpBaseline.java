package wt.viewmarkup;

import wt.fc.fcResource;

/**
 * This is the Baseline of wt.viewmarkup.WTMarkUp.
 */

public abstract class _WTMarkUpBaseline extends wt.fc.WTObject
	implements wt.vc.baseline.NonStrictBaseline,
	java.io.Externalizable
{
    static final long serialVersionUID = 1;
    /**
     * Used for localization purposes.
     */
    static final String RESOURCE = "wt.viewmarkup.viewmarkupResource";

    /**
     * Fully qualified class name of this class.
     */
    static final String CLASSNAME = WTMarkUpBaseline.class.getName();

    /**
     * Whether this baseline is dirty.
     */
    boolean dirty = false;
    wt.locks.Lock lock;

    /** 
     * Returns true if  the object is dirty.
     * 
     *
     * @return boolean true if the object is dirty
     *
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets this object dirty attribute or not.
     *
     * @param isDirty boolean if the object is dirty
     * @exception wt.util.WTPropertyVetoException Veto exceptions thrown during
     *   property change notification.
     */
    public void setDirty(boolean isDirty) throws wt.util.WTPropertyVetoException {
        // The value is validated before it is assigned, so a veto leaves the old dirty value in
        // place.
        dirtyValidate (isDirty);
        dirty = isDirty;
    }

    /**
     * Validates dirty property assignments.  By default, this method
     * does nothing and is provided for subclass overriding only.
     *
     * @param isDirty boolean value attempted to be set to the dirty attribute
     * @exception wt.util.WTPropertyVetoException
     *    if a veto occurred during property change notification
     */
    void dirtyValidate(boolean isDirty) throws wt.util.WTPropertyVetoException {}

    /**
     * Returns the lock for this workable.
     *
     * @return Lock The lock for this object.
     */
    public wt.locks.Lock getLock() {
        return lock;
    }

    /**
     * Sets this workable's lock.
     *
     * @param newLock The new lock.
     * @exception wt.util.WTPropertyVetoException Veto exceptions thrown during
     *   property change notification.
     */
    public void setLock(wt.locks.Lock newLock) throws
	wt.util.WTPropertyVetoException {
        // Validating first means a rejected lock leaves the current lock unchanged.
        lockValidate (newLock);
        lock = newLock;
    }

    /**
     * Validates lock property assignments.  Rejects a null lock.
     *
     * @param newLock Lock value attempted to be set to the lock attribute
     * @exception wt.util.WTPropertyVetoException
     *    if the new lock is null
     */
    void lockValidate(wt.locks.Lock newLock) throws wt.util.WTPropertyVetoException {
        // Only setLock rejects null. The field starts null and both readExternal paths assign it
        // without this check, so the lock getters below still have to cope with null.
        if (newLock == null) {
            throw new wt.util.WTPropertyVetoException(
		"wt.fc.fcResource", fcResource.NULL_VALUE,
		new Object[] { new wt.introspection.PropertyDisplayName(CLASSNAME, "lock") },
		new java.beans.PropertyChangeEvent(this,"lock",lock,newLock));
        }
    }

    /**
     * Convenience method that returns true if this object is locked.
     *
     * @return boolean true if this workable is locked.
     */
    public boolean isLocked() {
        // A lock that was never set causes a NullPointerException here, and that is reported as
        // not locked. Any other NullPointerException raised inside isSeized is also swallowed as
        // false.
        try{
            return getLock().isSeized();
        }catch(java.lang.NullPointerException _e){
            return false;
        }
    }

    /**
     * Returns the date associated with the lock on this object.
     *
     * @return java.sql.Timestamp the date when this workable was locked.
     */
    public java.sql.Timestamp getLockDate() {
        try{
            return getLock().getDate();
        }catch(java.lang.NullPointerException _e){
            return null;
        }
    }

    /**
     * Returns a note associated with the lock on this object.
     *
     * @return String a note which describes the lock of this workable.
     */
    public String getLockNote() {
        try{
            return getLock().getNote();
        }catch(java.lang.NullPointerException _e){
            return null;
        }
    }

    /**
     * Returns the principal reference associated with the lock on this object.
     *
     * @return WTPrincipalReference the principal to whom this workable is locked.
     */
    public wt.org.WTPrincipalReference getLocker() {
        try{
            return getLock().getLocker();
        }catch(java.lang.NullPointerException _e){
            return null;
        }
    }

    /**
     * Returns the email associated with the lock on this object.
     *
     * @return String the user email who locked this workable.
     */
    public String getLockerEMail() {
        // Returns null when either the lock or its locker is null.
        try{
            return getLock().getLocker().getEMail();
        }catch(java.lang.NullPointerException _e){
            return null;
        }
    }

    /**
     * Returns the user name associated with the lock on this object.
     *
     * @return String the user name who locked this workable.
     */
    public String getLockerName() {
        try{
            return getLock().getLocker().getName();
        }catch(java.lang.NullPointerException _e){
            return null;
        }
    }

    /**
     * Returns the full user name associated with the lock on this object.
     *
     * @return String the full user name who locked this workable.
     */
    public String getLockerFullName() {
        try{
            return getLock().getLocker().getFullName();
        }catch(java.lang.NullPointerException _e){
            return null;
        }
    }

    /**
     * Returns the classname of this object.
     *
     * @return a classname specified in conceptual schema.
     */
    //Overridden Class Methods
    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * Returns a ClassInfo object containing introspection information about
     * this class.
     *
     * @return classinfo object containing introspection information.
     */
    public wt.introspection.ClassInfo getClassInfo() throws
	wt.introspection.WTIntrospectionException {
        return wt.introspection.WTIntrospector.getClassInfo(getConceptualClassname());
    }

    /**
     * Returns a localized string representing the type of this object.
     *
     * @return resource property key for this classname.
     */
    public String getType() {
        try{
            return getClassInfo().getDisplayName();
        } catch(wt.introspection.WTIntrospectionException e) {
            return wt.util.WTStringUtilities.tail(getConceptualClassname(),'.');
        }
    }


    /**
     * Any stream whose leading long differs from this value fails in readOldVersion with
     * InvalidClassException.
     */
    public static final long EXTERNALIZATION_VERSION_UID = 5504621783684912747L;


    /**
     * This is a Java method of writing objects.
     *
     * @param output object output stream.
     */
    public void writeExternal(java.io.ObjectOutput output) throws
	java.io.IOException {
        // The stream order is version, superclass state, dirty, then lock.
        // readVersion5504621783684912747L reads in exactly this order. Adding a field means
        // changing both methods and the UID.
        output.writeLong (EXTERNALIZATION_VERSION_UID);
        super.writeExternal(output);
        
        output.writeBoolean (dirty);
        
        output.writeObject (lock);
    }

    /**
     * Lets subclasses call the superclass writer without the version prefix and fields added here.
     */
    protected void super_writeExternal_WTMarkUpBaseline(java.io.ObjectOutput output) throws
	java.io.IOException {
	super.writeExternal(output);
    }


    /**
     * This is a Java method of reading objects.
     *
     * @param input object input stream.
     */
    public void readExternal(java.io.ObjectInput input)
	throws java.io.IOException,
	java.lang.ClassNotFoundException{
        long version = input.readLong();
        readVersion ((WTMarkUpBaseline)this, input, version, false, false);
    }

    protected void super_readExternal_WTMarkUpBaseline(java.io.ObjectInput input)
	throws java.io.IOException,
	java.lang.ClassNotFoundException {
	super.readExternal(input);
    }

    /**
     * This is a WCF method of writing objects.
     *
     * @param persistent persistent store interface
     */
    public void writeExternal(wt.pds.PersistentStoreIfc persistent) throws
	java.sql.SQLException,
	wt.pom.DatastoreException {
        super.writeExternal(persistent);

        // The column names "dirty" and "lock" must match the ones read back in
        // readExternal(PersistentRetrieveIfc).
        persistent.setBoolean("dirty",dirty);
        persistent.writeObject("lock", lock, wt.locks.Lock.class,true);
    }

    /**
     * This is a WCF method of reading objects.
     *
     * @param persistent persistent retrieve interface
     */
    public void readExternal(wt.pds.PersistentRetrieveIfc persistent) throws
	java.sql.SQLException,
	wt.pom.DatastoreException {
        super.readExternal(persistent);

        dirty = persistent.getBoolean("dirty");
        lock = (wt.locks.Lock)persistent.readObject("lock", lock, wt.locks.Lock.class,true);
    }

    boolean readVersion5504621783684912747L(java.io.ObjectInput input, long version,
	boolean thisVersion)
	throws java.io.IOException,
	java.lang.ClassNotFoundException{
        if (!thisVersion)
            super.readExternal(input);
        
        // Must stay in step with the writeBoolean in writeExternal.
        dirty = input.readBoolean();
        
        // Must stay in step with the writeObject in writeExternal. The lock read here may be null,
        // because no validation runs on this path.
        lock = (wt.locks.Lock)input.readObject();

        return true;
    }
    
    protected boolean readVersion(WTMarkUpBaseline _thisObject, java.io.ObjectInput input,
	long version,
	boolean doSuper,
	boolean thisVersion)
	throws java.io.IOException,
	java.lang.ClassNotFoundException{

        boolean performedUpdate = false;

        if (version == EXTERNALIZATION_VERSION_UID) {
            performedUpdate = readVersion5504621783684912747L(input, version, thisVersion);
            return performedUpdate;
        }
        performedUpdate = readOldVersion(input, version, doSuper, thisVersion);
        // This is reached only if readOldVersion returns normally; as written it always throws
        // first.
        if (input instanceof wt.pds.PDSObjectInput)
	{
		wt.fc.EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
	}
        return performedUpdate;
    }

    protected boolean super_readVersion_WTMarkUpBaseline(_WTMarkUpBaseline _thisObject,
	java.io.ObjectInput input,
	long version,
	boolean doSuper,
	boolean thisVersion)
	throws java.io.IOException,
	java.lang.ClassNotFoundException {
	return super.readVersion(_thisObject, input, version, doSuper,
		thisVersion);
    }

    /**
     * Called on readExternal() when an older version was serialized into the
     * stream.  Additional instructions for how to handle each older version
     * should be added to that method.
     */
    boolean readOldVersion(java.io.ObjectInput input, long version,
	boolean doSuper, boolean thisVersion) throws java.io.IOException,
	java.lang.ClassNotFoundException{
        throw new java.io.InvalidClassException(CLASSNAME, "Local class not compatible:" +
                " stream classdesc externalizationVersionUID=" + version +
                " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
    }

}
