/*
 * Handles the receiving side of the AcceptOwnership federation action. performAction turns the
 * request's packages into objects and validates them, then records an ACCEPT repository-status
 * link to the requesting repository. On a resend it writes nothing and only checks that ACCEPT
 * links to that repository already exist for the qualifying objects. handleError runs the same
 * resend check for an error notice and only logs. Validation fills the inherited objectsForAction
 * and object-to-package maps, and the later steps read them, so validation must run before
 * anything else; validation failures go into the response with an error code instead of
 * propagating.
 */
package wt.fedInfra;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.pom.Transaction;
import wt.session.SessionHelper;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;

public class AcceptOwnership extends OwnershipTransfer implements FederationActionDelegate {
	
	static final String ACTION_NAME = "AcceptOwnership";
	/**
	 * Written as the federation state of every link this action creates, and used as the filter
	 * when validateObjectsForActionError fetches existing links.
	 */
	static final String STATUS_STRING = "ACCEPT"; 
	
	private static final Logger logger = LogHelper.getLogger();
	/**
	 * Set from the request's source repository at the start of performAction and handleError,
	 * before validation, because validateObjectsForActionError compares each link's repository
	 * with it.
	 */
	private Repository requestingRep;
	
	public String getActionName() {
		return ACTION_NAME;
	}

	
	/**
	 * Fails with code 1 if any qualifying object is already locally owned, or with code 2 if any
	 * qualifying object, input or cbSet member already has a status link. If no input qualifies it
	 * returns early with objectsForAction empty, so performAction then skips the link write.
	 */
	public void validateObjectsForAction(Collection<Federatable> inputObjects) throws WTException{
		
		populateObjectsForAction(inputObjects);
		
		if(objectsForAction.size() <= 0){
			if(logger.isDebugEnabled()){
				logger.debug("Input objects do not contain objects that qualify for this action");
			}
			return;
		}
		
		
		// Only the qualifying subset is checked for local ownership; inputs that do not qualify
		// are not tested here.
		WTCollection alreadyLocalObjects = FederatableServerHelper.getLocallyOwnedAmong(FederationActionHelper.toWTCollection(objectsForAction));
		
		if(alreadyLocalObjects!=null && alreadyLocalObjects.size() >0){			
			if(logger.isDebugEnabled()){			
				logger.debug("Cannot accept ownership for following objects as they are already local");			
				Iterator iter = alreadyLocalObjects.iterator();			
				while(iter.hasNext()){				
					logger.debug(iter.next()+"");				
				}			
			}					
			throw new OwnershipTransferException(1, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_ALREADY_LOCAL, null, alreadyLocalObjects);						
		}
		
		// cbSet is stored in an inherited field and its members are added to the status-link check
		// below.
		cbSet = populateCBSet(inputObjects);	
		// The union goes into one hash set, so an object that appears in more than one source is
		// queried once.
		WTHashSet allObjects = new WTHashSet();
		allObjects.addAll(objectsForAction);
		allObjects.addAll(inputObjects);
		allObjects.addAll(cbSet);
		
		Collection<FederatableRepositoryStatus> statusLinks = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(allObjects);			
		
		// A single existing link rejects the whole batch; with 5 inputs and 1 linked object, code
		// 2 is thrown listing just that object's reference.
		if(statusLinks!=null && statusLinks.size() >0){			
			Iterator<FederatableRepositoryStatus> iterStatus = statusLinks.iterator();					
			WTCollection remaining = new WTHashSet();								
			while(iterStatus.hasNext()){			
				FederatableRepositoryStatus status = iterStatus.next();
				if(logger.isDebugEnabled()){				
					logger.debug("Cannot accept ownership for following objects as they already have a Federatable Status Link associated with them");				
					logger.debug(status.getRoleBObjectRef()+"");								
				}				
				remaining.add(status.getRoleBObjectRef());					
			}					
			throw new OwnershipTransferException(2, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_ALREADY_HAVE_STATUS_LINK, null, remaining);							
		}
					
		
	}
	
