/*
 * Provides lock and unlock operations for Lockable objects, singly or in bulk, and hooks locking
 * rules into persistence events. For a persistent object the single-object paths refresh it from
 * the database, check its lock state and access rights, surround the change with vetoable PRE_ and
 * POST_ lock service events, and write the new lock state through a server-side update. A
 * non-persistent object only has its lock set or cleared in memory through LockHelper. At startup
 * three listeners are registered: one vetoes modifications while another principal holds the lock,
 * one inflates lockers on query results, and one moves a lock from a deleted iteration to its
 * predecessor.
 */
package wt.locks;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceManagerEvent;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.StandardPersistenceManager;
import wt.fc.WTObject;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.org.WTPrincipalReference;
import wt.pom.PersistenceException;
import wt.pom.Transaction;
import wt.services.ManagerException;
import wt.services.ManagerService;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

/**
 * Instances are obtained through newStandardLockService, which runs initialize before returning
 * the service.
 */
public class StandardLockService extends StandardManager implements LockService, Serializable {
    /**
     * Resource bundle name passed with a message key to every LockException thrown here.
     */
    private static final String RESOURCE;
    private static final String CLASSNAME;
    private static final boolean LEAVE_MODIFY_DATE;

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    /**
     * The four type strings registered here must match the strings that lock and unlock pass to
     * the dispatch methods, or listeners keyed on those branches would never be reached.
     */
    public void registerEvents(ManagerService managerservice) {
        managerservice.addEventBranch(LockServiceEvent.generateEventKey("PRE_LOCK"), LockServiceEvent.class.getName(), "PRE_LOCK");
        managerservice.addEventBranch(LockServiceEvent.generateEventKey("POST_LOCK"), LockServiceEvent.class.getName(), "POST_LOCK");
        managerservice.addEventBranch(LockServiceEvent.generateEventKey("PRE_UNLOCK"), LockServiceEvent.class.getName(), "PRE_UNLOCK");
        managerservice.addEventBranch(LockServiceEvent.generateEventKey("POST_UNLOCK"), LockServiceEvent.class.getName(), "POST_UNLOCK");
    }

    /**
     * The cast to WTObject means the Lockable must also be a WTObject, or a ClassCastException is
     * thrown before any event is sent.
     */
    protected void dispatchVetoableEvent(String s, Lockable lockable) throws WTException, WTPropertyVetoException {
        LockServiceEvent lockserviceevent = new LockServiceEvent(this, s, (WTObject) lockable);
        getManagerService().dispatchVetoableEvent(lockserviceevent, lockserviceevent.getEventKey());
    }

    /**
     * Called by the bulk methods even when the collection is empty, so listeners must tolerate an
     * event with no targets.
     */
    protected void dispatchVetoableMultiObjectEvent(String s, WTCollection wtcollection) throws WTException, WTPropertyVetoException {
        LockServiceEvent lockserviceevent = new LockServiceEvent(this, s, wtcollection);
        getManagerService().dispatchVetoableMultiObjectEvent(lockserviceevent, lockserviceevent.getEventKey());
    }

