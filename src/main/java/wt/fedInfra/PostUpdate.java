/*
 * Moves local locks onto received objects after an update. For each resolved ufid whose local
 * object is listed in the transaction's shared map under ufidToLockedObjMap and is still locked,
 * the lock goes to the latest iteration of the received object's branch. getObjects resolves every
 * package and fills ufidStringToFederatable, which performAction then walks, so the two must run
 * in that order on one instance. All unlocks and locks happen in one transaction that is rolled
 * back if any step throws.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class PostUpdate implements FederationActionDelegate {
	final static String ACTION_NAME = "PostUpdate";
	private HashMap<String, Federatable> ufidStringToFederatable = new HashMap<String, Federatable> ();
	private static final Logger logger = LogHelper.getLogger ();

	public String getActionName ()
	{
		return ACTION_NAME;
	}

	@Override
	public void handleError(FederationActionRequest request,
			FederationActionResponse response) throws WTException {
	}
	
	@Override
	public void performAction(FederationActionRequest request,
			FederationActionResponse response) throws WTException {
	    String sourceRep = request.getSourceRepository();
		String targetRep = request.getTargetRepository();
		List<FedPackage> objParam = request.getObjectsForCurrentAction();
		
		//retrieve objects; validation errors are rethrown
		List<Federatable> result= null;
		try {
			result = getObjects (objParam);
			logger.debug ("object validation for action done");
		} catch (WTException e) {
			logger.error ("object validation failed", e);
			throw e;
		}
		if(result != null && result.size() > 0){
		if(!targetRep.equals(sourceRep)){
			// Read from Transaction.getSharedMap, so an earlier step must have placed the
			// ufid-to-local-object map there under this key.
			HashMap<String,Federatable> sharedMap = (HashMap<String,Federatable>) Transaction.getSharedMap().get("ufidToLockedObjMap");
			Federatable localObj = null;
			Federatable obj = null;
			HashSet<Federatable> locks2Remove = new HashSet<Federatable> ();
			// Keyed by branch identifier so each branch gets one object to lock, the first latest
			// iteration met for it.
			HashMap<Long, Federatable> locks2Add = new HashMap<Long, Federatable> ();
			// Walks the resolved objects of all packages, which getObjects collects in this map.
			for (Map.Entry<String, Federatable> entry : ufidStringToFederatable.entrySet()) {
                //only locally locked objects are handled: the lock moves to the latest iteration of the received branch
				localObj = sharedMap.get(entry.getKey());
			    // The local object is refreshed before the lock check so its current lock state is
			    // read rather than that of the copy held in the map.
			    if ((localObj != null) && (localObj instanceof Lockable) && (LockHelper.isLocked((Lockable) PersistenceHelper.manager.refresh(localObj)))) {
			    obj = entry.getValue();
			    if (obj instanceof Iterated){
			    	Iterated ir = (Iterated) obj;
			    	// A local lock is released only when the local object is on the same branch as
			    	// the received one; the branch's latest iteration is queued for locking either
			    	// way, and a received object that is not Iterated queues nothing.
			    	if (VersionControlHelper.inSameBranch (ir, (Iterated) localObj))
			    		locks2Remove.add(localObj);
			    	Long branchId = VersionControlHelper.getBranchIdentifier (ir);
			    	if (!locks2Add.containsKey (branchId))
			    		locks2Add.put (branchId,(Federatable) VersionControlHelper.getLatestIteration (ir, false));
			    }
			    }
			 }
			// Every queued unlock comes with a queued lock, so this skips the transaction only
			// when no iterated object matched.
			if(locks2Add.size () > 0){
				Transaction trx = null;
				try{
		            trx = new Transaction();
			        trx.start();
					// Unlocks run before locks, so when a latest iteration is the very object just
					// unlocked, the refreshed check below finds it unlocked and locks it again.
					for (Federatable obj2UnLock : locks2Remove) {
						Lockable lockObj2Unlock = (Lockable) PersistenceHelper.manager.refresh ((Persistable) obj2UnLock);
						try {
							LockHelper.service.unlock (lockObj2Unlock);
						}catch (WTPropertyVetoException e){
							logger.debug ("could not unlock");
							throw new WTException (e);
						}
					}
					for (Map.Entry<Long, Federatable> entry : locks2Add.entrySet()) {
						Federatable obj2Lock = entry.getValue ();
						Lockable lockObj2Lock = (Lockable) PersistenceHelper.manager.refresh ((Persistable) obj2Lock);
						try {
							// Objects that are already locked are left as they are.
							if (!LockHelper.isLocked (lockObj2Lock))
								LockHelper.service.lock (lockObj2Lock);
						}catch (WTPropertyVetoException e){
							logger.debug ("could not lock");
							throw new WTException (e);
						}
					}
				    trx.commit();
					// trx is cleared after commit, so the finally block rolls back only when an
					// unlock, lock or the commit throws.
					trx = null;
				}finally{
					if(trx != null){
						logger.debug("error during save operation");
						trx.rollback();
					}
				}
			}
		}
		}
	}

	List<Federatable> getObjects (List<FedPackage> ufids) throws WTException {
		List<Federatable> res = new ArrayList<Federatable> ();
		if ((ufids != null) && (ufids.size () > 0)) {
			// Cleared before each non-empty request so entries from an earlier call on this
			// instance are not walked again.
			ufidStringToFederatable.clear ();
			for (FedPackage fedPack : ufids) {
				Federatable fed = (Federatable) FederationInfrastructureHelper.getObjectOfUfid (fedPack.getUfid ());
				Collection coll = FederationActionHelper.getUfidCollection (fedPack.getObject ());
				HashMap<String, Federatable> packObjects = FederationInfrastructureHelper.getObjectsOfUfids (coll);
				if (packObjects .size () > 0) {
					res.addAll(packObjects.values ());
					// Merged across packages; a ufid present in two packages keeps the object
					// resolved for the later one.
					ufidStringToFederatable.putAll (packObjects);
				} else if (coll.size () > 0)
					logger.debug ("no objects found in db for context - " + fed);
				else
					logger.debug ("no objects specified in input for context " + fed);
			}
		}
		return res;
	}
}
