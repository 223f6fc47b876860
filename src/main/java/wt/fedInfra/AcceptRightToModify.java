/*
 * Handles the AcceptRightToModify federation action. Each request package's ufids are resolved to
 * objects, which are then checked: all must be remotely owned; iterated ones must be the latest
 * iteration; each object's last-known repository must name the source repository; and none may
 * already carry a conflicting status link. If the checks pass, one MODIFY_ROOT repository-status
 * link per object is saved to the source repository in a single transaction. validateAndGetObjects
 * fills objToUfidMap and objToPkgMap, validateObjectsForAction reads objToUfidMap and
 * sourceRepository and replaces masterToObjMap, and performAction uses all three maps to turn
 * failed objects back into packages, so sourceRepository must be set before packages are resolved
 * and validated. Except for the same-repository check, which throws to the caller, failures go
 * into the response with their codes.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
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
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class AcceptRightToModify implements FederationActionDelegate {

	static final String ACTION_NAME = "AcceptRightToModify";	
		
	/**
	 * Set in performAction before validation. Validation reads its GUID and identifier, and every
	 * saved link names it as the repository.
	 */
	private Repository sourceRepository = null;	
	/**
	 * Federation state given to new links, and the state an existing link must have to count as an
	 * earlier acceptance in validation.
	 */
	private String FEDERATION_STATE_MODIFY = "MODIFY_ROOT";	
	private static final Logger logger = LogHelper.getLogger();
	
	/**
	 * Maps each resolved object's identifier to the ufid it was requested by. It is filled per
	 * package and becomes the federation reference of each saved link.
	 */
	private HashMap<ObjectIdentifier,String> objToUfidMap = new HashMap<ObjectIdentifier,String>();
	/**
	 * Maps each object ufid to the ufid of the package that carried it, so failures can be
	 * reported per package.
	 */
	private HashMap<String,String> objToPkgMap = new HashMap<String,String>();
	private HashMap<ObjectIdentifier,ObjectIdentifier> masterToObjMap = new HashMap<ObjectIdentifier,ObjectIdentifier>() ;
	
	
	public String getActionName() {
		return ACTION_NAME;
	}

	@Override
	public void performAction(FederationActionRequest request,
			FederationActionResponse response) throws WTException {
		String sourceRepo = request.getSourceRepository();
		String targetRepo = request.getTargetRepository();
		// Equal source and target repositories are rejected before any lookup. Code 32 is thrown
		// to the caller rather than added to the response.
		boolean isTargetSame = targetRepo.equals(sourceRepo);
		
		if(isTargetSame){
			logger.debug("source and target repositories are same");
			throw new FedInfraException(32,"wt.fedInfra.fedInfraResource", fedInfraResource.SOURCE_AND_TARGET_REPOSITORIES_SAME, null);
		}
		
		List fedPackages = request.getObjectsForCurrentAction();
		List<Federatable> objects = null;
		// Must come before validateAndGetObjects, because validation reads sourceRepository.
		sourceRepository = FederatableServerHelper.getRepository(request.getSourceRepository());		
		
		try{
			objects = validateAndGetObjects(fedPackages);
			logger.debug("object validation for action done");
		} catch(FedInfraMultipleErrorException e){			
			Iterator<Map.Entry<Integer,FedInfraException>> entry = e.getAllErrors().entrySet().iterator();		
			while(entry.hasNext()){			
				Map.Entry<Integer,FedInfraException> actualEntry = (Map.Entry<Integer,FedInfraException>) entry.next();			
				Integer errorCode = actualEntry.getKey();			
				FedInfraException actualException = actualEntry.getValue();			
				logger.error("object validation failed", actualException);			
				response.addFailedObjects(ACTION_NAME, FederationActionHelper.getFedPackages(actualException.getFailedObjects(),objToUfidMap,objToPkgMap,masterToObjMap) , (int) errorCode, actualException.getLocalizedMessage());						
			}			
			return ;
		} catch(FedInfraException e){
			logger.error("object validation failed", e);
			response.addFailedObjects(ACTION_NAME, FederationActionHelper.getFedPackages(e.getFailedObjects(),objToUfidMap,objToPkgMap,masterToObjMap) , e.errorCode, e.getLocalizedMessage());
			return;
		} catch(WTException e){
			logger.error("object validation failed", e);
			response.addFailedObjects(ACTION_NAME, fedPackages , 33, e.getLocalizedMessage());
			return;
		}
		
		if(objects !=null && objects.size() > 0){						
	    	Transaction trans = null;
	    	WTCollection fedCollection = new WTHashSet();
	    	Iterator<Federatable> iterate = objects.iterator();
	    	FederatableRepositoryStatus fedStatus;	    			    		
	    	while(iterate.hasNext()){
	    		Federatable fedObject = (Federatable) iterate.next();
	    		fedStatus = new FederatableRepositoryStatus();
	    		ObjectReference objectRef;
	    		// For an iterated object the link's role B is its control branch, not the
	    		// iteration. This matches the references validation builds when it looks for
	    		// existing links.
	    		if(fedObject instanceof Iterated){
	    			Iterated iterObj = (Iterated) fedObject;
	    			try {					
	    				ObjectIdentifier branchId = ObjectIdentifier.newObjectIdentifier(Class.forName("wt.vc.ControlBranch"), VersionControlHelper.getBranchIdentifier(iterObj));
	    				objectRef = ObjectReference.newObjectReference(branchId);
					} catch (ClassNotFoundException e) {
						logger.debug("class not found", e);
						throw new WTException(e);
					}		    			
	    		} else{
	    			objectRef = ObjectReference.newObjectReference(fedObject);
				}
	    		try{
	    			fedStatus.setRoleBObjectRef(objectRef);
	    			fedStatus.setRepository(sourceRepository);
	    			// The federation reference is looked up by the object's own identifier, not
	    			// the branch identifier, because objToUfidMap is keyed that way.
	    			fedStatus.setFederationReference(objToUfidMap.get(PersistenceHelper.getObjectIdentifier(fedObject)));
	    			fedStatus.setFederationState(FEDERATION_STATE_MODIFY);
	    		} catch(WTPropertyVetoException e){
	    			logger.error("object validation failed",e);
	    			response.addFailedObjects(ACTION_NAME, fedPackages , 33, e.getLocalizedMessage());
	    			return;
	    		}
	    		fedCollection.add(fedStatus);
	    	}	    	
    		
	    	try{
		    	trans = new Transaction();
	    		trans.start();
		    	PersistenceHelper.manager.save(fedCollection);
		    	trans.commit();
	    		// Clearing trans after commit means the finally block rolls back only when start,
	    		// save or commit threw.
	    		trans = null;	    		
	    	} catch(WTException e){
	    		logger.error("object validation failed",e);
	    		response.addFailedObjects(ACTION_NAME, fedPackages , 33, e.getLocalizedMessage());
	    		return;
	    	} finally{
	    		if(trans != null){
	    			trans.rollback();
	    		}
	    	}
		}
	}
	
	/**
	 * Checks run in a fixed order: remote ownership of the whole set (code 1), then the per-object
	 * iteration check (code 5) and last-known-repository check (code 6) together, then existing
	 * links (code 7 or 8). It returns normally only when all objects pass and none of them has a
	 * status link.
	 */
	void validateObjectsForAction(Collection<Federatable> inputObjects) throws WTException{		
		
		
		//InputObjects to a Set of Objects required by Validate
		WTCollection inputObjs = FederationActionHelper.populateObjectsForValidation(inputObjects,true);		
		
		masterToObjMap = FederationActionHelper.populateMasterToObjectMap(inputObjects);
		
		WTCollection alreadyOwnedObjects = FederatableServerHelper.getRemotelyOwnedAmong(FederationActionHelper.toWTCollection(inputObjs));		
				
		WTCollection objRef = new WTHashSet();
		HashMap<ObjectIdentifier,String> objIdToUfid = new HashMap<ObjectIdentifier,String>();
		
		// All or nothing: with 4 objects to validate and 3 remotely owned, the else branch throws
		// code 1 listing the 1 object left after removing the owned ones.
		if(alreadyOwnedObjects!=null && inputObjs.size() == alreadyOwnedObjects.size()){				
			
			WTCollection iterationErrorObjects = new WTHashSet();
			WTCollection lastKnownRepoErrorObjects = new WTHashSet();
			Iterator iter = FederationActionHelper.toWTCollection(inputObjects).persistableIterator();
			while(iter.hasNext()){
				
				Federatable obj = (Federatable) iter.next();
				ObjectIdentifier roleBObjectId = PersistenceHelper.getObjectIdentifier(obj);
				String ufid = objToUfidMap.get(roleBObjectId);
				
				if(obj instanceof Iterated){	
					
					Iterated iterObj = (Iterated) obj;
					
					
					if(!VersionControlHelper.isLatestIteration(iterObj)){
						if(logger.isDebugEnabled()){
							logger.debug("Cannot Accept Right To Modify as some objects are not latest iteration");
						}
						iterationErrorObjects.add(obj);
					}					
					
					try {
						// The branch identifier is also the key in objIdToUfid, so an existing
						// link whose role B is that branch can be matched back to the requested
						// ufid.
						ObjectIdentifier branchId = ObjectIdentifier.newObjectIdentifier(Class.forName("wt.vc.ControlBranch"), VersionControlHelper.getBranchIdentifier(iterObj));
						objRef.add(ObjectReference.newObjectReference(branchId));
						objIdToUfid.put(branchId,ufid);						
					} catch (ClassNotFoundException e) {
						logger.debug("class not found", e);
						throw new WTException(e);
					}
					
					
				} else{
					objRef.add(obj);
					objIdToUfid.put(roleBObjectId,ufid);					
				}
				
				String actualLastKnownRepo = FederationInfrastructureHelper.getLastKnownRepositoryOfObject(obj);	
				// The source repository's GUID only has to appear somewhere in the last-known
				// repository string.
				if(!actualLastKnownRepo.contains(sourceRepository.getGuid())){
					if(logger.isDebugEnabled()){
						logger.debug("Cannot Accept Right To Modify as for some objects the last known repository is " +
								"different with the one that granted the right to Modify");	
					}										
					lastKnownRepoErrorObjects.add(obj);
				}
			}			
			
			// Both error kinds are collected over all objects before throwing, so one exception
			// can report both codes at once.
			if(iterationErrorObjects.size() > 0 || lastKnownRepoErrorObjects.size() > 0){
				FedInfraMultipleErrorException multipleException = new FedInfraMultipleErrorException();
				if(iterationErrorObjects.size() > 0){
					multipleException.addError(new FedInfraException(5,"wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_NOT_LATEST_ITERATION_TO_ACCEPT, null ,iterationErrorObjects));
					
				}
				if(lastKnownRepoErrorObjects.size() > 0){
					multipleException.addError(new FedInfraException(6,"wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_LAST_REPOSITORY_DIFFERENT, null ,lastKnownRepoErrorObjects));
				}
				
				throw multipleException;
			}
			
			Collection<FederatableRepositoryStatus> statusLinks = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(objRef);
			
			// Any existing link makes validation throw. The first link that is not MODIFY_ROOT
			// from the source repository with the same ufid throws code 7 for all inputs. For
			// example, 2 objects whose 2 links both match reach code 8.
			if(statusLinks.size() > 0){
				Iterator<FederatableRepositoryStatus> iter2 = statusLinks.iterator();
				
				FederatableRepositoryStatus statusLink;
					
				while(iter2.hasNext()){
					statusLink = (FederatableRepositoryStatus) iter2.next();					
					if(statusLink.getFederationState().equals(FEDERATION_STATE_MODIFY) && statusLink.getRoleAObjectId().equals(PersistenceHelper.getObjectIdentifier(sourceRepository))){
						String ufid = objIdToUfid.get(statusLink.getRoleBObjectId());
						
						if(statusLink.getFederationReference().equals(ufid)){
							logger.debug("Object already accepted for right to modify");
							continue;
						}
					}
					logger.debug("some objects are already undergoing federation operation");
					throw new FedInfraException(7,"wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_ALREADY_UNDERGOING_FEDERATION_ACTION, null ,FederationActionHelper.toWTCollection(inputObjects));
				}
				// every existing link is an earlier acceptance of this same grant
				throw new FedInfraException(8,"wt.fedInfra.fedInfraResource", fedInfraResource.INFO_OBJECTS_ACCEPT_RIGHT_TO_MODIFY_REQUESTED_AGAIN, null ,FederationActionHelper.toWTCollection(inputObjects));
			}
			
		} else{
			WTCollection remaining = new WTHashSet(inputObjs);
			remaining.removeAll(alreadyOwnedObjects);
			
			if(logger.isDebugEnabled()){
				logger.debug("Cannot Accept Right To Modify as some objects are not local");
			}			
			throw new FedInfraException(1,"wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_ALREADY_LOCAL, null ,remaining);
		}		
	}
	
	/**
	 * Returns an empty list, without validating, when the package list is null or empty.
	 * Validation runs once, after all packages are resolved, over the combined list; a package
	 * whose ufids resolve to nothing adds no objects and is only logged.
	 */
	List<Federatable> validateAndGetObjects(List<FedPackage> fedPackages) throws WTException{		
  				
		List<Federatable> objects = new ArrayList<Federatable>();
		if(fedPackages != null && fedPackages.size() > 0){			
			Iterator<FedPackage> packageIter = fedPackages.iterator();
			while(packageIter.hasNext()){				
				FedPackage fedPackage = (FedPackage) packageIter.next();				
				String packageUfid = fedPackage.getUfid();				
				// The context object is used only in the debug messages below.
				Federatable context =(Federatable) FederationInfrastructureHelper.getObjectOfUfid(packageUfid);				
				Collection<String> packageObjTempUfids = FederationActionHelper.getUfidCollection(fedPackage.getObject());				
				HashMap<String,Federatable> packageObjUfids = FederationInfrastructureHelper.getObjectsOfUfids(packageObjTempUfids);								
				if(packageObjUfids.size() >0){
					// Added to for each package, so after the loop the map holds the objects of
					// all packages, as objToPkgMap does.
					objToUfidMap.putAll(FederationActionHelper.populateObjToUfidMap(packageObjUfids));
					Set<String> ufidSet = packageObjUfids.keySet();					
					Iterator<String> ufidIter = ufidSet.iterator();					
					while(ufidIter.hasNext()){						
						String packageObjUfid = (String) ufidIter.next();						
						// If a ufid appears in two packages, the later package replaces the
						// earlier one in this map.
						objToPkgMap.put(packageObjUfid, packageUfid);							
					}															
					objects.addAll(packageObjUfids.values());						
				} else{
					// Tells apart ufids that were given but not found from a package that listed
					// none.
					if(packageObjTempUfids.size() > 0){	
						logger.debug("no objects found in db for context - " + context);						
					} else{
						logger.debug("no objects specified in input for context " + context);												
					}
				}
			}			
			if(objects !=null && objects.size() > 0){
				validateObjectsForAction(objects);
			}
		}
		
		return objects;
	}
	
	
	@Override
	public void handleError(FederationActionRequest request,
			FederationActionResponse response) throws WTException {
		
	}
}