    /**
     * Wires the service into persistence events; the listeners call back into validateLock and
     * moveLockToPredecessor on this instance.
     */
    protected void performStartupProcess() throws ManagerException {
        ManagerService managerservice = getManagerService();
        ServiceEventListenerAdapter servicelisteneradapter = new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object eventObject) throws WTException {
                Persistable persistable = ((PersistenceManagerEvent) eventObject).getTarget();
                // Targets that are not Lockable pass without any check.
                if (persistable instanceof Lockable) {
                    validateLock((Lockable) persistable);
                }
            }
        };
        // The same listener handles both events, so the lock check runs once when a modification
        // is prepared and again just before it is written.
        managerservice.addEventListener(servicelisteneradapter, PersistenceManagerEvent.generateEventKey("PREPARE_FOR_MODIFICATION"));
        managerservice.addEventListener(servicelisteneradapter, PersistenceManagerEvent.generateEventKey("PRE_MODIFY"));
        ServiceEventListenerAdapter servicelisteneradapter1 = new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableEvent(Object eventObject) throws WTException {
                PersistenceManagerEvent persistencemanagerevent = (PersistenceManagerEvent) eventObject;
                QueryResult queryresult = persistencemanagerevent.getQueryResult();
                // Lockers are inflated only when the requested display attributes need lock data.
                if (StandardPersistenceManager.requiresInflate("wt.locks", persistencemanagerevent.getDisplayAttributes())) {
                    while (queryresult.hasMoreElements()) {
                        Object element = queryresult.nextElement();
                        if (element instanceof Lockable) {
                            Lockable lockable = (Lockable) element;
                            lockable.getLocker().inflate();
                        }
                    }

                    // The iteration above consumes the result, so it is rewound so that later
                    // listeners and the caller read it from the first element.
                    queryresult.reset();
                }
            }
        };
        managerservice.addEventListener(servicelisteneradapter1, PersistenceManagerEvent.generateEventKey("INFLATE_RESULT"));
        ServiceEventListenerAdapter servicelisteneradapter2 = new ServiceEventListenerAdapter(getConceptualClassname()) {
            public void notifyVetoableMultiObjectEvent(Object eventObject) throws WTException {
                WTCollection wtcollection = (WTCollection) ((PersistenceManagerEvent) eventObject).getEventTarget();
                if (wtcollection.containsInstance(wt.locks.Lockable.class)) {
                    // Narrows to objects that are both Lockable and Iterated, since only
                    // iterations have a predecessor to receive the lock.
                    wtcollection = wtcollection.subCollection(wt.locks.Lockable.class).subCollection(wt.vc.Iterated.class);
                    moveLockToPredecessor(wtcollection);
                }
            }
        };
        managerservice.addEventListener(servicelisteneradapter2, PersistenceManagerEvent.generateEventKey("PRE_DELETE"));
    }

    /**
     * Passes when there is no lock, the lock is not seized, or the locker's key equals the session
     * principal's object identifier; for example, an object locked by user A and modified in B's
     * session is rejected.
     */
    protected void validateLock(Lockable lockable) throws WTException, LockException {
        if (lockable.getLock() != null && lockable.getLock().isSeized() && !lockable.getLock().getLocker().getKey().equals(PersistenceHelper.getObjectIdentifier(SessionHelper.manager.getPrincipal()))) {
            throw new LockException(RESOURCE, "5", null);
        }
    }

    public static StandardLockService newStandardLockService() throws WTException {
        StandardLockService standardlockservice = new StandardLockService();
        standardlockservice.initialize();
        return standardlockservice;
    }

    /**
     * The object passed in may be replaced: for a persistent object the refreshed copy is what is
     * locked and returned, so callers must use the return value.
     */
    public Lockable lock(Lockable lockable, WTPrincipalReference wtprincipalreference, String s) throws WTException, LockException, WTPropertyVetoException, PersistenceException {
        // Created up front but only started around the database update, so the checks and event
        // dispatch run outside it.
        Transaction transaction = new Transaction();
        // A missing reference, or one that resolves to no principal, falls back to the session
        // principal.
        if (wtprincipalreference == null || wtprincipalreference.getPrincipal() == null)
            wtprincipalreference = SessionHelper.manager.getPrincipalReference();
        // Ensures a Lock exists so that seize or assignLock below never works on a null lock.
        if (lockable.getLock() == null)
            lockable.setLock(Lock.newLock());
        if (PersistenceHelper.isPersistent(lockable)) {
            lockable = (Lockable) PersistenceHelper.manager.refresh(lockable);
            // Any seized lock is refused, including one already held by the same principal.
            if (lockable.getLock().isSeized())
                throw new LockException(RESOURCE, "3", null);
            // Access is checked for the principal who will hold the lock, which need not be the
            // session principal.
            if (!AccessControlHelper.manager.hasAccess(wtprincipalreference.getPrincipal(), lockable, AccessPermission.MODIFY))
                throw new LockException(RESOURCE, "6", null);
            // Dispatched before seize, so a vetoing listener stops the operation before the lock
            // changes.
            dispatchVetoableEvent("PRE_LOCK", lockable);
            lockable.getLock().seize(wtprincipalreference, s);
            try {
                transaction.start();
                PersistenceServerHelper.manager.update(lockable, false);
                transaction.commit();
                // Clearing the reference after commit makes the finally block roll back only when
                // the update or commit failed.
                transaction = null;
            } finally {
                if (transaction != null)
                    transaction.rollback();
            }
            dispatchVetoableEvent("POST_LOCK", lockable);
        } else {
            // Non-persistent objects get no refresh, access check or events; only the in-memory
            // lock is assigned.
            LockHelper.assignLock(lockable, wtprincipalreference, s);
        }
        return lockable;
    }

    /**
     * Keys are the objects to lock and values are the principal references to lock them for; the
     * second map supplies an optional note per object. Type and MODIFY access are checked for the
     * whole key set before any object is touched.
     */
    public void lock(WTKeyedMap wtkeyedmap, Map<Lockable, String> hashmap) throws WTException, LockException, WTPropertyVetoException, PersistenceException {
        CollectionsHelper.validate(wtkeyedmap.wtKeySet(), wt.locks.Lockable.class);
        AccessControlHelper.manager.checkAccess(wtkeyedmap.wtKeySet(), AccessPermission.MODIFY);
        WTSet wtset = new WTHashSet();
        WTPrincipalReference wtprincipalreference = SessionHelper.manager.getPrincipalReference();
        for (Iterator<Persistable> iterator = wtkeyedmap.wtKeySet().persistableCollection().iterator(); iterator.hasNext(); ) {
            Persistable persistable = iterator.next();
            WTPrincipalReference lockerReference = (WTPrincipalReference) wtkeyedmap.get(persistable);
            if (lockerReference == null)
                lockerReference = wtprincipalreference;
            String s = hashmap.get(persistable);
            if (PersistenceHelper.isPersistent(persistable)) {
                Lockable lockable = (Lockable) persistable;
                // The in-memory lock state is used directly; objects are not refreshed here as in
                // the single-object path.
                if (lockable.getLock().isSeized())
                    throw new LockException(RESOURCE, "3", null);
                lockable.getLock().seize(lockerReference, s);
                // Only persistent objects are collected, so the events and the update cover just
                // those.
                wtset.add(persistable);
                continue;
            }
            LockHelper.assignLock((Lockable) persistable, lockerReference, s);
        }

        dispatchVetoableMultiObjectEvent("PRE_LOCK", wtset);
        // The update is skipped for an empty set, but both events are still dispatched.
        if (wtset.size() > 0)
            PersistenceServerHelper.manager.update(wtset, false);
        dispatchVetoableMultiObjectEvent("POST_LOCK", wtset);
    }

    /**
     * The overloads pass null for the missing arguments, which the full form resolves to the
     * session principal and no note.
     */
    public Lockable lock(Lockable lockable, WTPrincipalReference wtprincipalreference) throws WTException, LockException, WTPropertyVetoException, PersistenceException {
        return lock(lockable, wtprincipalreference, null);
    }

    public Lockable lock(Lockable lockable, String s) throws WTException, LockException, WTPropertyVetoException, PersistenceException {
        return lock(lockable, null, s);
    }

    public Lockable lock(Lockable lockable) throws WTException, LockException, WTPropertyVetoException, PersistenceException {
        return lock(lockable, null, null);
    }

    /**
     * Unlocking requires ADMINISTRATIVE access unless the given principal is the current locker,
     * and MODIFY access as well for persistent objects.
     */
    public Lockable unlock(Lockable lockable, WTPrincipalReference wtprincipalreference) throws WTException, LockException, WTPropertyVetoException, PersistenceException {
        Transaction transaction = new Transaction();
        // Only a null reference falls back to the session principal here.
        if (wtprincipalreference == null)
            wtprincipalreference = SessionHelper.manager.getPrincipalReference();
        if (lockable.getLock() == null)
            lockable.setLock(Lock.newLock());
        // A lock with a null locker key is treated as held by someone else; for example, if A
        // holds the lock and B calls unlock, B needs ADMINISTRATIVE access.
        if ((lockable.getLock().getLocker().getKey() == null || !lockable.getLock().getLocker().getKey().equals(PersistenceHelper.getObjectIdentifier(wtprincipalreference.getPrincipal()))) && !AccessControlHelper.manager.hasAccess(wtprincipalreference.getPrincipal(), lockable, AccessPermission.ADMINISTRATIVE))
            throw new LockException(RESOURCE, "7", null);
        if (PersistenceHelper.isPersistent(lockable)) {
            lockable = (Lockable) PersistenceHelper.manager.refresh(lockable);
            // Unlocking an object that is not seized is refused.
            if (!lockable.getLock().isSeized())
                throw new LockException(RESOURCE, "4", null);
            if (!AccessControlHelper.manager.hasAccess(wtprincipalreference.getPrincipal(), lockable, AccessPermission.MODIFY))
                throw new LockException(RESOURCE, "6", null);
            dispatchVetoableEvent("PRE_UNLOCK", lockable);
            lockable.getLock().release();
            try {
                transaction.start();
                PersistenceServerHelper.manager.update(lockable, false);
                transaction.commit();
                transaction = null;
            } finally {
                if (transaction != null)
                    transaction.rollback();
            }
            dispatchVetoableEvent("POST_UNLOCK", lockable);
        } else {
            // Transient objects are only released in memory, with no events.
            LockHelper.releaseLock(lockable);
        }
        return lockable;
    }

    /**
     * Permissions for the whole set are checked before any lock is released.
     */
    public void unlock(WTSet wtset) throws WTException, LockException, WTPropertyVetoException, PersistenceException {
        CollectionsHelper.validate(wtset, wt.locks.Lockable.class);
        validateUnlockPermissions(wtset);
        WTSet wtset1 = new WTHashSet();
        for (Iterator<Lockable> iterator = wtset.persistableCollection().iterator(); iterator.hasNext(); ) {
            Lockable lockable = iterator.next();
            if (PersistenceHelper.isPersistent(lockable)) {
                if (!lockable.getLock().isSeized())
                    throw new LockException(RESOURCE, "4", null);
                lockable.getLock().release();
                // Only persistent objects go into the set that is updated and passed to the
                // events.
                wtset1.connect(lockable, wtset);
            } else {
                LockHelper.releaseLock(lockable);
            }
        }

        dispatchVetoableMultiObjectEvent("PRE_UNLOCK", wtset1);
        // MODIFY access is checked only when some persistent object was released; transient ones
        // are already released in memory by then.
        if (wtset1.size() > 0) {
            if (!AccessControlHelper.manager.hasAccess(wtset1, AccessPermission.MODIFY))
                throw new LockException(RESOURCE, "6", null);
            PersistenceServerHelper.manager.update(wtset1, false);
        }
        dispatchVetoableMultiObjectEvent("POST_UNLOCK", wtset1);
    }

    public Lockable unlock(Lockable lockable) throws WTException, LockException, WTPropertyVetoException, PersistenceException {
        return unlock(lockable, null);
    }

    /**
     * For each locked iteration about to be deleted, its unlocked predecessor is locked for the
     * same locker through lock, so refresh, the access check and the lock events all apply. A veto
     * from a listener is rethrown as a LockException.
     */
    protected void moveLockToPredecessor(WTCollection wtcollection) throws WTException {
        Iterator<Lockable> iterator = wtcollection.persistableIterator();
        while (iterator.hasNext()) {
            Lockable lockable = iterator.next();
            if (LockHelper.isLocked(lockable)) {
                ObjectReference objectreference = VersionControlHelper.getPredecessor((Iterated) lockable);
                // A null key means there is no predecessor; a predecessor in the same collection
                // is being deleted too, so it is skipped.
                if (objectreference.getKey() != null && !wtcollection.contains(objectreference)) {
                    Lockable predecessor = (Lockable) objectreference.getObject();
                    if (!LockHelper.isLocked(predecessor)) {
                        WTPrincipalReference locker = lockable.getLocker();
                        try {
                            lock(predecessor, locker);
                        } catch (WTPropertyVetoException wtpropertyvetoexception) {
                            throw new LockException(wtpropertyvetoexception);
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects objects locked by someone other than the session principal and requires
     * ADMINISTRATIVE access on that group as a whole; objects with a null locker key are not
     * collected.
     */
    private void validateUnlockPermissions(WTSet wtset) throws WTException {
        WTPrincipalReference wtprincipalreference = SessionHelper.manager.getPrincipalReference();
        WTSet wtset1 = new WTHashSet();
        for (Iterator<Lockable> iterator = wtset.persistableCollection().iterator(); iterator.hasNext(); ) {
            Lockable lockable = iterator.next();
            WTPrincipalReference locker = lockable.getLock().getLocker();
            if (locker.getKey() != null && !locker.getKey().equals(PersistenceHelper.getObjectIdentifier(wtprincipalreference.getPrincipal())))
                wtset1.add(lockable);
        }

        if (wtset1.size() > 0 && !AccessControlHelper.manager.hasAccess(wtset1, AccessPermission.ADMINISTRATIVE))
            throw new LockException(RESOURCE, "7", null);
    }

    static {
        // Constants are assigned once in the static initializer when the class loads.
        RESOURCE = "wt.locks.locksResource";
        CLASSNAME = wt.locks.StandardLockService.class.getName();
        LEAVE_MODIFY_DATE = false;
    }
}
