package wt.epm.upload;

import java.io.PrintStream;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.util.WTException;
import wt.util.WTMessage;

/**
 * Class <code>CacheObject</code> represents an object in the <code>Cache</code>. It holds - beside the object 
 * - some information on its status in the cache.
 */
public class CacheObject implements CacheObjectOwner {

    /**
     * Full path to the resource file with the messages.
     */
    private static final String RESOURCE = "wt.epm.epmResource";

    /**
     * Owner of this object.
     */
     private CacheObjectOwner owner;

    /**
     * ID (actually that is a wrapper for <code>ObjectIdenfitier</code>) of this object.
     */
    private CacheId id;

    /**
     * Real <code>Persistable</code> Object that is stored as <code>CacheObject</code> in the cache.
     */    
    private Persistable persistable;

    /**
     * Bit indexes 1 to 6 name the built-in flags kept in the status BitSet; they must stay at or
     * below RESERVED so that setStatus and clearStatus never touch them.
     */
    private static final int CREATED = 1;

    private static final int MODIFIED = 2;
    
    private static final int DELETED = 3;

    // status values less or equal to this one are reserved
    private static final int RESERVED = 8;

    /**
     * The saved flags are set and read only through their own accessors; no method shown here
     * copies them from the created and modified flags.
     */
    private static final int SAVED_CREATED = 4;

    private static final int SAVED_MODIFIED = 5;

    private static final int MODIFIED_MASTER = 6;

    /**
     * Status information for each flag presented by a bit.
     */
    private BitSet status = new BitSet();

    /**
     * Creates a <code>CacheObject</code> from the specified <code>Persistable</code> belonging to the specified 
     * owner.
     * 
     * @param owner        owner of this object. 
     * @param persistable  <code>Persistable</code> object that is to be stored.
     * @throws WTException If the given owner is <code>null</code> or the given <code>persistable</code> is 
     *                     <code>null</code>.
     */
    public CacheObject(CacheObjectOwner owner, Persistable persistable) throws WTException {
        // The owner is dereferenced later in getCache and releaseFromOwner, so a null owner is
        // rejected here instead of failing there.
        if (owner == null) {
            throw new WTException("Owner is null");
        }
        this.owner = owner;
        // Called after the owner is stored; this also derives the CacheId and may set the created
        // and modified flags for new objects.
        setPersistableObject(persistable);
    }

    /**
     * Gets the <code>ObjectIdentifier</code> of this object.
     * 
     * @return The <code>ObjectIdentifier</code>.
     */
    public ObjectIdentifier getObjectIdentifier() {
        // Throws NullPointerException if no id was ever assigned; the constructor always assigns
        // one, so this holds for any fully constructed object.
        return id.getObjectIdentifier();
    }

    /**
     * Gets the <code>CacheId</code> of this object.
     * 
     * @return The <code>CacheId</code>.
     */
    public CacheId getCacheId() {
        return id;
    }

    /**
     * Gets the <code>Persistable</code> that is stored as <code>CacheObject</code>.
     * 
     * @return The <code>Persistable</code>.
     */
    public Persistable getPersistableObject() {
        return persistable;
    }

    /**
     * Sets the <code>Persistable</code> for this object and creates the associated <code>CacheId</code>.
     * 
     * @param persistable  <code>Persistable</code> object that is to be stored.
     * @throws WTException If the given <code>Persistable</code> is <code>null</code>.
     */
    void setPersistableObject(Persistable persistable) throws WTException {
        if (persistable == null) {
            throw new WTException(WTMessage.getLocalizedMessage(RESOURCE, "60", new Object[0]));
        }
        this.persistable = persistable;
        // The id is rebuilt every time the persistable is replaced, so after save or refresh the
        // id reflects the returned object, which may now be persisted.
        id = CacheId.create(persistable);
        
        // Objects, not yet persisted have to be set marked to be processed.
        if (!id.isPersisted()) {
            // For a new object created and modified are set together and any deletion mark is
            // cleared, so a new object always starts as pending creation.
            setMarkedAsCreated(true);
            setMarkedAsModified(true);
            setMarkedForDeletion(false);
        }
    }

