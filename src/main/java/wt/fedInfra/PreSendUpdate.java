/*
 * Prepares an outgoing update for objects already sent to other repositories. It resolves the
 * requested packages to local federatables and checks their federation status links. It then
 * answers with a package of modified remote copies and a package of deleted ones. performAction
 * first rejects a request whose source and target are the same repository, then calls getObjects,
 * which fills the instance maps and calls validateObjectsForAction; only after that does
 * performAction read those maps to build its reply. The maps and status data are instance fields
 * filled during one call, so an instance holds the state of one request at a time.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.schema.federationAction.jaxb.FedObject;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.FedValue;
import wt.fedInfra.schema.federationAction.jaxb.MVFedParameter;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class PreSendUpdate implements FederationActionDelegate {
	static final String     ACTION_NAME                     = "PreSendUpdate";
	private static final Logger logger = LogHelper.getLogger();
	/**
	 * State names compared against each status's federation state; performAction compares them
	 * ignoring case, while validateObjectsForAction compares MODIFY and MODIFY_ROOT exactly.
	 */
	private String          FEDERATION_STATE_MODIFY_ROOT       = "MODIFY_ROOT";
	private String          FEDERATION_STATE_MODIFY            = "MODIFY";
	private String          FEDERATION_STATE_DELETE            = "DELETED";
	private Repository      sourceRepository                   = null;

    /**
     * Maps an object's identifier to its ufid string; together with objToPkgMap and masterToObjMap
     * it lets failed federatables be turned back into packages for the error response.
     */
    private HashMap<ObjectIdentifier, String> objToUfidMap     = new HashMap<ObjectIdentifier, String>();
    /**
     * Key is an object ufid, value is the ufid of the input package it came from.
     */
    private HashMap<String,String> objToPkgMap = new HashMap<String,String>();
    private HashMap<ObjectIdentifier, ObjectIdentifier> masterToObjMap = new HashMap<ObjectIdentifier, ObjectIdentifier>();
	/**
	 * Status links keyed by status-object reference, loaded in validateObjectsForAction and read
	 * again in performAction; it stays null when no input packages were given.
	 */
	HashMap<ObjectReference,Collection<FederatableRepositoryStatus>> federatableRepositoryStatusMap = null;

	HashMap<String, Federatable> ufidStringToFederatable = null;

    /**
     * Status objects collected by getObjects and handed to the service that loads
     * federatableRepositoryStatusMap.
     */
    WTCollection                 stateColl                          = null;
    /**
     * Links each federatable to the reference under which its statuses are keyed in
     * federatableRepositoryStatusMap; performAction walks this map to build the reply.
     */
    HashMap<Federatable,ObjectReference> objToStatusObjRef = new HashMap<Federatable,ObjectReference>();

	public String getActionName() {
		return ACTION_NAME;
	}

	@Override
	public void performAction(FederationActionRequest request,
			FederationActionResponse response) throws WTException {
		String sourceRepository = request.getSourceRepository();
		// Error code 32 is thrown rather than reported, so the caller gets an exception instead of
		// a failed-object entry.
		if (request.getTargetRepository().equals(sourceRepository)) {
			logger.debug("source and target repositories are same");
			throw new FedInfraException(
					32,
					"wt.fedInfra.fedInfraResource", fedInfraResource.SOURCE_AND_TARGET_REPOSITORIES_SAME, null);
		}
        List objectsForCurrentAction  = request.getObjectsForCurrentAction();
        // Kept in the field so validateObjectsForAction can compare each status's role A with this
        // repository's identifier; the local variable above shadows it and holds only the string.
        this.sourceRepository = FederatableServerHelper.getRepository(request.getSourceRepository());
		List objectsForAction = null;
		try{
		objectsForAction = getObjects(objectsForCurrentAction);
		}catch(FedInfraMultipleErrorException oe){
				Map  err=oe.getAllErrors();
				Set s=err.entrySet();
				Iterator iterator =s.iterator(); 
				while(iterator.hasNext()) {
					Map.Entry p =(Map.Entry) iterator.next();
	                Integer pno = (Integer) p.getKey();
					FedInfraException ex = (FedInfraException) p.getValue();
					logger.error("object validation failed", ex);
					List errorObjects = FederationActionHelper.getFedPackages(ex.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap);
					response.addFailedObjects(ACTION_NAME, errorObjects, pno.intValue(),
					ex.getLocalizedMessage());
				}
				return;
		}
		catch(FedInfraException oe){
			logger.error("object validation failed", oe);
			List errorObjects = FederationActionHelper.getFedPackages(oe.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap);
				response.addFailedObjects(ACTION_NAME, errorObjects, oe.errorCode,
					oe.getLocalizedMessage());
				return;
		}catch(WTException oe){
			logger.error("object validation failed", oe);
			List            errorObjects      = objectsForCurrentAction;
            int                      errorCode         = 33;
			
			response.addFailedObjects(ACTION_NAME, errorObjects, errorCode,
					oe.getLocalizedMessage());
				return;
		}
		// An empty result produces no response entries at all.
		if (objectsForAction != null && objectsForAction.size() > 0) {
			FedPackage fdrootpkg = null ;
            FedPackage fdpkg = null;
            List fdrootobjs = null;
            List fdradd_objs = null;
            Set deleteUfids = new HashSet();
			// HashMap iteration order, so the order of objects in the outgoing package is not
			// fixed.
			Iterator iterator = objToStatusObjRef.entrySet().iterator();
			while(iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Federatable fd = (Federatable)entry.getKey();
				String ufid = objToUfidMap.get(PersistenceHelper
						.getObjectIdentifier(fd));
				Collection frsColl = federatableRepositoryStatusMap.get(objToStatusObjRef.get(fd));
				// Objects with no status links are skipped, so they produce neither an update nor
				// a delete entry.
				if (frsColl == null) {
					continue;
				}
				FedObject fdobj = null;
				// the "seed" parameter carries the federation references of the modified copies
				MVFedParameter  updateFPram = null;
				Iterator f = frsColl.iterator();
				while(f.hasNext()) {
					FederatableRepositoryStatus frs=(FederatableRepositoryStatus)f.next();
					
					
					String target_ufid = frs.getFederationReference();
					// Example: an object with statuses MODIFY to ufid X, MODIFY_ROOT to Y and
					// DELETED to Z gets one FedObject whose seed values are X and Y, and Z goes
					// into deleteUfids.
					if(frs.getFederationState().equalsIgnoreCase(FEDERATION_STATE_MODIFY)
							|| frs.getFederationState().equalsIgnoreCase(FEDERATION_STATE_MODIFY_ROOT)){
							// Created on the first modified status of any object, so all objects
							// share one package, which takes the ufid of the first input package.
							if(fdpkg == null){
								fdpkg = new FedPackage();
								fdpkg.setUfid(((FedPackage)objectsForCurrentAction.get(0)).getUfid());
								fdradd_objs = fdpkg.getObject();
							}
							// fdobj and updateFPram are reset for each object, so each object
							// appears once with a single seed parameter holding all its modified
							// targets.
							if(fdobj == null){
								fdobj = new FedObject();
								fdobj.setUfid(ufid);
								fdradd_objs.add(fdobj);	
							}
							if(updateFPram == null){
								updateFPram=new MVFedParameter();
								updateFPram.setName("seed");
								fdobj.getMVParameters().add(updateFPram);
							}
							FedValue value=new FedValue();
							
							value.setValue(target_ufid);
							updateFPram.getValues().add(value);
						}
						if(frs.getFederationState().equalsIgnoreCase(FEDERATION_STATE_DELETE)){
							// A set, so a reference reported by several statuses is listed once.
							deleteUfids.add(target_ufid);
						}
						
					}
				
			}
			List responseList;
			// Deletes are reported whenever DELETED statuses exist. The update package is sent
			// only when at least one modified copy exists.
				if(deleteUfids.size()>0){
					// fdrootpkg is still null here, so a fresh package named after the first input
					// package is built, holding one FedObject per deleted ufid.
					if(fdrootpkg == null){
						fdrootpkg = new FedPackage();
						fdrootpkg.setUfid(((FedPackage)objectsForCurrentAction.get(0)).getUfid());
						fdrootobjs = fdrootpkg.getObject();
                    }
					fdrootobjs.addAll(getFedObjectList(deleteUfids));
					responseList= new ArrayList();
					responseList.add(fdrootpkg);
					// Deletes go under FederatedDelete and the update package under PreUpdate, so
					// one response can carry both.
					response.addSuccessObjects("FederatedDelete",responseList);


				}
				// With no modified statuses there is no PreUpdate package, only the delete entry
				// if any.
				if(fdpkg!=null){
				responseList= new ArrayList();
					responseList.add(fdpkg);
				response.addSuccessObjects("PreUpdate",responseList);
				return;
			}
			 
		}
	}
	/**
	 * Resolves each input package's context and listed objects, and records for every object its
	 * ufid and its package. Validation runs once, after all packages are read, on the combined
	 * list. Null or empty input returns an empty list without validation.
	 */
	List<Federatable> getObjects(List<FedPackage> objList)
			throws FedInfraMultipleErrorException, WTException {
		List objFederatableList = new ArrayList();
		if (objList != null && objList.size() > 0) {
            String contextUFID = null;
            Federatable context = null;
			
			Iterator objPackageIterator = objList.iterator();
			while (objPackageIterator.hasNext()) {
				FedPackage objPackage = (FedPackage) objPackageIterator.next();
				contextUFID = objPackage.getUfid();
					context = FederationInfrastructureHelper
						.getObjectOfUfid(contextUFID);
                List <FedObject> objectList = objPackage.getObject();
                Collection ufidColl = FederationActionHelper.getUfidCollection(objectList);
                // Each package overwrites this map, so after the loop it holds only the last
                // package's objects. objToUfidMap, objToPkgMap and the result list accumulate
                // across packages.
                ufidStringToFederatable = FederationInfrastructureHelper
                    .getObjectsOfUfids(ufidColl);
				// A package whose ufids resolve to nothing adds nothing; the two debug branches
				// tell apart ufids given but not found from a package listing no objects.
				if (ufidStringToFederatable.size() > 0) {
					objToUfidMap.putAll(FederationActionHelper.populateObjToUfidMap(ufidStringToFederatable));

					Iterator iterator = ufidStringToFederatable.keySet().iterator();
					while (iterator.hasNext()) {
						String ufid = (String) iterator.next();
						objToPkgMap.put(ufid, contextUFID);
					}

					objFederatableList.addAll(ufidStringToFederatable.values());
				
				// Called with the whole accumulated list after each package, so only the result of
				// the last call stays in stateColl.
				stateColl = FederationActionHelper
				.populateStatusObjectSet(objFederatableList, objToStatusObjRef);
				
				} else if (ufidColl.size() > 0) {
					logger.debug("no objects found in db for context - "+ context );
				} else {
					logger
							.debug("no objects specified in input for context "
									+ context);
				}
			}
			validateObjectsForAction(objFederatableList);
		}
		 return objFederatableList;
	}

	/**
	 * Rejects two cases: an object with a status whose role A is not the source repository (code
	 * 17), and a same-branch modified copy whose iteration is not older than the local one (code
	 * 18). Both cases go into one FedInfraMultipleErrorException so every failing object is
	 * reported at once. It returns normally when there are no failures or no status links.
	 */
	void validateObjectsForAction(List<Federatable> objSet)
			throws FedInfraMultipleErrorException, WTException {
		
		federatableRepositoryStatusMap = FederationInfrastructureHelper.service.getFederatableRepositoryStatusMap(stateColl);
		   
        masterToObjMap = FederationActionHelper.populateMasterToObjectMap(objSet);
		if (federatableRepositoryStatusMap.size() > 0) {


			Collection targetColl = new HashSet();
			Iterator i= federatableRepositoryStatusMap.values().iterator();
			while(i.hasNext() ) {
				Collection frsCollection = (Collection)i.next();
				Iterator f = frsCollection.iterator();
				while(f.hasNext()){
					FederatableRepositoryStatus frs=(FederatableRepositoryStatus)f.next();
					// DELETED targets are not resolved, since only modified copies have their
					// iteration compared.
					if(!frs.getFederationState().equalsIgnoreCase("DELETED"))
					{
						targetColl.add(frs.getFederationReference());
					}	
				}
				
			}
			// convert cross-reference strings to their federatables
           
			HashMap <String,Federatable> targetFedObjects = FederationInfrastructureHelper.getObjectsOfUfids(targetColl);
			WTCollection   modRemotObjFeds=new WTHashSet();
			WTCollection   olderOfrs=new WTHashSet();
			Federatable fd = null;
			Iterator objIterator = objSet.iterator();
			
			while (objIterator.hasNext()) {
				Collection frsColl = null;
				fd= (Federatable)objIterator.next();
				if(federatableRepositoryStatusMap.get(objToStatusObjRef.get(fd)) == null){
					continue;
				}
				frsColl = federatableRepositoryStatusMap.get(objToStatusObjRef.get(fd));
				Iterator f = frsColl.iterator();
				Federatable frsFederatable = null;
				while(f.hasNext()) {
					 FederatableRepositoryStatus frs=(FederatableRepositoryStatus)f.next();
					 frsFederatable=(Federatable)targetFedObjects.get(frs.getFederationReference());
						// This ownership check applies to every status, deleted ones included.
						if (!frs.getRoleAObjectId().equals(
								PersistenceHelper.getObjectIdentifier(sourceRepository))) {
							logger
									.debug("Some objects have right to modify for some other repository");
							modRemotObjFeds.add(fd);
						}
						if (((frs.getFederationState().equals(FEDERATION_STATE_MODIFY))
								|| (frs.getFederationState().equals(FEDERATION_STATE_MODIFY_ROOT))
								)
								&& (VersionControlHelper.inSameBranch((Iterated) fd,
										(Iterated) frsFederatable))) {
							
							// Example: local iteration 3 with a remote copy at iteration 2 passes;
							// a copy at iteration 3 or 4 puts the object in olderOfrs. Copies on
							// another branch are not compared.
							if (((VersionControlHelper
									.getIterationIdentifier((Iterated) frsFederatable))
									.getSeries())
									.lessThan((VersionControlHelper
											.getIterationIdentifier((Iterated) fd))
											.getSeries())) {
								
							} else {
								logger
										.debug("Latter or same Iteration of Object is already exported");
								olderOfrs.add(fd);
							}
						}
				}
				
			}
			
			FedInfraMultipleErrorException msg = null;
			if ((!(modRemotObjFeds.size() > 0)) && (!(olderOfrs.size() > 0)))
				return;
			else {
				msg=new FedInfraMultipleErrorException();
				if (modRemotObjFeds.size() > 0) {
					FedInfraException se=new FedInfraException(17,
							"wt.fedInfra.fedInfraResource",
							fedInfraResource.OBJECTS_HAVE_RIGHT_TO_MODIFY_FOR_OTHER_REPOSITORY,
							null, modRemotObjFeds);
					msg.addError(se);
				}
				if (olderOfrs.size() > 0) {
					FedInfraException fe=new FedInfraException(18,
							"wt.fedInfra.fedInfraResource",
							fedInfraResource.OBJECT_ALREADY_EXPORTED,
							null, olderOfrs);
					msg.addError(fe);
				}

				throw msg;

			}
		} 

	}

	
	@Override
	public void handleError(FederationActionRequest request,
			FederationActionResponse response) throws WTException {		
	}
    /**
     * Wraps each ufid in a bare FedObject, in the set's iteration order.
     */
    private List<FedObject> getFedObjectList(Set<String> ufids) {
        List<FedObject> rtnObjectList = new ArrayList();
        Iterator<String> iterator = ufids.iterator();
        while (iterator.hasNext()) {
            String ufidString = iterator.next();
            FedObject object = new FedObject();
            object.setUfid(ufidString);
            rtnObjectList.add(object);
        }
        return rtnObjectList;
    }
    
}
