/*
 * Records, after a package is sent, a new federatable repository status for the source repository
 * on each received object that already has status entries. getObjects resolves the package ufids,
 * fills objToUfidMap, builds the status object set in stateColl and the object-to-status-reference
 * map, then picks one object per status reference. performAction reads these fields, so it must
 * run after getObjects on the same instance. The new statuses are saved together in one
 * transaction, and the whole input is then reported as successful.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class PostSendUpdate implements FederationActionDelegate{
	private static final Logger logger = LogHelper.getLogger ();
	final static String ACTION_NAME = "PostSendUpdate";
	private Repository sourceRepository = null;
    private String FEDERATION_STATE_MODIFY = "MODIFY";
    /**
     * Default state of a new status; it becomes MODIFY when an existing status of the object
     * already has this state or the object is not the one kept for its status reference.
     */
    private String FEDERATION_STATE_MODIFY_ROOT = "MODIFY_ROOT";
    private HashMap<ObjectIdentifier, String> objToUfidMap = new HashMap<ObjectIdentifier, String> ();
    /**
     * Reassigned for each package in getObjects, so after the loop it holds only the objects of
     * the last non-empty package.
     */
    private HashMap<String, Federatable> ufidStringToFederatable = new HashMap<String, Federatable> ();
    WTCollection stateColl = null;
	HashMap<ObjectReference, Federatable> statusObjRefToObj = new HashMap<ObjectReference, Federatable> ();
	/**
	 * Filled by FederationActionHelper.populateStatusObjectSet with each resolved object's status
	 * reference.
	 */
	HashMap<Federatable, ObjectReference> objToStatusObjRef = new HashMap<Federatable, ObjectReference> ();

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
			List<Federatable> objList = null;

			try {
				// Errors are logged and rethrown, so no status is written when resolving the
				// objects or their statuses fails.
				objList = getObjects(objParam);
				logger.debug ("object validation for action done");
			} catch (WTException e) {
				logger.error ("object validation failed", e);
				throw e;
			}
			if(objList != null && objList.size() > 0){
			// When source and target are the same repository nothing is saved, but the input is
			// still reported as successful below.
			if(!targetRep.equals(sourceRep)){
		        sourceRepository = FederatableServerHelper.getRepository(request.getSourceRepository());
		        //get the status object collection and construct the map
		        HashMap statusColMap = FederationInfrastructureHelper.service.getFederatableRepositoryStatusMap(stateColl);
				//create a status for the source repository: object reference, repository, federation reference and state
		        FederatableRepositoryStatus status = null;
		        WTCollection statusObjColl = new WTHashSet();
		        Transaction trx = null;
				for (Federatable obj : objList) {
					// Objects whose status reference has no entry in the status map get no new
					// status.
					if((Collection<FederatableRepositoryStatus>)statusColMap.get(objToStatusObjRef.get(obj))==null){
						continue;
					}
					 status = new FederatableRepositoryStatus();
				       String fedState = FEDERATION_STATE_MODIFY_ROOT;
				       // Example: if an object's statuses are MODIFY and MODIFY_ROOT, the loop
				       // meets MODIFY_ROOT and stops with MODIFY; if none is MODIFY_ROOT and the
				       // object is the one kept for its reference, the state stays MODIFY_ROOT.
				       for(FederatableRepositoryStatus Modify: (Collection<FederatableRepositoryStatus>)statusColMap.get(objToStatusObjRef.get(obj))){
				    	   if(Modify.getFederationState().equals(FEDERATION_STATE_MODIFY_ROOT))
				    	   {fedState = FEDERATION_STATE_MODIFY;break;}
				    	   else if(!obj.equals(statusObjRefToObj.get(objToStatusObjRef.get(obj))))
				    	   {fedState = FEDERATION_STATE_MODIFY;}
				       }
			        try {
			        	status.setRoleBObjectRef(objToStatusObjRef.get(obj));
			    		status.setRepository(sourceRepository);
			    		status.setFederationReference(objToUfidMap.get(PersistenceHelper.getObjectIdentifier(obj)));
			    		status.setFederationState(fedState);
			        } catch (WTPropertyVetoException e) {
			    		logger.error ("object validation failed", e);
			    		throw new WTException(e);
			    	}
			        statusObjColl.add(status);
				}
				try{
					// trx is cleared after commit, so the finally block rolls back only when the
					// save or the commit throws.
					trx = new Transaction();
					trx.start();
				    PersistenceHelper.manager.save(statusObjColl);
				    trx.commit();
					trx = null;
				}finally{
					if(trx != null){
						trx.rollback();
					}
				}
			}
			// Reported under the name PostUpdate with the original packages whenever at least one
			// object resolved.
			response.addSuccessObjects("PostUpdate", objParam);
			}
			}
	
	
	List<Federatable> getObjects (List<FedPackage> ufids) throws WTException {
		List<Federatable> res = new ArrayList<Federatable> ();
		if ((ufids != null) && (ufids.size () > 0)) {
			for (FedPackage fedPack : ufids) {
				Federatable fed = (Federatable) FederationInfrastructureHelper.getObjectOfUfid (fedPack.getUfid ());
				Collection coll = FederationActionHelper.getUfidCollection (fedPack.getObject ());
				//resolve the ufids of the package to objects
				ufidStringToFederatable = FederationInfrastructureHelper.getObjectsOfUfids (coll);
				if (ufidStringToFederatable.size () > 0) {
					objToUfidMap.putAll(FederationActionHelper.populateObjToUfidMap(ufidStringToFederatable));
					res.addAll(ufidStringToFederatable.values ());
					// stateColl is rebuilt from the accumulated res after every non-empty package,
					// so the last build covers the objects of all earlier packages too.
					stateColl = FederationActionHelper.populateStatusObjectSet (res, objToStatusObjRef);
					if (objToStatusObjRef.size () > 0)
						populatStatusObjToObjMap (res);
				} else if (coll.size () > 0)
					logger.debug ("no objects found in db for context - " + fed);
				else
					logger.debug ("no objects specified in input for context " + fed);
			}
		}
		return res;
	}
	    
	/**
	 * Rebuilds the map from status reference to one object: a non-iterated object replaces
	 * whatever is stored, while an iterated one is stored when the slot is empty or when it lies
	 * on the stored object's branch with a lower iteration series. Example: series 2 then 1 on one
	 * branch leave 1, and 1 then 2 also leave 1.
	 */
	private void populatStatusObjToObjMap (List<Federatable> objList) throws WTException {
		statusObjRefToObj = new HashMap<ObjectReference, Federatable> ();
		for (Federatable obj : objList) {
			ObjectReference objref = objToStatusObjRef.get (obj);
			if(objref!=null)
					{
					if (obj instanceof Iterated){
						Iterated ir = (Iterated) obj;
						Federatable prevObj = statusObjRefToObj.get (objref);
						if ((prevObj != null) && ((!VersionControlHelper.inSameBranch (ir, (Iterated) prevObj)) ||
								                  (!VersionControlHelper.getIterationIdentifier (ir).getSeries ().lessThan(VersionControlHelper.getIterationIdentifier ((Iterated) prevObj).getSeries ()))))
						continue;
						statusObjRefToObj.put (objref,obj);
					}else{
					statusObjRefToObj.put(objref,obj);
					}
				}
		}
	}
}