    /**
     * Gets the <i>persisted</i> (<code>boolean</code>) status of this <code>CacheObject</code>. Objects without a 
     * persistent identfier are never persisted.
     * 
     * @return The persisted status of this <code>CacheObject</code>.
     */
    public boolean isPersisted() {
        return (id != null && id.isPersisted());
    }

    /**
     * Gets the status (<code>boolean</code>) of which the specified bit <code>index</code> is set (status values less 
     * or equal to <code>RESERVED</code> are reserved).
     * 
     * @param index  Index of the bit to be checked. Values less or equal to <code>RESERVED</code> are reserved.
     * @return       <code>true</code> if the status for the <code>index</code> is set, <code>false</code> otherwise.
     */
    public boolean isStatusSet(int index) {
        // Any index can be read, including the reserved built-in flags; only writes through
        // setStatus and clearStatus are range checked.
        return status.get(index);
    }
    
    /**
     * Sets the status of which the specified bit <code>index</code> is set.
     * 
     * @param index  Index of the bit to set status. Status values less or equal to <code>RESERVED</code> are 
     *               reserved .
     * @throws WTException  Thrown if the index is less or equal to <code>RESERVED</code>.
     */
    public void setStatus(int index) throws WTException {
        // The check comes before the write, so a rejected index leaves the BitSet unchanged.
        checkStatusFlagValue(index);
        status.set(index);
    }

    /**
     * Clears the status of which the specified bit <code>index</code> is set.
     * 
     * @param index  Index of the bit to set status. Status values less or equal to <code>RESERVED</code> are 
     *               reserved .
     * @throws WTException  Thrown if the index is less or equal to <code>RESERVED</code>.
     */
    public void clearStatus(int index) throws WTException {
        checkStatusFlagValue(index);
        status.clear(index);
    }
    
    /**
     * Tests whether the given status flag is bigger then <code>RESERVED</code>.
     * 
     * @throws WTException  Thrown if <code>index</code> is less or equal to <code>RESERVED</code>.
     */
    private void checkStatusFlagValue(int index) throws WTException {
        // Index 8 itself is rejected; subclass flags start at 9.
        if (index <= RESERVED) {
            throw new WTException("Status value less or equal 8 are reserved.");
        }
    }

    /**
     * Gets the <i>created</i> (<code>boolean</code>) status of this <code>CacheObject</code>. Deleted objects 
     * are NOT treated as created objects.
     * 
     * @return The created status of this <code>CacheObject</code>. 
     */
    public boolean isCreated() {
        // An unpersisted object counts as created even if the created bit was cleared, but a
        // deletion mark always overrides both.
        return (!isMarkedForDeletion() && (isMarkedAsCreated() || !id.isPersisted()));
    }

    /**
     * Gets the <i>marked as created</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * @return The <i>marked as created</i> status of this <code>CacheObject</code>.
     */
    public boolean isMarkedAsCreated() {
        return status.get(CREATED);
    }

    /**
     * Sets the <i>marked as created</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * @param createdStatus  Created status of this <code>CacheObject</code>.
     */
    public void setMarkedAsCreated(boolean createdStatus) {
        // Unlike markAsModified, this setter does no modifiability check, so it can change the
        // flag on objects that are not modifiable.
        status.set(CREATED, createdStatus);
    }

    /**
     * Marks this <code>CacheObject</code> as <i>created</i>.
     */
    public void markAsCreated() {
        setMarkedAsCreated(true);
    }

    /**
     * Sets the saved <i>marked as created</i> (<code>boolean</code>) status.
     * 
     * @param createdStatus  Created status of this <code>CacheObject</code>.
     */
    public void setSavedMarkedAsCreated(boolean createdStatus) {
        status.set(SAVED_CREATED, createdStatus);
    }

