/*
 * Grants the right to modify federatable objects by locking them on this repository. performAction
 * resolves the request packages to objects, validates them, and then locks every lockable object
 * inside one transaction. It reports the packages as "PreUpdate", with a seed parameter per
 * object, when the target repository equals the source, and as "AcceptRightToModify" otherwise.
 * While the objects are resolved, three maps are filled so that a failure can be mapped back to
 * the packages that named the failed objects. handleError does nothing.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.schema.federationAction.jaxb.FedObject;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.FedValue;
import wt.fedInfra.schema.federationAction.jaxb.MVFedParameter;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;

public class GrantRightToModify implements FederationActionDelegate {

	private static final Logger logger = LogHelper.getLogger();
	static final String ACTION_NAME = "GrantRightToModify";
	
	/**
	 * Filled from each package's lookup result and never cleared, so entries build up across calls
	 * on the same instance.
	 */
	private HashMap<ObjectIdentifier,String> objToUfidMap = new HashMap<ObjectIdentifier,String>();
	/**
	 * Maps each object key of a package's lookup result to the ufid of that package.
	 */
	private HashMap<String,String> objToPkgMap = new HashMap<String,String>();
	/**
	 * Replaced on every validateObjectsForAction call, not merged.
	 */
	private HashMap<ObjectIdentifier,ObjectIdentifier> masterToObjMap = new HashMap<ObjectIdentifier,ObjectIdentifier>();

	public String getActionName() {
		return ACTION_NAME;
	}

	public void performAction(FederationActionRequest request,
			FederationActionResponse response) throws WTException 
	{
		// Compared with targetRep after locking to choose which next action the response names.
		String requestingRep = request.getSourceRepository();
		String targetRep = request.getTargetRepository();
		List<FedPackage> toBeProcessed = request.getObjectsForCurrentAction();

		List<Federatable> objToProcess = null;

		try {
			objToProcess = validateAndGetObjects(toBeProcessed);
			logger.debug("object validation for action done");
		}
		catch(FedInfraException e) {
			logger.error("object validation failed", e);
			response.addFailedObjects(ACTION_NAME, 
					FederationActionHelper.getFedPackages(e.getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap), e.errorCode, e.getLocalizedMessage());
			return;
		}
		catch(WTException e) {
			logger.error("object validation failed", e);
			// Failures that are not FedInfraException fail every package with code 33.
			response.addFailedObjects(ACTION_NAME, toBeProcessed, 33, e.getLocalizedMessage());
			return;
		}

		if(objToProcess != null && objToProcess.size() > 0)
		{
			Transaction tx = null;
			try {
				// All locks share one transaction: a failure on any object rolls back the locks
				// already taken in this batch. The exception then leaves performAction instead of
				// going into the response.
				tx = new Transaction();
				tx.start();
				
				Iterator iter =
					FederationActionHelper.toWTCollection(objToProcess)
					.persistableIterator(Lockable.class, true);
				while (iter.hasNext()) {
					try {
						LockHelper.service.lock((Lockable)iter.next());
					}
					catch(WTPropertyVetoException pve)
					{
						// The veto is wrapped so that it leaves as a WTException and still reaches
						// the rollback below.
						throw new WTException(pve);
					}
				}

				tx.commit();
				// Nulling the transaction after commit tells the finally block not to roll back.
				tx = null;
			}
			finally {
				// rollback incase of error
				if(tx != null) {
					logger.debug("error during save operation");
					tx.rollback();
				}
			}
			
			// When source and target are the same, the next step is PreUpdate and needs the seed
			// parameters; otherwise the requester is told to accept.
			if(targetRep.equals(requestingRep))
			{
				response.addSuccessObjects("PreUpdate", populateResponseObjects(toBeProcessed));
			}
			else
			{
				response.addSuccessObjects("AcceptRightToModify", toBeProcessed);
			}
		}
		else
		{
			logger.debug("no objects to perform Grant Right to Modify");
		}
	}

	public void handleError(FederationActionRequest request,
			FederationActionResponse response) throws WTException 
	{
	}

	/**
	 * validates that the given objects may be granted the right to modify
	 *  
	 * @param objects - objects to be validated
	 * @throws WTException
	 */
	void validateObjectsForAction(Collection<Federatable> objects) throws WTException 
	{
		// rootObjects is the input as given, while col is the wider set built for validation;
		// later checks use one or the other.
		WTCollection rootObjects = FederationActionHelper.toWTCollection(objects);
		
		WTCollection col = FederationActionHelper.populateObjectsForValidation(objects, true);
		masterToObjMap = FederationActionHelper.populateMasterToObjectMap(objects);
		
		if(col != null && col.size() > 0)
		{
			// remove locatables
			col = FederationActionHelper.toWTCollection(col).subCollection(Federatable.class);
			
			Collection c = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(col);
			if(c != null && c.size() > 0)
			{
				if(logger.isDebugEnabled())
					logger.debug("Cannot Grant Right To Modify as some objects already in federation transaction");
				// Any status link on the wider set fails the whole input with code 14, not only
				// the linked objects.
				throw new FedInfraException(14, "wt.fedInfra.fedInfraResource", 
						"14", null, FederationActionHelper.toWTCollection(objects));
			}
			
			// objects should be the latest iteration
			WTCollection wc = new WTHashSet();
			// Only the input objects must be the latest iteration; related objects in col are not
			// checked.
			for(Iterator it = rootObjects.persistableIterator(); it.hasNext();)
			{
				Object obj = it.next();
				if(obj instanceof Iterated && !VersionControlHelper.isLatestIteration((Iterated)obj))
				{
					if(logger.isDebugEnabled())
						logger.debug("Cannot Grant Right To Modify as some of iterated objects are not latest iteration of the version");
					wc.add(obj);
				}
			}
			if(wc.size() > 0)
			{
				// Code 15 lists only the input objects that are not the latest iteration.
				throw new FedInfraException(15, "wt.fedInfra.fedInfraResource", "15", null, wc);
			}
		}
		
		// remotely owned objects need MODIFY rights
		WTCollection remoteCol = FederatableServerHelper.getRemotelyOwnedAmong(rootObjects);
		if(remoteCol != null && remoteCol.size() > 0)
		{
			WTCollection statusCol = FederationActionHelper.populateStatusObjectSet(objects, null);
			// statusCol holds the expected status objects and the map holds the ones found. A size
			// mismatch means some are missing. Example: expected s1, s2 and s3 with s1 and s3
			// found leaves s2 in statusCol, and code 16 reports it.
			HashMap statusMap = FederationInfrastructureHelper.service.getFederatableRepositoryStatusMap(statusCol);
			if(statusMap != null && statusMap.size() != statusCol.size())
			{
				// some of the remote objects do not have MODIFY rights
				for(Iterator iter = statusMap.values().iterator(); iter.hasNext();)
				{
					Collection col2 = (Collection)iter.next();
					for(Iterator iter2 = col2.iterator(); iter2.hasNext();)
					{
						statusCol.remove((FederatableRepositoryStatus)iter2.next());
					}
				}
				
				if(logger.isDebugEnabled())
					logger.debug("Cannot Grant Right To Modify as some of remote objects do not have MODIFY rights.");
				throw new FedInfraException(16, "wt.fedInfra.fedInfraResource", 
						"16", null, statusCol);
			}
		}
	}
	
	/**
	 * retrieve the objects for the UFIDs of the packages, validate them and return them
	 *  
	 * @throws WTException 
	 */
	List<Federatable> validateAndGetObjects(List<FedPackage> source) throws WTException
	{
		// convert each item into object & list
		List<Federatable> allPkgObjects = new ArrayList<Federatable>();
		
		if(source != null && source.size() > 0)
		{
			for(Iterator iter1 = source.iterator(); iter1.hasNext();)
			{
				FedPackage tempPkg = (FedPackage)iter1.next();
				String ufid = tempPkg.getUfid();
				
				// retrieve the input context
				Federatable fedRoot = FederationInfrastructureHelper.getObjectOfUfid(ufid);
				
				// retrieve all the input objects
				Collection col = FederationActionHelper.getUfidCollection(tempPkg.getObject());
				HashMap map = FederationInfrastructureHelper.getObjectsOfUfids(col);
				if(map != null && map.size() > 0)
				{
					// populate the object to ufid and object to package maps
					objToUfidMap.putAll(FederationActionHelper.populateObjToUfidMap(map));
					
					for(Iterator it = map.keySet().iterator(); it.hasNext(); )
					{
						// Each object key in the package's lookup result maps to the package ufid,
						// so a failed object can be traced back to the package that named it.
						objToPkgMap.put((String)it.next(),ufid);
					}
				
					// populate the all objects list
					allPkgObjects.addAll(map.values());
				}
				else if(col.size() > 0)
				{
					// couldn't find any objects for the context
					if(logger.isDebugEnabled())
						logger.debug("no objects found in db for context - " + fedRoot);
				}
				else
				{
					// no objects specified for the context
					if(logger.isDebugEnabled())
						logger.debug("no objects specified in input for context " + fedRoot);
				}
			}
			
			if(allPkgObjects != null && allPkgObjects.size() > 0)
			{
				validateObjectsForAction(allPkgObjects);
			}
		}

		return allPkgObjects;
	}

	/**
	 * copy the input package list and add each object's ufid as a "seed" MV parameter
	 */
	private List<FedPackage> populateResponseObjects(List<FedPackage> source)
	{
		List<FedPackage> ret = new ArrayList<FedPackage>();
		ret.addAll(source);
		
		for(Iterator iter = ret.iterator(); iter.hasNext();)
		{
			FedPackage tempPkg = (FedPackage)iter.next();
			List<FedObject> objs = tempPkg.getObject();
			for(Iterator iter2 = objs.iterator(); iter2.hasNext();)
			{
				FedObject tempObj = (FedObject)iter2.next();
				MVFedParameter mv = new MVFedParameter();
				mv.setName("seed");
				FedValue val = new FedValue();
				val.setValue(tempObj.getUfid());
				mv.getValues().add(val);
				tempObj.getMVParameters().add(mv);
			}
		}
		return ret;
	}

}
