/*
 * Decides whether ownership of federatable objects can be granted to the requesting repository,
 * and records that grant as a GRANT status. performAction first resolves the request's source
 * repository into requestingRep, turns the packages into objects and validates them. It then
 * writes the status and reports the packages under "AcceptOwnership", or reports failures under
 * ACTION_NAME with an error code. On a resend, and in handleError, validateObjectsForActionError
 * only checks that a matching GRANT already exists for that same repository. That check reads
 * requestingRep, so requestingRep must be set before it runs.
 */
package wt.fedInfra;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.vc.wip.Workable;

public class GrantOwnership extends OwnershipTransfer implements FederationActionDelegate 
{	
	static final String ACTION_NAME = "GrantOwnership";
	/**
	 * performAction writes this status value and validateObjectsForActionError searches for it, so
	 * both sides depend on this one constant.
	 */
	static final String STATUS_STRING = "GRANT";

    private static final Logger logger = LogHelper.getLogger();
	/**
	 * Set per request at the start of performAction and handleError and held on the instance;
	 * validateObjectsForActionError compares status links against it.
	 */
	private Repository requestingRep;
	 
	@Override
	public String getActionName() {
		return ACTION_NAME;
	}

	/**
	 * Checks in a fixed order and throws on the first failure: any qualifying object already
	 * remote (code 12), any related object with a status link (code 2), any related object checked
	 * out (code 42). Returns without error when nothing qualifies.
	 */
	public void validateObjectsForAction(Collection<Federatable> objects) throws WTException 
	{
		populateObjectsForAction(objects);
		if(objectsForAction.size() <= 0)
		{
			// input had no object that qualifies for this action;
			logger.debug("Input objects do not contain objects that qualify for this action");
			return;
		}
		
		// Only the qualifying objects are tested for remote ownership, not the whole input.
		WTCollection col = FederatableServerHelper.getRemotelyOwnedAmong(FederationActionHelper.toWTCollection(objectsForAction));
		if(col != null && col.size() > 0)
		{
			// input contained objects that were already remote
			if(logger.isDebugEnabled())
			{
				logger.debug("Cannot grant ownership for following objects as they are already remote");
				Iterator iter = col.iterator(); 
				while(iter.hasNext())
				{
					logger.debug(""+iter.next());
				}
			}
			// The exception carries the remote objects, so the caller can map only those back to
			// their packages.
			throw new OwnershipTransferException(12, "wt.fedInfra.fedInfraResource", 
					fedInfraResource.OBJECTS_ALREADY_REMOTE, null, col);
		}
		
		// cbSet is derived from the full input, not just the qualifying subset, and is then
		// checked with the rest.
		cbSet = populateCBSet(objects);
		
		// The union of qualifying objects, raw input and cbSet, with duplicates folded by the hash
		// set; a status link or checkout on any member blocks the whole grant.
		WTHashSet set = new WTHashSet();
		set.addAll(objectsForAction);
		set.addAll(objects);
		set.addAll(cbSet);
		
		// Every existing status link is collected before throwing, so the error lists all blocked
		// objects rather than the first one.
		Collection statusCol = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(set);
        if(statusCol != null && statusCol.size() > 0)
        {
        	Iterator iter = statusCol.iterator();
        	WTCollection statusSet = new WTHashSet();
        	while(iter.hasNext())
        	{
        		FederatableRepositoryStatus status = (FederatableRepositoryStatus)iter.next();
        		if(logger.isDebugEnabled())
        		{
            		logger.debug("Cannot grant ownership for following objects as they already have a Federatable Status Link associated with them");
            		logger.debug(""+status);
        		}
        		statusSet.add(status.getRoleBObjectRef());
        	}
        	throw new OwnershipTransferException(2, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_ALREADY_HAVE_STATUS_LINK, null, statusSet);
        }
        
        WTCollection checkOutCol = new WTHashSet();
        // Iterates persistables of the union, so a checked-out member of cbSet fails the action
        // too.
        for(Iterator iter = set.persistableIterator(); iter.hasNext();)
		{
			Object obj = iter.next();
			if(obj instanceof Workable && FederationActionHelper.isVersionCheckOut((Workable)obj))
			{
				checkOutCol.add(obj);
			}
		}
        if(checkOutCol.size() > 0)
        {
        	throw new FedInfraException(42, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_CHECKED_OUT, null, checkOutCol);
        }
	}