    /**
     * Gets the <i>saved marked as created</i> (<code>boolean</code>) status.
     * 
     * @return The <i>saved marked as created</i> status of this <code>CacheObject</code>.
     */
    public boolean isSavedMarkedAsCreated() {
        return status.get(SAVED_CREATED);
    }

    /**
     * Gets the <i>modified master</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * Deleted objects are NOT treated as modified masters.
     * 
     * @return The <i>modified master</i> status of this <code>CacheObject</code>.
     */
    public boolean isModifiedMaster() {
        // Only the explicit bit counts here; unlike isModified, an unpersisted object is not
        // treated as a modified master.
        return (!isMarkedForDeletion() && isMarkedAsModifiedMaster());
    }

    /**
     * Gets the <i>marked as modified master</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * @return The <i>modified master</i> status of this <code>CacheObject</code>.
     */
    public boolean isMarkedAsModifiedMaster() {
        return status.get(MODIFIED_MASTER);
    }

    /**
     * Sets the <i>modified master</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * @param modifiedMaster Modified master status of this <code>CacheObject</code>.
     */
    public void setMarkedAsModifiedMaster(boolean modifiedMaster) {
        // Does no modifiability check; markAsModifiedMaster is the checked variant.
        status.set(MODIFIED_MASTER, modifiedMaster);
    }

    /**
     * Marks this <code>CacheObject</code> as <i>modified master</i>.
     * 
     * @throws WTException  If this object is not modifiable.
     */
    public void markAsModifiedMaster() throws WTException {
        // The check runs first, so on a conflict the flag is left unchanged.
        checkModifiability();
        setMarkedAsModifiedMaster(true);
    }
    
    /**
     * Gets the <i>modified</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * Deleted objects are NOT treated as modified objects.
     * 
     * @return The modified status of this <code>CacheObject</code>.
     */
    public boolean isModified() {
        // Same rule as isCreated: unpersisted objects are always modified unless marked for
        // deletion.
        return (!isMarkedForDeletion() && (isMarkedAsModified() || !id.isPersisted()));
    }

    /**
     * Gets the <i>marked as modified</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * @return The <i>modified</i> status of this <code>CacheObject</code>.
     */
    public boolean isMarkedAsModified() {
        return status.get(MODIFIED);
    }

    /**
     * Sets the <i>modified</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * @param modified Modified status of this <code>CacheObject</code>.
     */
    public void setMarkedAsModified(boolean modified) {
        // Does no modifiability check; save uses this to reset the flag after a successful save.
        status.set(MODIFIED, modified);
    }

    /**
     * Marks this <code>CacheObject</code> as <i>modified</i>.
     * 
     * @throws WTException  If this object is not modifiable.
     */
    public void markAsModified() throws WTException {
        // Uses the default conflict message id "11".
        checkModifiability();
        setMarkedAsModified(true);
    }

    /**
     * Marks this <code>CacheObject</code> the same way as <code>markAsModified()</code>. Additionally the
     * message id for the upload conflict if this object is updated may be set to another then the standard
     * version. This method attempts to throw an <code>EPMUploadNonoverridableConflictException</code> with 
     * the given messageId 
     * (taking messages from <code>wt.epm.upload.EPMUploadConflictsRB</code>.)
     * 
     * @param messageId The message id for the upload conflict.
     */
    public void markAsModified(String messageId) throws WTException {
        // On a conflict the exception carries the given message id and the flag is not set.
        checkModifiability(messageId);
        setMarkedAsModified(true);
    }

    /**
     * Attempts to throw an <code>EPMUploadNonoverridableConflictException</code>, if the resource of this 
     * <code>CacheObject</code> is not modifiable. The messageId "11" is taken from the 
     * <code>EPMUploadConflictsRB</code>.
     * 
     * @throws WTException  If this object is not modifiable.
     */
    protected void checkModifiability() throws WTException {
        // "11" is the message id used whenever no other id is given.
        checkModifiability("11");
    }

