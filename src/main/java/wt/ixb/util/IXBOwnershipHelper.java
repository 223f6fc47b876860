package wt.ixb.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipException;
import wt.ownership.OwnershipHelper;
import wt.ownership.OwnershipServerHelper;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.wip.WorkInProgressServerHelper;

public class IXBOwnershipHelper {

	/**
	 * Locks are keyed by the hashCode of the object identifier string, so two objects whose
	 * strings share a hash also share a lock. Entries are never removed from this map.
	 */
	private static Map<Integer, ReentrantLock> lockMap = Collections.synchronizedMap(new HashMap<Integer, ReentrantLock>());

	/**
	 * Attempt to change the ownership of an object to the connected user.
	 * 
	 * @param obj
	 *            The object
	 * @return The previous owner
	 * @throws wt.ownership.OwnershipException
	 * @throws wt.util.WTException
	 * @see wt.ownership.OwnershipServerHelper#changeOwner(Ownable, WTPrincipal, boolean)
	 */
	public static WTPrincipal takeOwnership(final Ownable obj) throws OwnershipException, WTException {
		Integer objHash = (obj.getPersistInfo().getObjectIdentifier().getStringValue()).hashCode();
		ReentrantLock objectLock = null;
		// Get-or-create runs under the map monitor so two threads cannot install different locks
		// for the same key.
		synchronized (lockMap) {	
			objectLock = lockMap.get(objHash);
			if (objectLock == null) {
				objectLock = new ReentrantLock();

				lockMap.put(objHash, objectLock);
			}
		}
		// After a successful return the lock stays held by this thread; releaseOwnership unlocks
		// it. It is released here only when a WTException is thrown.
		objectLock.lock();
		Ownable result = null;
		try {
			// The refresh happens after locking, so the previous owner is read from the latest
			// persisted state.
			result = (Ownable) PersistenceHelper.manager.refresh(obj);
			WTPrincipal previousOwner = OwnershipHelper.getOwner(result);
			OwnershipServerHelper.service.changeOwner(result, SessionHelper.manager.getPrincipal(), false);
			return previousOwner;	
		} catch (WTException e) {
			objectLock.unlock();
			throw e;
		}
	}
	
	/**
	 * Attempt to change the ownership of some objects to the connected user.
	 * 
	 * @param collection
	 *            The objects
	 * @return The previous owners
	 * @throws wt.ownership.OwnershipException
	 * @throws wt.util.WTException
	 * @see wt.ownership.OwnershipServerHelper#changeOwnership(WTCollection, WTPrincipal, boolean)
	 */
	public static WTValuedMap takeOwnership(WTCollection collection) throws OwnershipException, WTException {
		WTValuedMap result = null;
		// Every object's lock is taken, in ascending key order, before any object is
		// refreshed or changed.
		List<Integer> hashes = new ArrayList<Integer>();
		for (final Ownable ownable : (Collection<Ownable>) collection.persistableCollection()) {
			hashes.add((ownable.getPersistInfo().getObjectIdentifier().getStringValue()).hashCode());
		}
		Collections.sort(hashes);
		for (Integer objHash : hashes) {
			ReentrantLock objectLock = null;
			synchronized (lockMap) {	
				objectLock = lockMap.get(objHash);
				if (objectLock == null) {
					objectLock = new ReentrantLock();

					lockMap.put(objHash, objectLock);
				}
			}
			objectLock.lock();
		}
		result = new WTValuedHashMap();
		try {
			// The refreshed collection replaces the argument, and the unlock loop in the catch
			// block iterates over this refreshed copy.
			collection = (WTCollection) CollectionsHelper.manager.refresh(collection);
			for (Ownable ownable : (Collection<Ownable>) collection.persistableCollection()) {
				result.put(ownable, OwnershipHelper.getOwner(ownable));
			}
			OwnershipServerHelper.service.changeOwnership(collection, SessionHelper.manager.getPrincipal(), false);
			return result;	
		} catch (WTException e) {
			for (final Ownable ownable : (Collection<Ownable>) collection.persistableCollection()) {
				Integer objHash = (ownable.getPersistInfo().getObjectIdentifier().getStringValue()).hashCode();
				lockMap.get(objHash).unlock();
			}
			throw e;
		}
	}
	
