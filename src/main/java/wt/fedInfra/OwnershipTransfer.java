package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.services.ServiceFactory;
import wt.ufid.Federatable;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

/**
 * Abstract base class for federation action delegates that handle ownership transfers.
 */
public abstract class OwnershipTransfer implements FederationActionDelegate
{
	/**
	 * Resolved once per delegate instance; subclasses use this field instead of looking the
	 * service up per call.
	 */
	FederationInfrastructureService service = (FederationInfrastructureService) ServiceFactory.getService (FederationInfrastructureService.class);
	private static final Logger logger = LogHelper.getLogger ();
	
	protected WTHashSet cbSet;
	protected WTCollection objectsForAction;
	protected HashMap<ObjectIdentifier, String> objToUfidMap = new HashMap<ObjectIdentifier, String> ();
	protected HashMap<String, String> objToPkgMap = new HashMap<String, String> ();
	protected HashMap<ObjectIdentifier, ObjectIdentifier> masterToObjMap = new HashMap<ObjectIdentifier, ObjectIdentifier> ();

	/** Returns unique name of the action for which this delegate handles messages
	 * @return	unique name of the action for which this delegate is looked up
	 */
	public abstract String getActionName ();
	
	/** Validates the objects resolved for a package. This method should be overridden to do custom validations of objects
	 * @param fed: context object of the package
	 * @param coll: collection of objects resolved for the given context
	 * @throws WTException
	 * Note: by default, all objects are assumed to be valid and nothing is checked.
	 */
	void validateObjectsForContext (Federatable fed, Collection<Federatable> coll) throws WTException
	{
	}
	
	/** Accepts a list of FedPackage of ufids to retrieve the actual federatable objects
	 * @param ufids
	 * @return List of resolved objects
	 * @throws WTException
	 * For each FedPackage in the list, this method:
	 *1.	Obtains the context for the package as a Federatable object.
	 *2. Uses FederationInfrastructureHelper.getObjectsOfUfids to obtain the objects pointed to by the ufids within the package.
	 *3.	Records the package ufid of each object and passes the objects to validateObjectsForContext.
	 */
	List<Federatable> GetObjects (List<FedPackage> ufids) throws WTException {
		List<Federatable> res = new ArrayList<Federatable> ();
		// A null or empty package list yields an empty list, never null.
		if ((ufids != null) && (ufids.size () > 0)) {
			for (FedPackage fedPack : ufids) {
				String s = fedPack.getUfid ();
				Federatable fed = (Federatable) FederationInfrastructureHelper.getObjectOfUfid (s);
				Collection coll = FederationActionHelper.getUfidCollection (fedPack.getObject ());
				HashMap tempMap = FederationInfrastructureHelper.getObjectsOfUfids (coll);
				if (tempMap.size () > 0) {
					// Merged on each package, so after the loop this map holds the ufids of
					// every non-empty package; objToPkgMap likewise accumulates
					// across all packages.
					objToUfidMap.putAll (FederationActionHelper.populateObjToUfidMap (tempMap));
					for (String ufid : (Set<String>) tempMap.keySet ()) {
						// Keyed by object ufid, valued by the package (context) ufid, so a ufid
						// present in two packages ends up mapped to the later package.
						objToPkgMap.put (ufid, s);
					}
					coll = tempMap.values ();
					// Runs per package before its objects join the result, so an exception from an
					// override aborts the whole call with no partial list returned.
					validateObjectsForContext (fed, coll);
					res.addAll (coll);
				} else if (coll.size () > 0)
					logger.debug ("no objects found in db for context - " + fed);
				else
					logger.debug ("no objects specified in input for context " + fed);
			}
		}
		return res;
	}
	
	/**Populates the objectsForAction field: iterated objects are replaced by their federatable masters, other objects are added as they are.
	 * @param coll
	 */
	public void populateObjectsForAction (Collection<Federatable> coll)
	{
		// Recreated on every call, so earlier contents are dropped; masterToObjMap is not cleared
		// and keeps entries from earlier calls.
		objectsForAction = new WTHashSet ();
		if (coll.size () > 0)
			for (Federatable obj : coll) {
			   if (obj instanceof Iterated) {
				   Mastered mstr = ((Iterated) obj).getMaster ();
				   if (mstr instanceof Federatable) {
					   objectsForAction.add (mstr);
					   // Maps master to the iteration it came from; when several iterations share
					   // a master, the last one in iteration order wins while the set holds the
					   // master once.
					   masterToObjMap.put (PersistenceHelper.getObjectIdentifier (mstr), PersistenceHelper.getObjectIdentifier (obj));
				   }
				   else
					   logger.debug ("master for object " + obj + " is not federatable and will be ignored for ownership transfer");
			   }else
                objectsForAction.add (obj);
			}
	}
	
	/**Builds the status object set for the given objects.
	 * @param objColl
	 * @return set of status objects
	 * @throws WTException
	 */
	public WTHashSet populateCBSet (Collection<Federatable> objColl) throws WTException
	{
		// The null argument means no object-to-status-reference map is filled in for the caller.
		WTHashSet statusColl = (WTHashSet) FederationActionHelper.populateStatusObjectSet (objColl, null);
		return statusColl;
	}	
}