    /**
     * Attempts to throw an <code>EPMUploadNonoverridableConflictException</code>, if the resource of this 
     * <code>CacheObject</code> is not modifiable. 
     * The message id for the upload conflict may be set to another then the standard version.
     *
     * @param messageId  Message id for the upload conflict if this object is updated.
     * @throws WTException Marks a general exception has occurred in Windchill.
     * @throws EPMUploadNonoverridableConflictException  If this object is not modifiable and not marked for
     *                      deletion.
     */
    protected void checkModifiability(String messageId) throws WTException {
        // Objects already marked for deletion pass the check even when not modifiable, so they can
        // be marked again without raising a conflict.
        if (!isMarkedForDeletion() && (!isModifiable())) {
            throw new EPMUploadNonoverridableConflictException(getPersistableObject(), 
                                                               EPMUploadConflictsRB.class.getName(), messageId);
        }
    }

    /**
     * Tests if the object of this <code>CacheObject</code> is modifiable. The method always returns 
     * <code>true</code> within this base class <code>CacheObject</code>.
     * 
     * @return <code>true</code> if the object is modifiable. <code>false</code> otherwise.
     * @throws WTException  For any problem testing modifiablity of resource.
     */
    public boolean isModifiable() throws WTException {
        // Subclasses override this to make checkModifiability raise conflicts; the base class
        // never raises one.
        return true;
    }

    /**
     * Gets the saved <i>marked as modified</i> (<code>boolean</code>) status.
     * 
     * @return The <i>saved marked as modified</i> status of this <code>CacheObject</code>.
     */
    public boolean isSavedMarkedAsModified() {
        return status.get(SAVED_MODIFIED);
    }
    
    /**
     * Sets the saved <i>marked as modified</i> (<code>boolean</code>) status.
     * 
     * @param modifiedStatus  Saved modified status of this <code>CacheObject</code>.
     */
    public void setSavedMarkedAsModified(boolean modifiedStatus) {
        status.set(SAVED_MODIFIED, modifiedStatus);
    }

    /**
     * Gets the <i>deleted</i> (<code>boolean</code>) status of this <code>CacheObject</code>, which is the
     * <i>marked for deletion</i> status.
     * 
     * @return The deleted status of this <code>CacheObject</code>.
     */
    public boolean isDeleted() {
        // Same as isMarkedForDeletion; it does not look at persisted state.
        return isMarkedForDeletion();
    }

    /**
     * Gets the <i>marked for deletion</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * @return The <i>marked for deletion</i> status of this <code>CacheObject</code>.
     */
    public boolean isMarkedForDeletion() {
        return status.get(DELETED);
    }

    /**
     * Sets the <i>marked for deletion</i> (<code>boolean</code>) status of this <code>CacheObject</code>.
     * 
     * @param deleted  Deleted status of this <code>CacheObject</code>.
     */
    public void setMarkedForDeletion(boolean deleted) {
        // Does not ask the owner to release this object; only markForDeletion does that.
        status.set(DELETED, deleted);
    }

    /**
     * Marks this <code>CacheObject</code> as <i>marked for deletion</i>. Immediately the
     * <code>releaseFromOwner</code> method is called, which asks the owner to release this object.
     * 
     * @throws WTException  If this object cannot be marked for deletion because it is not modifiable.
     */
    public void markForDeletion() throws WTException {
        // Order matters: the check must pass before the flag is set and the owner is told, so a
        // conflict leaves the owner unchanged.
        checkModifiability();
        setMarkedForDeletion(true);
        // The object stays in the Cache; only the owner's reference is dropped. Use release to
        // also remove it from the Cache.
        releaseFromOwner();
    }