	/**
	 * Attempt to change the ownership of an object to the connected user.
	 * 
	 * @param obj
	 *            The object
	 * @param validate
	 *            Register the object for modifiable validation
	 * @return The previous owner
	 * @throws wt.ownership.OwnershipException
	 * @throws wt.util.WTException
	 * @see wt.ownership.OwnershipServerHelper#changeOwner(Ownable, WTPrincipal, boolean)
	 */
	public static WTPrincipal takeOwnership(final Ownable obj, final boolean validate) throws OwnershipException, WTException {
		// Objects are registered for modifiable validation only after ownership was taken; if
		// takeOwnership throws, nothing is registered.
		final WTPrincipal previousOwner = takeOwnership(obj);
		if (validate) {
			WTHashSet destroyCollection = new WTHashSet();
			destroyCollection.add(obj);
			WorkInProgressServerHelper.putInTxMapForValidateModifiable(destroyCollection);
		}
		return previousOwner;	
	}
	
	/**
	 * Attempt to change the ownership of some objects to the connected user.
	 * 
	 * @param collection
	 *            The objects
	 * @param validate
	 *            Register the objects for modifiable validation
	 * @return The previous owners
	 * @throws wt.ownership.OwnershipException
	 * @throws wt.util.WTException
	 * @see wt.ownership.OwnershipServerHelper#changeOwnership(WTCollection, WTPrincipal, boolean)
	 */
	public static WTValuedMap takeOwnership(final WTCollection collection, final boolean validate) throws OwnershipException, WTException {
		WTValuedMap result = takeOwnership(collection);
		if (validate) {
			WorkInProgressServerHelper.putInTxMapForValidateModifiable(collection);
		}
		return result;	
	}

	/**
	 * Attempt to release ownership of an object to a principal.
	 * 
	 * @param obj
	 *            The object
	 * @param principal
	 *            The principal
	 * @return An <code>Ownable</code> object
	 * @throws wt.util.WTException
	 * @see wt.ownership.OwnershipServerHelper#changeOwner(Ownable, WTPrincipal, boolean)
	 */
	public static Ownable releaseOwnership(final Ownable obj, final WTPrincipal principal) throws WTException {
		ReentrantLock objectLock = null;
		Ownable result = null;
		try {
			Integer objHash = (obj.getPersistInfo().getObjectIdentifier().getStringValue()).hashCode();
			synchronized (lockMap) {	
				objectLock = lockMap.get(objHash);
				if (objectLock == null) {
					objectLock = new ReentrantLock();

					lockMap.put(objHash, objectLock);
				}
			}
			if (!objectLock.isHeldByCurrentThread()) {
				objectLock.lock();
			}
			result = (Ownable) PersistenceHelper.manager.refresh(obj);
			OwnershipServerHelper.service.changeOwner(result, principal, false);
		} finally {
			objectLock.unlock();
		}
		
		return result;
	}

