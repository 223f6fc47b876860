/*
 * Hands ownership of objects to the requesting repository. performAction resolves the requested
 * packages through the inherited GetObjects and requires each object to have a GRANT status link
 * whose role A is the requesting repository. It then, in one transaction, calls makeObjectRemote
 * with that repository for each object, deletes the GRANT links and dispatches a vetoable
 * ReleaseOwnership event. handleError runs a separate check that the objects are no longer local
 * and have no status links, and then only logs them. Both paths turn failed objects back into
 * packages through the inherited maps.
 */
package wt.fedInfra;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.pom.Transaction;
import wt.services.ServiceFactory;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;

public class ReleaseOwnership extends OwnershipTransfer implements
        FederationActionDelegate {
    static final String       ACTION_NAME = "ReleaseOwnership";
    private static final Logger logger = LogHelper.getLogger();
    /**
     * Set from the request's source at the start of performAction and handleError; validation
     * compares status role A with its identifier.
     */
    private Repository           requestingRep;

    @Override
    public String getActionName() {
        return ACTION_NAME;
    }

    @Override
    public void performAction(FederationActionRequest request,
            FederationActionResponse response) throws WTException {
        requestingRep = FederatableServerHelper.getRepository(request.getSourceRepository());
        List objectsForCurrentAction = request.getObjectsForCurrentAction();
          // Validation failures are reported under the action name AcceptOwnership, with the
          // exception's code, or 33 for other errors.
          try{
              validateObjectsForAction(GetObjects(objectsForCurrentAction));
        logger.debug("object validation for action done");
      }catch(OwnershipTransferException oe){
		  	logger.error("object validation failed", oe);
            List errorObjects = FederationActionHelper.getFedPackages(oe.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap);
			response.addFailedObjects("AcceptOwnership", errorObjects, oe.errorCode,
					oe.getLocalizedMessage());
			return;
		}catch(WTException oe){
			logger.error("object validation failed", oe);
			response.addFailedObjects("AcceptOwnership", objectsForCurrentAction, 33,
					oe.getLocalizedMessage());
			return;
		}	
        if (objectsForAction != null && objectsForAction.size() > 0) {
        	Transaction  trans=null;
        	// Remote marking, link deletion and event dispatch share one transaction, so an
        	// exception in any step leaves it open and the finally block rolls all of it back.
        	try {
				Iterator i = objectsForAction.persistableIterator();
				trans = new Transaction();
				trans.start();
				while (i.hasNext()) {
					Federatable fedObj = (Federatable) i.next();
					logger.debug("making object <" + fedObj + "> remote");
					FederatableServerHelper.makeObjectRemote(fedObj, requestingRep);
				}

				Collection grantStatusColl =
					FederationInfrastructureHelper.service.getFederatableRepositoryStatus(
				            FederationActionHelper.toWTCollection(objectsForAction),
				            "GRANT");
				    
				// The GRANT links are looked up again after the objects were made remote, and then
				// deleted.
				PersistenceHelper.manager.delete(new WTHashSet(grantStatusColl));
				
				
				FederationInfrastructureServiceEvent ev = new FederationInfrastructureServiceEvent(
    					"ReleaseOwnership", FederationActionHelper
    							.toWTCollection(objectsForAction));
    	        StandardFederationInfrastructureService servImpl = (StandardFederationInfrastructureService) ServiceFactory.getManagerImpl(service);
    	        // Dispatched before commit, so an exception raised by a listener rolls back the
    	        // whole release.
    	        servImpl.getManagerService().dispatchVetoableMultiObjectEvent(ev, ev.getEventKey());

				trans.commit();
				// Cleared after commit so the finally block rolls back only when an exception left
				// the transaction open.
				trans =null;
				// Success is reported with the original input packages, under the name
				// AcquireOwnership.
				response.addSuccessObjects("AcquireOwnership",objectsForCurrentAction);
			}catch (OwnershipTransferException oe) {
				response.addFailedObjects("AcceptOwnership", FederationActionHelper.getFedPackages(oe.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap), oe
				    .errorCode, oe.getLocalizedMessage());
				logger.error("could not complete release ownership action",
				    oe);
			}catch (WTException wte) {
				 
				// Any other failure marks every input package failed with code 38.
				response.addFailedObjects("AcceptOwnership", objectsForCurrentAction, 38, wte.getLocalizedMessage());
				logger.error("could not complete release ownership action",
						wte);
			} finally{
				if(trans!=null){
					trans.rollback();
				}
			}
		}else{
			logger.debug("no objects to perform release ownership");
		}            
    }
    /**
     * Passes only when the number of GRANT statuses equals the number of objects and every
     * status's role A is the requesting repository. A different count throws code 13 listing
     * objects with no GRANT link. A status held by another repository throws code 3 listing those
     * objects. The first test compares counts only.
     */
    @SuppressWarnings("unchecked")
	void validateObjectsForAction(Collection<Federatable> objects) throws WTException {

		populateObjectsForAction(objects);
		Collection nonAssociatedObjects = FederationInfrastructureHelper.service
        .getFederatableRepositoryStatus(
        		FederationActionHelper.toWTCollection(objectsForAction),
                "GRANT");
    // Example: three objects with two GRANT statuses fall to the code 13 branch, which removes the
    // two linked objects and reports the third.
    if (nonAssociatedObjects != null
            && nonAssociatedObjects.size() == objectsForAction
                    .size()) {
    	Iterator i = nonAssociatedObjects.iterator();
    	WTCollection ownershipChangedObjs  = new  WTHashSet();
		try{
		
		while(i.hasNext()) {
	        FederatableRepositoryStatus frs = (FederatableRepositoryStatus) i.next();
	        if(!(frs.getRoleAObjectId().equals(PersistenceHelper
	                .getObjectIdentifier(requestingRep)))){
	        	ownershipChangedObjs.add(frs.getRoleBObjectRef());
	        }
	    }
	    // A single status held by another repository fails the whole request.
	    if(ownershipChangedObjs.size()>0)
	        	throw new OwnershipTransferException(
	        			3,
	    				"wt.fedInfra.fedInfraResource",
	    				fedInfraResource.OBJECTS_ALREADY_HAVE_STATUS_LINK_IN_DIFFERENT_REPOSITORY,
	    				null, ownershipChangedObjs);
	    return;
	}catch(OwnershipTransferException oe){
		throw oe;
	}catch(WTException w){
		logger.error("object validation failed", w);
		throw w;
	}
    }
    	// Starts from all objects and removes each one that has a GRANT status, leaving those
    	// without one.
    	WTCollection nonAssociatedObjColl = new WTHashSet(objectsForAction);
        Iterator i = nonAssociatedObjects.iterator();
        while(i.hasNext()) {
            FederatableRepositoryStatus frs = (FederatableRepositoryStatus) i.next();
            nonAssociatedObjColl.remove(frs.getRoleBObjectRef());	
            if (logger.isDebugEnabled()){
            	logger.debug("Cannot release ownership for following objects as they do not have Federatable Status Link of GRANT");
            	logger.debug(""+frs.getRoleBObjectRef());
            }
        }
       	
        	throw new OwnershipTransferException(
                 13,
                 "wt.fedInfra.fedInfraResource",
                 fedInfraResource.OBJECTS_DO_NOT_HAVE_STATUS_LINK_GRANT,
                 null, nonAssociatedObjColl);
        
	}
    
    /**
     * Checks an error report: throws code 1 if any object is still locally owned, otherwise code 2
     * if any status link of any state remains; it returns normally only when neither holds.
     */
    @SuppressWarnings("unchecked")
	void validateObjectsForActionError(Collection<Federatable> objects)
    throws WTException {
    	populateObjectsForAction(objects);
    	WTCollection localObjects = FederatableServerHelper.getLocallyOwnedAmong(FederationActionHelper
        .toWTCollection(objectsForAction));
    	if (localObjects != null && localObjects.size() > 0) {
    		if (logger.isDebugEnabled()){
    			logger.debug("Cannot handle error for following objects as they are local");
    			Iterator i = localObjects.iterator();
    			while(i.hasNext()){
            	logger.debug("" + i.next());
    			}
    			}
    		throw new OwnershipTransferException(
    				1,
    				"wt.fedInfra.fedInfraResource",
    				fedInfraResource.OBJECTS_ALREADY_LOCAL,
    				null, localObjects);
    	}
    	
    	// No state filter here, unlike the GRANT lookups, so a remaining link of any state fails
    	// the check.
    	Collection nonAssociatedObjects = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(FederationActionHelper
                .toWTCollection(objectsForAction));
        if (nonAssociatedObjects != null && nonAssociatedObjects.size() > 0) {
        	// This collection holds the objects that still have a status link; they are reported
        	// with error 2.
        	WTCollection nonAssociatedObjectsColl=new WTHashSet();
        	if (logger.isDebugEnabled()){
        		logger.debug("Cannot handle error for following objects as they have a Federatable Status Link associated with them");
            }
        		Iterator i = nonAssociatedObjects.iterator();
        		while(i.hasNext()){
            	FederatableRepositoryStatus frs=(FederatableRepositoryStatus)i.next();
            	if (logger.isDebugEnabled()){
            	logger.debug("" + frs);
            	}
		         nonAssociatedObjectsColl.add(frs.getRoleBObjectRef()) ;
        		}
		throw new OwnershipTransferException(
				2,
				"wt.fedInfra.fedInfraResource",
				fedInfraResource.OBJECTS_ALREADY_HAVE_STATUS_LINK,
				null, nonAssociatedObjectsColl);
	}
    }

    @SuppressWarnings("unchecked")
	@Override
    public void handleError(FederationActionRequest request,
            FederationActionResponse response) throws WTException {
        // Failures are reported under ReleaseOwnership, with code 34 when the cause is not an
        // OwnershipTransferException.
        requestingRep = FederatableServerHelper.getRepository(request.getSourceRepository());
        List objectsForCurrentError = request.getObjectsForCurrentError();
    	List      errorFederatables = null;
          try{
        errorFederatables = GetObjects(objectsForCurrentError);
        validateObjectsForActionError(errorFederatables);
        logger.debug("object validation for action error done");
        }catch(OwnershipTransferException oe){
		  	logger.error("object validation for action error failed", oe);
            List errorObject = FederationActionHelper.getFedPackages(oe.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap);
			response.addFailedObjects("ReleaseOwnership", errorObject, oe.errorCode,
					oe.getLocalizedMessage());
			return;
		}catch(WTException oe){
			logger.error("object validation foe action error failed", oe);
			response.addFailedObjects("ReleaseOwnership", objectsForCurrentError, 34,
					oe.getLocalizedMessage());
			return;
		}
		  // Nothing is changed beyond validation; objects that pass are only logged at debug
		  // level.
		  if (objectsForAction != null && objectsForAction.size() > 0) {
			  if(logger.isDebugEnabled()){
				  logger.debug("Following objects gave error during Acquire Ownership"); 
				  Iterator i = errorFederatables.iterator();
				  while(i.hasNext()){
					  logger.debug("" +i.next());  
				  }
			  }
		  }
    }

}
