/*
 * Prepares an incoming update by choosing, for each received object, the locked local object it
 * should replace. performAction records an offline-edit case in the transaction's shared map when
 * source and target repositories match. It then calls SetObjectsForUpdate, which reads each
 * object's seed references and resolves them in one batch. The map from received ufid to the
 * chosen locked object is stored in the same shared map.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.fedInfra.schema.federationAction.jaxb.FedObject;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.MVFedParameter;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

public class PreUpdate implements FederationActionDelegate {
	static final String ACTION_NAME = "PreUpdate";
	public static final String UFID_TO_LOCKEDOBJ_MAP = "ufidToLockedObjMap";
	public static final String OFFLINE_EDIT_CASE = "offlineEditCase";
	private static final Logger logger = LogHelper.getLogger();

	public String getActionName() {
		return ACTION_NAME;
	}

	@Override
	public void performAction(FederationActionRequest request,
			FederationActionResponse response) throws WTException {
		String sourceRepository = request.getSourceRepository();
		if (request.getTargetRepository().equals(sourceRepository)) {
			// Matching repositories are not an error here; the case is only recorded in the shared
			// map and the update continues.
			Transaction.getSharedMap().put(OFFLINE_EDIT_CASE, true);
		}
		List currentObjects = request.getObjectsForCurrentAction();
		try {
			SetObjectsForUpdate(currentObjects);
			logger.debug("object for update added");
		} catch (WTException e) {
			logger.error("Error getting objects for PreUpdate", e);
			throw e;
		}
	}

	@Override
	public void handleError(FederationActionRequest request,
			FederationActionResponse response) throws WTException {
	}

	
	    
	/**
	 * The first pass gathers every seed ufid so they resolve in a single call, and the second pass
	 * picks one object per FedObject. The seed list is used without a null check, so each object
	 * is expected to carry a seed parameter. Null or empty input leaves the shared map untouched.
	 */
	void SetObjectsForUpdate(List<FedPackage> pkgs) throws WTException {
		if (pkgs != null && pkgs.size() > 0) {
			HashMap<String, Federatable> outDatedUfidToFederatableMap = new HashMap<String, Federatable>();
			List allPkgs = new ArrayList();
			Map contextMap = null;
			Iterator i = pkgs.iterator();
			while (i.hasNext()) {
				FedPackage fedPkg = (FedPackage) i.next();
				List<FedObject> fedObjects = fedPkg.getObject();
				Iterator j = fedObjects.iterator();
				while (j.hasNext()) {
					FedObject fedObject = (FedObject) j.next();
					List<MVFedParameter> mvParams = fedObject.getMVParameters();
					contextMap = FederationActionHelper.getMVParameters(mvParams);
					List<String> list = (List<String>) contextMap.get("seed");
					allPkgs.addAll(list);
				}
			}
			HashMap<String, Federatable> outdatedFederatables = FederationInfrastructureHelper
				.getObjectsOfUfids(allPkgs);

			Iterator iterator = pkgs.iterator();
			while (iterator.hasNext()) {
				FedPackage fedPkg = (FedPackage) iterator.next();

				List<FedObject> fedObjects = fedPkg.getObject();
				Iterator j = fedObjects.iterator();

				while (j.hasNext()) {
					FedObject fedObject = (FedObject) j.next();
					List<MVFedParameter> mvParams = fedObject.getMVParameters();
					contextMap = FederationActionHelper.getMVParameters(mvParams);

					Federatable fd = null;
					Iterator ufis = ((List) contextMap.get("seed"))
							.iterator();

					while (ufis.hasNext()) {
						String ufid = (String) ufis.next();
						
						Federatable outDatedObj = (Federatable) outdatedFederatables.get(ufid);
						// Only resolved, lockable and locked objects count; if none qualify the
						// FedObject gets no map entry.
						if (outDatedObj != null)
							if (outDatedObj instanceof Lockable) {
								if (LockHelper
										.isLocked((Lockable) outDatedObj)) {
									// Example: seeds A and C, both locked in one branch at
									// iterations 2 and 3, give fd = A and then C, since 2 is less
									// than 3. Candidates on different branches are compared by
									// version series instead.
									if (fd == null)
										fd = outDatedObj;
									else if (VersionControlHelper
											.inSameBranch((Iterated) outDatedObj, (Iterated) fd)) {
										if ((VersionControlHelper
												.getIterationIdentifier((Iterated) fd))
												.getSeries()
												.lessThan(
														VersionControlHelper
																.getIterationIdentifier((Iterated) outDatedObj)
																.getSeries()))
											fd = outDatedObj;
									} else if ((VersionControlHelper
											.getVersionIdentifier((Versioned) fd))
											.getSeries()
											.lessThan(
													VersionControlHelper
															.getVersionIdentifier((Versioned) outDatedObj)
															.getSeries()))
										fd = outDatedObj;
								}
							}
					}
					// swapping obtained out-dated obj for remote obj
					if (fd != null)
						outDatedUfidToFederatableMap.put(fedObject.getUfid(), fd);
				}
			}
			// Stored even when no object qualified, as an empty map.
			Transaction.getSharedMap().put(UFID_TO_LOCKEDOBJ_MAP, outDatedUfidToFederatableMap);
		}
	}
}