	/**
	 * Attempt to release ownership of some objects to their respective principal.
	 * 
	 * @param map
	 *            A map of objects keys with principals as values
	 * @return A collection of <code>Ownable</code> objects
	 * @throws wt.util.WTException
	 * @see wt.ownership.OwnershipServerHelper#changeOwnership(WTCollection, WTPrincipal, boolean)
	 */
	public static WTCollection releaseOwnership(final WTValuedMap map) throws WTException {
		WTCollection result = (WTCollection) map.wtKeySet();
		try {
			// Objects are grouped by target principal, so changeOwnership runs once per principal
			// rather than once per object.
			Map<WTPrincipal, WTCollection> principalsMap = new HashMap<WTPrincipal, WTCollection>();
			// Locking and unlocking below both iterate over these refreshed keys.
			result = (WTCollection) CollectionsHelper.manager.refresh(result);			
			for (WTValuedMap.WTValuedEntry entryX : (Set<WTValuedMap.WTValuedEntry>) map.entrySet()) {
				Ownable ownable = (Ownable) entryX.getKeyAsPersistable();
				WTPrincipal principal = (WTPrincipal) entryX.getValueAsPersistable();
				WTCollection group = (WTCollection) principalsMap.get(principal);
				if (group == null) {
					group = new WTArrayList();
					principalsMap.put(principal, group);
				}
				group.add(ownable);
				principalsMap.put(principal, group);
			}
			
			// All locks are taken before any ownership change begins.
			for (Ownable ownable : (Collection<Ownable>) result.persistableCollection()) {
				Integer objHash = (ownable.getPersistInfo().getObjectIdentifier().getStringValue()).hashCode();
				ReentrantLock objectLock = null;
				synchronized (lockMap) {	
					objectLock = lockMap.get(objHash);
					if (objectLock == null) {
						objectLock = new ReentrantLock();

						lockMap.put(objHash, objectLock);
					}
				}
				if (!objectLock.isHeldByCurrentThread()) {
					objectLock.lock();
				}
			}
			
			for (Map.Entry<WTPrincipal, WTCollection> entry : principalsMap.entrySet()) {
				WTPrincipal principal = (WTPrincipal) entry.getKey();
				WTCollection group = (WTCollection) entry.getValue();
				OwnershipServerHelper.service.changeOwnership(group, principal, false);
			}
		} finally {
			for (Ownable ownable : (Collection<Ownable>) result.persistableCollection()) {
				Integer objHash = (ownable.getPersistInfo().getObjectIdentifier().getStringValue()).hashCode();
				ReentrantLock objectLock = lockMap.get(objHash);
				if (objectLock != null && objectLock.isHeldByCurrentThread()) {
					objectLock.unlock();
				}
			}
		}
		
		return result;
	}

	/**
	 * Attempt to release ownership of an object to a principal.
	 * 
	 * @see IXBOwnershipHelper#releaseOwnership(Ownable, WTPrincipal)
	 * @param obj
	 *            The object
	 * @param principal
	 *            The principal
	 * @param validate
	 *            Remove the object from the modifiable validation map
	 * @return An <code>Ownable</code> object
	 * @throws wt.util.WTException
	 */
	public static Ownable releaseOwnership(final Ownable obj, final WTPrincipal principal, final boolean validate) throws WTException {
		final Ownable result = releaseOwnership(obj, principal);
		if (validate) {
			final WTCollection validatedObjects = WorkInProgressServerHelper.getTxMapForValidateModifiable();
			// A null map means nothing was registered in this transaction, so there is nothing to
			// remove.
			if (validatedObjects != null) {
				validatedObjects.remove(result);
			}
		}
		return result;
	}
	
	/**
	 * Attempt to release ownership of some objects to their respective principal.
	 * 
	 * @see IXBOwnershipHelper#releaseOwnership(WTValuedMap)
	 * @param map
	 *            A Map of objects keys with principals as values
	 * @param validate
	 *            Remove the objects from the modifiable validation map
	 * @return A collection of <code>Ownable</code> objects
	 * @throws wt.util.WTException
	 */
	public static WTCollection releaseOwnership(final WTValuedMap map, final boolean validate) throws WTException {
		final WTCollection result = releaseOwnership(map);
		if (validate) {
			final WTCollection validatedObjects = WorkInProgressServerHelper.getTxMapForValidateModifiable();
			if (validatedObjects != null) {
				for (Object item : (WTCollection) result) {
					validatedObjects.remove(item);
				}
			}
		}
		return result;
	}

	/**
	 * This returns the shared live map, not a copy.
	 */
	public static Map<Integer, ReentrantLock> getLockMap() {
		return lockMap;
	}
}