	@Override
	public void performAction(FederationActionRequest request,FederationActionResponse response) throws WTException {				
		
		requestingRep = FederatableServerHelper.getRepository(request.getSourceRepository());		
		List fedPackages = request.getObjectsForCurrentAction();
		
				
		// A resend creates no link; it succeeds only when the ACCEPT links written by an earlier
		// attempt already point to requestingRep.
		if(request.isResend()){
			try{
				List<Federatable> failedObjects = GetObjects(fedPackages);
				validateObjectsForActionError(failedObjects);
				logger.debug("object validation for action done");
			} catch(OwnershipTransferException e){
				logger.error("object validation failed", e);
				// The exception's failed objects are mapped back through the inherited maps, so
				// only the packages that carried them are marked failed. The general WTException
				// branch below fails every package with code 33.
				response.addFailedObjects(ACTION_NAME, FederationActionHelper.getFedPackages(e.getFailedObjects(),objToUfidMap,objToPkgMap,masterToObjMap) , e.errorCode, e.getLocalizedMessage(SessionHelper.getLocale()));
				return;
			} catch(WTException e){
				logger.error("object validation failed", e);
				response.addFailedObjects(ACTION_NAME, fedPackages , 33, e.getLocalizedMessage(SessionHelper.getLocale()));
				return;
			}
			
			// Success is recorded under the ReleaseOwnership action name and lists every package
			// of the request, not only those whose objects qualified.
			if(objectsForAction != null && objectsForAction.size() > 0){	
				response.addSuccessObjects("ReleaseOwnership", fedPackages);		
			} else{
				if(logger.isDebugEnabled()){
					logger.debug("no objects to perform resend for accept ownership");
				}
			}
			
		} else{
			try{
				List<Federatable> inputObjects = GetObjects(fedPackages);
				validateObjectsForAction(inputObjects);
				logger.debug("object validation for action done");
			} catch(OwnershipTransferException e){
				logger.error("object validation failed", e);
				response.addFailedObjects(ACTION_NAME, FederationActionHelper.getFedPackages(e.getFailedObjects(),objToUfidMap,objToPkgMap,masterToObjMap) , e.errorCode, e.getLocalizedMessage(SessionHelper.getLocale()));
				return;
			} catch(WTException e){
				logger.error("object validation failed", e);
				response.addFailedObjects(ACTION_NAME, fedPackages , 33, e.getLocalizedMessage(SessionHelper.getLocale()));
				return;
			}
			
			if(objectsForAction != null && objectsForAction.size() > 0){				
				Transaction trans = null;				
				try{													
					// One call writes ACCEPT links to requestingRep for all qualifying objects. A
					// failure here is reported under GrantOwnership, with the exception's code or
					// 35.
					FederationInfrastructureServerHelper.service.setFederatableRepositoryStatus(FederationActionHelper.toWTCollection(objectsForAction), requestingRep,null,STATUS_STRING);										
					response.addSuccessObjects("ReleaseOwnership", fedPackages);					
				} catch(OwnershipTransferException e){
					logger.error("could not complete accept ownership action", e);
					response.addFailedObjects("GrantOwnership", FederationActionHelper.getFedPackages(e.getFailedObjects(),objToUfidMap,objToPkgMap,masterToObjMap) , e.errorCode, e.getLocalizedMessage(SessionHelper.getLocale()));				
					return ;		
				} catch(WTException e){
					response.addFailedObjects("GrantOwnership", fedPackages , 35, e.getLocalizedMessage(SessionHelper.getLocale()));
					logger.error("could not complete accept ownership action", e);
					return;
				} finally{
					if(trans != null){
						trans.rollback();
					}
				}
			} else{
				if(logger.isDebugEnabled()){
					logger.debug("no objects to perform accept ownership");
				}
			}
			
		}
		
	}
	