	@Override
	public void performAction(FederationActionRequest request, FederationActionResponse response) throws WTException 
	{
		// Must happen before validation, since the resend path and validateObjectsForActionError
		// read requestingRep.
		requestingRep = FederatableServerHelper.getRepository(request.getSourceRepository());

		List<FedPackage> toBeProcessed = request.getObjectsForCurrentAction();
		
		FedPackage thatFailed = null;
		
		// A resend writes nothing; it passes only when GRANT links for requestingRep already cover
		// every qualifying object.
		if(request.isResend())
		{
			// we have to do the object validation for resend
			try {
				validateObjectsForActionError(GetObjects(toBeProcessed));
				logger.debug("object validation for action done");
			}
			catch(OwnershipTransferException e) {
				logger.error("object validation failed", e);
				// Only the objects named in the exception are mapped back to packages through the
				// inherited maps; any other WTException fails every package with code 33.
				response.addFailedObjects(ACTION_NAME, 
						FederationActionHelper.getFedPackages(e.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap), 
						e.errorCode, e.getLocalizedMessage());
				return;
			}
			catch(WTException e) {
				logger.error("object validation failed", e);
				response.addFailedObjects(ACTION_NAME, toBeProcessed, 33, e.getLocalizedMessage());
				return;
			}
			
			if(objectsForAction != null && objectsForAction.size() > 0)
			{
				// Success is filed under the next action name, AcceptOwnership, not under
				// GrantOwnership.
				response.addSuccessObjects("AcceptOwnership", toBeProcessed);
			}
			else
			{
				logger.debug("no objects to perform resend for grant ownership");
			}
			
			return;
		}
		
		try {
			// The first send uses the stricter validation, which rejects objects that already
			// carry any status link.
			validateObjectsForAction(GetObjects(toBeProcessed));
			logger.debug("object validation for action done");
		}
		catch(OwnershipTransferException e) {
			logger.error("object validation failed", e);
			response.addFailedObjects(ACTION_NAME, 
					FederationActionHelper.getFedPackages(e.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap), e.errorCode, e.getLocalizedMessage());
			return;
		}
		catch(WTException e) {
			logger.error("object validation failed", e);
			response.addFailedObjects(ACTION_NAME, toBeProcessed, 33, e.getLocalizedMessage());
			return;
		}

		if(objectsForAction != null && objectsForAction.size() > 0)
		{
			Transaction tx = null;
			try {
				// Records GRANT for each qualifying object against requestingRep; success is added
				// only after this call returns.
				FederationInfrastructureServerHelper.service.setFederatableRepositoryStatus(
						FederationActionHelper.toWTCollection(objectsForAction), requestingRep, 
						null, STATUS_STRING);
				
				response.addSuccessObjects("AcceptOwnership", toBeProcessed);
			}
			catch(OwnershipTransferException e) {
				logger.error("could not complete grant ownership action", e);
				response.addFailedObjects(ACTION_NAME, 
						FederationActionHelper.getFedPackages(e.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap), e.errorCode, e.getLocalizedMessage());
				return;
			}
			catch(WTException e) {
				// Code 37 separates a failure while writing the status from a validation failure
				// (code 33).
				response.addFailedObjects(ACTION_NAME, toBeProcessed, 37, e.getLocalizedMessage());
				logger.error("could not complete grant ownership action", e);
				return;
			}
			finally {
				// rollback incase of error
				if(tx != null)
					tx.rollback();
			}
		}
		else
		{
			logger.debug("no objects to perform grant ownership");
		}
	}

