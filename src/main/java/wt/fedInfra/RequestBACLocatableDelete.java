/*
 * Passes the current action's locatable packages straight through as BACLocatableDelete success
 * entries, without looking anything up. When the response is a FederationActionResponseImpl, it is
 * also stamped with the target repository ("ANY" if none is given) and the source repository.
 */
package wt.fedInfra;

import java.util.List;

import org.apache.log4j.Logger;

import wt.util.WTException;

/**
 * Forwards the locatable packages of the current action as
 * BACLocatableDelete success objects.
 */

public class RequestBACLocatableDelete implements FederationActionDelegate {

	/** The logger instance */
	private static final Logger logger = LogHelper.getLogger();
	
	public String getActionName() {
		return "RequestBACLocatableDelete";	
	}
	
	/**
	 * Left empty; performAction throws or only logs.
	 */
	public void handleError(FederationActionRequest request,	
								FederationActionResponse response) throws WTException {

	}

	public void performAction(FederationActionRequest request, FederationActionResponse response) throws WTException {
		
		String sourceRepository = request.getSourceRepository();
		String targetRepository = request.getTargetRepository();
	
		String actionName = "BACLocatableDelete";
		// A null target passes this check.
		if(targetRepository != null && targetRepository.equals(sourceRepository)) {
			logger.warn("source and target repositories are same");
			throw new WTException("wt.fedInfra.fedInfraResource", fedInfraResource.SOURCE_AND_TARGET_REPOSITORIES_SAME, null);
		}
		
		List locPkgs = request.getCurrentAction().getLocatablePackage();
		if ((locPkgs != null) && !locPkgs.isEmpty()) {
			// Other response implementations get the packages without any repository stamp.
			if (response instanceof FederationActionResponseImpl) {
				FederationActionResponseImpl resp = (FederationActionResponseImpl)response;
				if ((targetRepository != null) && !targetRepository.isEmpty()) {
					resp.setTargetRepository(targetRepository);
				} else {
					// Null or empty target both become "ANY".
					resp.setTargetRepository("ANY");
				}
				if ((sourceRepository != null) && !sourceRepository.isEmpty()) {
					resp.setSourceRepository(sourceRepository);
				}
			}
			response.addSuccessLocatableObjects(actionName, locPkgs);	// for response

		} else {
			// Null or empty: no response entry is added, only a warning.
			logger.warn("no objects to perform Request Federated Delete Action");
		}
	}	
}