	/**
	 * Passes only when every qualifying object has an ACCEPT link and each link points to the
	 * requesting repository. Links held by another repository throw code 3. A link count that
	 * differs from the qualifying count throws code 4, listing the objects that have no link.
	 */
	public void validateObjectsForActionError(Collection<Federatable> inputObjects) throws WTException{
		
		populateObjectsForAction(inputObjects);
		
		Collection<FederatableRepositoryStatus> statusLinks = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(FederationActionHelper.toWTCollection(objectsForAction), STATUS_STRING);			
		
		// Compared with the qualifying size, so input objects that do not qualify are left out of
		// the count.
		if(statusLinks!=null && statusLinks.size()== objectsForAction.size()){			
			Iterator<FederatableRepositoryStatus> iterStatus = statusLinks.iterator();					
			WTCollection remaining = new WTHashSet();
			
			try{								
				while(iterStatus.hasNext()){							
					FederatableRepositoryStatus status = (FederatableRepositoryStatus) iterStatus.next();
					ObjectIdentifier ufid = status.getRoleAObjectId();
					if(!ufid.equals(PersistenceHelper.getObjectIdentifier(requestingRep))){
						remaining.add(status.getRoleBObjectRef());
					}
				}				
				if(remaining.size()>0){
					throw new OwnershipTransferException(3, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_ALREADY_HAVE_STATUS_LINK_IN_DIFFERENT_REPOSITORY, null, remaining);
				}
			} catch(OwnershipTransferException e){
				throw e;
			} catch(WTException e){
				logger.error("object validation for action error failed",e);
			}					
		} else{
			Iterator<FederatableRepositoryStatus> iterStatus = statusLinks.iterator();					
			WTCollection remaining = new WTHashSet(FederationActionHelper.toWTCollection(objectsForAction));	
			while(iterStatus.hasNext()){			
				FederatableRepositoryStatus status = iterStatus.next();
				remaining.remove(status.getRoleBObjectRef());
				if (logger.isDebugEnabled()) {
					logger.debug("Cannot handle error for following objects as they do not have Federatable Status Link of "+STATUS_STRING);
					logger.debug(status.getRoleBObjectRef()+"");								
				}				
			}					
			throw new OwnershipTransferException(4, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_DO_NOT_HAVE_STATUS_LINK_ACCEPT, null, remaining);							
		}
		
	}
	
	
	/**
	 * Repeats the resend check. Failures are reported under GrantOwnership, with the exception's
	 * code or 34. On success it writes nothing to the response and only logs.
	 */
	public void handleError(FederationActionRequest request,FederationActionResponse response) throws WTException {
		requestingRep = FederatableServerHelper.getRepository(request.getSourceRepository());		
		List fedPackages = request.getObjectsForCurrentError();
		List<Federatable> objects = null;
		
		try{
			objects = GetObjects(fedPackages);
			validateObjectsForActionError(objects);
			logger.debug("object validation for action error done");
		} catch(OwnershipTransferException e){
			logger.error("object validation for action error failed", e);
			response.addFailedObjects("GrantOwnership", FederationActionHelper.getFedPackages(e.getFailedObjects(),objToUfidMap,objToPkgMap,masterToObjMap) , e.errorCode, e.getLocalizedMessage(SessionHelper.getLocale()));
			return;
		} catch(WTException e){
			logger.error("object validation for action error failed", e);
			response.addFailedObjects("GrantOwnership", fedPackages , 34, e.getLocalizedMessage(SessionHelper.getLocale()));
			return;
		}
		
		if(objectsForAction != null && objectsForAction.size() > 0){	
			if(logger.isDebugEnabled()){
				logger.debug("Following objects gave error during Release Ownership");
				// Logs every resolved input object, including those that did not qualify.
				Iterator iter = objects.iterator();
				while (iter.hasNext()){
					logger.debug(iter.next()+"");
				}
			}						
		} 
	}
	
	
}