	/**
	 * Passes only when each qualifying object has a GRANT link pointing at requestingRep. Example:
	 * three qualifying objects with three links, one of them to another repository, throws code 3
	 * naming that object; with only two links, it throws code 13 naming the object that has no
	 * link.
	 */
	public void validateObjectsForActionError(Collection<Federatable> objects) throws WTException 
	{
		populateObjectsForAction(objects);
		
		if(objectsForAction.size() <= 0)
		{
			// input had no object that qualifies for this action;
			logger.debug("Input objects do not contain objects that qualify for this action");
			return;
		}
		
		// Looks up only GRANT links, so links of other statuses do not count toward the match.
		Collection col = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(
				FederationActionHelper.toWTCollection(objectsForAction), STATUS_STRING);
		
		// The count is compared with the number of qualifying objects in objectsForAction, so
		// input objects that do not qualify do not affect the comparison.
		if(col != null && col.size() == objectsForAction.size())
		{
			// all are in the grant state
			Iterator iter = col.iterator();
			WTCollection failedSet = new WTHashSet();
			
			try{
				while(iter.hasNext())
				{
					FederatableRepositoryStatus status = (FederatableRepositoryStatus)iter.next();
					// Role A of the link is compared with requestingRep's object identifier; any
					// mismatch marks the role B object as failed.
					if(!status.getRoleAObjectId().equals(PersistenceHelper.getObjectIdentifier(requestingRep)))
					{
						failedSet.add(status.getRoleBObjectRef());
					}
				}
				
				if(failedSet.size() > 0)
				{
					throw new OwnershipTransferException(3, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_ALREADY_HAVE_STATUS_LINK_IN_DIFFERENT_REPOSITORY, null, failedSet);
				}
			}
			catch(OwnershipTransferException e) {
				// Rethrown unchanged so the OwnershipTransferException skips the general
				// WTException branch and its logging.
				throw e;
			}
			catch(WTException e) {
				logger.error("object validation failed", e);
				throw e;
			}
		}
		else
		{
			// we couldn't find grants for some or none of the objects
			WTCollection locatablesToUnlock = new WTHashSet(objectsForAction);
			
			// Starts from all qualifying objects and removes each one that has a GRANT link.
			// Example: objects A, B and C with links for A and C leave only B to report.
			for(Iterator iter = col.iterator(); iter.hasNext(); )
			{
				FederatableRepositoryStatus tempStatus = (FederatableRepositoryStatus)iter.next();
				Object obj = tempStatus.getRoleBObjectRef();
				locatablesToUnlock.remove(obj);
				if(logger.isDebugEnabled())
				{
					logger.debug("Cannot handle error for following objects as they do not have Federatable Status Link of " 
								+ STATUS_STRING);
					logger.debug(""+tempStatus.getRoleBObjectRef());
				}
			}
			
			// Code 13 names only the objects that lack a GRANT link.
			throw new OwnershipTransferException(13, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_DO_NOT_HAVE_STATUS_LINK_GRANT, null, locatablesToUnlock);
		}
	}

	@Override
	public void handleError(FederationActionRequest request, FederationActionResponse response) throws WTException 
	{
		// Set before validation because validateObjectsForActionError compares links against it.
		requestingRep = FederatableServerHelper.getRepository(request.getSourceRepository());

		// Works on the error list of the request, not the list for the current action.
		List<FedPackage> toBeProcessed = request.getObjectsForCurrentError();
		List<Federatable> objToProcess = null;
		
		try {
			objToProcess = GetObjects(toBeProcessed);
			validateObjectsForActionError(objToProcess);
			logger.debug("object validation for action error done");
		}
		catch(OwnershipTransferException e) {
			logger.error("object validation for action error failed", e);
			response.addFailedObjects(ACTION_NAME, 
					FederationActionHelper.getFedPackages(e.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap), e.errorCode, e.getLocalizedMessage());
			return;
		}
		catch(WTException e) {
			logger.error("object validation for action error failed", e);
			// Code 34 marks a validation failure during error handling, as distinct from 33 during
			// the action.
			response.addFailedObjects(ACTION_NAME, toBeProcessed, 34, e.getLocalizedMessage());
			return;
		}
		
		// Nothing is changed here; once validation passes, the objects are only logged.
		if(objectsForAction != null && objectsForAction.size() > 0)
		{
			if(logger.isDebugEnabled())
			{
				logger.debug("Following objects gave error during Accept Ownership");
				Iterator<Federatable> iter = objToProcess.iterator();
				while(iter.hasNext())
					logger.debug(""+iter.next());
			}
		}
	}

}
