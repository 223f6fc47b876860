/*
 * Checks that the request's object UFIDs resolve to stored objects. If any do, it forwards the
 * request's packages unchanged as FederatedDelete success entries. validateAndGetObjects fills the
 * lookup maps used to report a FedInfraException's failed objects back as packages. A missing
 * target repository is replaced by "ANY" when the response is a FederationActionResponseImpl.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.ufid.Federatable;
import wt.util.WTException;

/**
 * Validates the objects of the request and forwards them as
 * FederatedDelete success objects.
 */

public class RequestFederatedDelete implements FederationActionDelegate {

	final static String ACTION_NAME = "RequestFederatedDelete";

	/** The logger instance */
	private static final Logger logger = LogHelper.getLogger();
			
	/**
	 * Filled by validateAndGetObjects and read by FederationActionHelper.getFedPackages when
	 * reporting failures.
	 */
	private HashMap<ObjectIdentifier, String> objToUfidMap = new HashMap<ObjectIdentifier, String>();
	private HashMap<String, String> objToPkgMap = new HashMap<String, String>();
	
	private HashMap<ObjectIdentifier, ObjectIdentifier> masterToObjMap = new HashMap<ObjectIdentifier, ObjectIdentifier>();
	
	/** Target repository used when the request names none.
	 */
	private static final String valueOfTargetRepository = "ANY";

	public String getActionName() {
		return ACTION_NAME;	
	}
	
	/**
	 * Left empty; performAction records failures itself.
	 */
	public void handleError(FederationActionRequest request, 
							FederationActionResponse response) throws WTException {
	}


	public void performAction(FederationActionRequest request, FederationActionResponse response) throws WTException {

		String sourceRepositoryName = request.getSourceRepository();
		String targetRepositoryName = request.getTargetRepository();

		// A null target skips this check; the target is filled in later.
		if (targetRepositoryName!= null && targetRepositoryName.equals( sourceRepositoryName ) ) {
			logger.debug("source and target repositories are same");
			throw new WTException("wt.fedInfra.fedInfraResource", fedInfraResource.SOURCE_AND_TARGET_REPOSITORIES_SAME, null);
		}

		List<FedPackage> ufidPkgs = request.getObjectsForCurrentAction();
		List<Federatable> objectsList = null;
		
		try {
			objectsList = validateAndGetObjects( ufidPkgs );// validate for existence and get
			logger.debug("object validation successfully done");

		} catch(FedInfraException fe) {
			logger.error("object validation failed", fe);

			// Only the objects named by the exception are reported, regrouped into their packages
			// with the exception's error code.
			response.addFailedObjects(ACTION_NAME,	// for response
			FederationActionHelper.getFedPackages ( fe.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap),
								// objects in fedPackage
								fe.errorCode,	
								fe.getLocalizedMessage());
			return;
		} catch(WTException fae) {
			logger.error("could not complete Request Federated Delete action", fae);
				
			// Any other failure marks every requested package failed with code 40.
			response.addFailedObjects(ACTION_NAME, ufidPkgs, 
						40, 
						fae.getLocalizedMessage());
			return;
		}

		// Once any object resolves, all packages are forwarded, even ones whose UFIDs found
		// nothing; with two packages where only one resolves, both are sent.
		if(objectsList != null && objectsList.size() > 0) {
			if (response instanceof FederationActionResponseImpl) {
				FederationActionResponseImpl resp = (FederationActionResponseImpl)response;
				// Only this branch fills in a missing target; other responses keep it as given.
				if ((targetRepositoryName == null) || targetRepositoryName.equals("")) {
					resp.setTargetRepository(valueOfTargetRepository);
				}
				resp.addSuccessObjects("FederatedDelete", ufidPkgs);	// for response
			} else {
				response.addSuccessObjects("FederatedDelete", ufidPkgs);	// for response
			}
		} else {
			logger.debug("no objects to perform Request Federated Delete Action");
		}
	}

	/**
	 * Resolves each package's object UFIDs in bulk and gathers the objects found. UFIDs with no
	 * stored object are dropped rather than treated as errors, and a null or empty list gives an
	 * empty result.
	 */
	List<Federatable> validateAndGetObjects( List<FedPackage> ufidPkgs ) throws WTException {

		List<Federatable> objectsList = new ArrayList<Federatable>();

		if(ufidPkgs == null || ufidPkgs.size() <= 0) 
			return objectsList;
	
		for(Iterator ufidPkgIter = ufidPkgs.iterator(); ufidPkgIter.hasNext(); ) {
			FedPackage ufidPkg = (FedPackage)ufidPkgIter.next();
			String ufid = ufidPkg.getUfid();
			// Used only in the debug messages below.
			Federatable objectByUfid = FederationInfrastructureHelper.getObjectOfUfid(ufid);

			/* extract Fed Object UFIDs from Fed Package */

			Collection<String> ufidsList = FederationActionHelper.getUfidCollection( ufidPkg.getObject() );

			HashMap ufidsDbMap = FederationInfrastructureHelper.getObjectsOfUfids( ufidsList );

			if(ufidsDbMap.size() > 0) {

				objToUfidMap = FederationActionHelper.populateObjToUfidMap(ufidsDbMap);

				/* populating object to Package map */
				Set<String> ufidKeys = ufidsDbMap.keySet();
				for(String k : ufidKeys) {
					// A UFID listed in two packages ends up mapped to the later one.
					objToPkgMap.put(k, ufid);
				}

				objectsList.addAll( ufidsDbMap.values() );
			} else {
				if(ufidsList.size() > 0) {
					logger.debug("no objects found in db for context - "+objectByUfid);
				} else {		
					logger.debug("no objects specified in input for context "+objectByUfid);			
				}
			}
		}

		if(objectsList != null && objectsList.size() > 0) {
			// Built from every object gathered in this call, replacing any earlier map.
			masterToObjMap = FederationActionHelper.populateMasterToObjectMap(objectsList);
		}
		
		return objectsList;
	}
}