    /**
     * Marks this <code>CacheObject</code> the same way as <code>markForDeletion()</code>. Additionally the
     * message id for the upload conflict if this object is deleted may be set to another then the standard
     * version. This method attempts to throw an <code>EPMUploadNonoverridableConflictException</code> with 
     * the given messageId 
     * (taking messages from <code>wt.epm.upload.EPMUploadConflictsRB</code>.)
     * 
     * @param messageId The message id for the upload conflict.
     * @throws WTException  If this object cannot be marked for deletion because it is not modifiable.
     */
    public void markForDeletion(String messageId) throws WTException {
        // Same order as markForDeletion, with the given conflict message id.
        checkModifiability(messageId);
        setMarkedForDeletion(true);
        releaseFromOwner();
    }

    /**
     * Marks a <code>Collection</code> of <code>CacheObject</code>s for deletion. All objects within the specified
     * <code>Collection</code> are required to be an instance of <code>CacheObject</code>.
     *
     * @param collection The <code>Collection</code> of <code>CacheObject</code>s to mark for delete.
     *
     * @throws WTException  If one object cannot be marked for deletion. Processing stops then. Therefore all,
     *                      prior marked objects will be marked for deletion. The others not.
     */
    public static void markForDeletion(Collection collection) throws WTException {
        // A null collection is a no-op. Elements that are not CacheObject cause
        // ClassCastException, and the first failure stops the loop, leaving earlier elements
        // marked.
        if (collection != null) {
            for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                ((CacheObject) iterator.next()).markForDeletion();
            }
        }
    }
    
    /**
     * Refreshs this <code>CacheObject</code> with its related Windchill object.
     * 
     * @throws WTException For any problems refreshing Windchill Object.
     */
    public void refresh() throws WTException {
        // The refreshed object goes through setPersistableObject, so the id is rebuilt and the
        // existing flags are kept for persisted objects.
        Persistable persistable = getPersistableObject();
        setPersistableObject(PersistenceHelper.manager.refresh(persistable));
    }

    /**
     * Saves/updates this <code>CacheObject</code>. The modified status is reset after the save/update. If this 
     * object is marked for deletion this method has no effect.
     * 
     * @throws WTException For any problems saving Windchill Object.
     */
    public void save() throws WTException {
        // Objects marked for deletion are skipped, so saving a mixed set never writes objects that
        // are about to be deleted.
        if (!isMarkedForDeletion()) {
            Persistable persistable = getPersistableObject();
            // The object returned by save replaces the cached one, so the id picks up the
            // persisted identity of a newly created object.
            setPersistableObject(PersistenceHelper.manager.save(persistable));
            // Only the modified bit is cleared; the created bit stays set. isCreated and
            // isModified now go by the bits, since the id is persisted.
            setMarkedAsModified(false);
        }
    }

    /**
     * Deletes this <code>CacheObject</code>. After the deletion of the object, it will be released from the cache.
     * 
     * @throws WTException For any problems deleting Windchill Object.
     */
    public void delete() throws WTException {
        // Deletes in the database before releasing; if delete throws, the object stays in the
        // owner and in the Cache.
        Persistable persistable = getPersistableObject();
        PersistenceHelper.manager.delete(persistable);
        release();
    }

    /**
     * Gets the <code>Cache</code> of this object by delegating to its owner.
     * 
     * @throws WTException If the owner cannot provide its cache.
     */
    @Override
    public Cache getCache() throws WTException {
        // A CacheObject has no Cache of its own; it always asks its owner, so the whole owner
        // chain must lead to a Cache.
        return owner.getCache();
    } 

    /**
     * Called by the owner respectively the parent of the object, when the child has to be <code>release</code>d.
     * This method is empty and will be overridden in the subclasses.
     * 
     * @throws WTException  Marks a general exception has occurred in Windchill.
     */
    @Override
    public void releaseChildObject(CacheObject childObject) throws WTException {
        // empty 
        // will be overridden to remove this childObject from appropriate collection(s) or map(s) of a parent object.
        // see also releaseFromOwner below.
    }

    /**
     * Caches the specified <code>CacheObject</code> to this object's <code>Cache</code>.
     * 
     * @param object  <code>CacheObject</code> to be cached.
     * @throws WTException For any problems caching object. 
     */
    protected void cacheObject(CacheObject object) throws WTException {
        // Goes through getCache each call, so the Cache is resolved through the owner at the
        // moment of caching.
        getCache().cacheObject(object);
    }

    /**
     * Caches the specified <code>Collection</code> of <code>CacheObject</code>s to this object's 
     * <code>Cache</code>. The <code>Collection</code> of <code>CacheObject</code>s may be <code>null</code>.
     * 
     * @param collection  <code>Collection</code> of <code>CacheObject</code>s to cache.
     * @throws WTException For any problems caching collection. 
     */
    protected void cacheCollection(Collection collection) throws WTException {
        // A null collection is a no-op; elements must be CacheObject instances or a
        // ClassCastException is thrown partway through.
        if (collection != null) {
            for (Iterator iterator = collection.iterator(); iterator.hasNext();) {
                getCache().cacheObject((CacheObject) iterator.next());
            }
        }
    }
    
    /**
     * Releases this object from its owner and removes it from its <code>Cache</code>.
     * 
     * @throws WTException For any problems releasing object. 
     */
    public void release() throws WTException {
        // The owner is told first, then the Cache drops the object; if the owner throws, the
        // object stays in the Cache.
        releaseFromOwner();
        getCache().releaseObject(this);
    }

    /**
     * Releases the given <code>CacheObject</code>, if it is not <code>null</code>.
     * 
     * @throws WTException For any problems releasing object. 
     */
    public static void releaseObject(CacheObject object) throws WTException {
        if (object != null) {
            object.release();
        }
    }

    /**
     * Removes all objects in the given <code>Collection</code> from their <code>Cache</code>.
     * 
     * @throws WTException For any problems releasing collection. 
     */
    public static void releaseCollection(Collection collection) throws WTException {
        // Delegates entirely to Cache.releaseObjects.
        Cache.releaseObjects(collection);
    }

    /**
     * Removes all objects of the given <code>Map</code> from their <code>Cache</code>.
     * 
     * @throws WTException For any problems releasing map. 
     */
    public static void releaseMap(Map map) throws WTException {
        // Delegates entirely to Cache.releaseObjects.
        Cache.releaseObjects(map);
    }

    /**
     * Asks the owner of this <code>CacheObject</code> to release it as a child object.
     * 
     * @throws WTException For any problems releasing object. 
     */
    private void releaseFromOwner() throws WTException {
        // Lets the parent drop this object from its own collections or maps; the base
        // implementation of releaseChildObject does nothing.
        owner.releaseChildObject(this); 
    }

    /**
     * Removes a particular <code>value</code> from the values of the given <code>Map</code>.
     *  
     * @param map    <code>Map</code> to cleanup.
     * @param value  Value to delete from the <code>map</code>. 
     * @return <code>true</code> if the value was removed, <code>false</code> otherwise or if one of the 
     *         arguments is <code>null</code>. 
     */
    public static boolean removeValueFromMap(Map map, Object value) {
        // Null map or value returns false instead of throwing.
        if (map == null || value == null) {
            return false;
        }
        // Removes only the first entry whose value equals the given one; if the same value is
        // stored under several keys, the other entries remain.
        return map.values().remove(value);
    }
    
    /**
     * Use this method to initialize parameters before creating the related <code>Persistable</code> if any and else
     * does nothing. 
     * 
     * @throws WTException  For any problems during creating object. 
     */
    public void prepareCreating() throws WTException  {
        // empty
    }

    /**
     * Use this method to initialize parameters before updating the related <code>Persistable</code> if any and else
     * does nothing.
     * 
     * @throws WTException  For any problems during updating object. 
     */
    public void prepareUpdating() throws WTException  {
        // empty
    }
    
    /**
     * Use this method to initialize parameters before deleting the related <code>Persistable</code> if any and else
     * does nothing.
     * 
     * @throws WTException  For any problems during deleting object. 
     */
    public void prepareDeleting() throws WTException  {
        // empty
    }

    /**
     * Tests if the specified object equals the <code>CacheObject</code> object on which this method is called.
     *
     * @param object  The object with which this object's identifier is to be compared.
     * @return A boolean indicating of the objects are equal.
     */
    @Override
    public boolean equals(Object object) {
        // Equality and hashCode depend only on the CacheId, so two wrappers of the same identity
        // are equal even if their flags or persistable instances differ.
        return (object instanceof CacheObject) && (id.equals(((CacheObject)object).id));
    }

    /**
     * Calculates the <code>hashCode</code> of this <code>CacheObject</code>.
     * 
     * @return The <code>hashCode</code> of this <code>CacheObject</code>.
     */
    @Override
    public int hashCode() {
        // The id changes when setPersistableObject runs, for example after saving a new object, so
        // the hash can change while the object sits in a hash-based collection.
        return id.hashCode();
    }

    /**
     * Gets a status information string of this <code>CacheObject</code>. The essential status values are
     * <ul>
     *      <li>Lower case = <CODE>false</CODE>, uppercase = <CODE>true</CODE> for the following criterias:</li>
     *      <li>Position  1 =  created                     ('C', 'c') </li>
     *      <li>Position  2 =  persisted                   ('P', 'p') </li>
     *      <li>Position  3 =  modified                    ('M', 'm') </li>
     *      <li>Position  4 =  marked for deletion         ('D', 'd') </li>
     * </ul>
     * 
     * @return Status information as <code>String</code> like explained above like &quot;cPMd&quot;, 
     *         &quot;CPmd&quot;, &quot;cPmD&quot; (only an example).
     */
    protected String getStatusAsString() {
        // Created and modified are the derived values, so a new unpersisted object with cleared
        // bits still shows "C" and "M".
        return ( 
            (isCreated()                ? "C" : "c") +
            (isPersisted()              ? "P" : "p") + 
            (isModified()               ? "M" : "m") +
            (isMarkedForDeletion()      ? "D" : "d") 
        );
    }

    /**
     * Gets the display name of this <code>CacheObject</code>. Returns <code>null</code> in this base class.
     * 
     * @return The display name of this <code>CacheObject</code> or <code>null</code>.
     */
    protected String getDisplayName() {
        return null;
    }
    
    /**
     * Gets the status information <code>String</code> of this <code>Cacheobject</code>. To change that, 
     * override <code>getStatusAsString()</code>.
     * 
     * @return Status information as <code>String</code> according to the method <code>getStatusAsString</code>.
     */
    @Override
    public String toString() {
        // The display name and the following comma are left out entirely when it is null.
        String displayName = getDisplayName();
        return (getClass().getName() + 
            ": (" + 
            ((displayName == null) ? "" : displayName + ",") +
            id + "," + 
            getStatusAsString() + "," + 
            persistable.getClass().getName() + 
            ")");
    }

    /**
     * <p>Debug method which dumps the content of this object to the <code>PrintStream</code>. Subclasses can override
     * the method to add their subclass specific attributes to the dump.</p>
     * 
     * @param   out    Print stream to print the dump to.
     * @param   indent The indent <code>String</code> to prepend to the dump.
     * @throws WTException For any problems dumping object.
     */
    public void dump(final PrintStream out, final String indent) throws WTException {
        // The inner line uses the indent twice; with an empty indent, every line starts at column
        // zero.
        out.println(indent + toString() + " {");
        out.println(indent + indent + "persistable=(" + persistable + ")");
        out.println(indent + "}");
    }
}
