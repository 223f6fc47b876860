/*
 * Removes right-to-modify status records (FederatableRepositoryStatus) that the source repository
 * holds on the request's objects, then reports back which ones were removed. performAction rejects
 * a request whose source and target repositories are the same. It resolves each package's object
 * UFIDs to stored objects through getObjects, which also fills the three lookup maps.
 * validateObjectsForAction looks up the status records and keeps those in MODIFY, MODIFY_ROOT or
 * DELETED state. They are deleted in one transaction. Unless the seed parameter says otherwise, an
 * UndoRightToModify success package listing the removed records' federation references is added to
 * the response.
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
import wt.fc.collections.WTSet;
import wt.fedInfra.schema.federationAction.jaxb.FedObject;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.fedInfra.schema.federationAction.jaxb.FedParameter;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlException;
import wt.vc.VersionControlHelper;

/**
 * This action ( Release Right To Modify ) removes the Right to Modify status
 * from objects
 */

public class ReleaseRightToModify implements FederationActionDelegate {

	/**
	 * Name used for failure reports; the success reply is filed under "UndoRightToModify" instead.
	 */
	final static String ACTION_NAME = "ReleaseRightToModify";
	/**
	 * Set by performAction before validation runs, because validateObjectsForAction compares every
	 * status record's owner against it.
	 */
	private Repository sourceRepository = null;
	
	/** The logger instance */
	private static final Logger logger = LogHelper.getLogger();
	/**
	 * Filled by getObjects and passed to FederationActionHelper.getFedPackages, so failed objects
	 * can be reported back in the packages they came in; these maps accumulate for the life of the
	 * instance.
	 */
	private HashMap<ObjectIdentifier, String> objToUfidMap = new HashMap<ObjectIdentifier, String>();
	/**
	 * Keyed by object UFID, valued by the UFID of the package that listed it.
	 */
	private HashMap<String, String> objToPkgMap = new HashMap<String, String>();
	private HashMap<ObjectIdentifier, ObjectIdentifier> masterToObjMap = new HashMap<ObjectIdentifier, ObjectIdentifier>();

	public String getActionName() {
		return ACTION_NAME;	
	}
	
	/**
	 * Left empty; performAction records its own failures on the response.
	 */
	public void handleError(FederationActionRequest request, 
							FederationActionResponse response) throws WTException{
	}

	public void performAction(FederationActionRequest request, FederationActionResponse response) throws WTException {
		
		String sourceRepositoryName = request.getSourceRepository();

		if(request.getTargetRepository().equals(sourceRepositoryName)) {
			logger.debug("source and target repositories are same");
			throw new WTException("wt.fedInfra.fedInfraResource", fedInfraResource.SOURCE_AND_TARGET_REPOSITORIES_SAME, null);
		}
		
		List<FedPackage> ufidPkgs = request.getObjectsForCurrentAction();
		// Must happen before validateObjectsForAction, which reads this field.
		sourceRepository = FederatableServerHelper.getRepository(request.getSourceRepository());
		
		WTSet frsSet = null;
		List<Federatable> objectsList = null;
		
		try {
			objectsList = getObjects(ufidPkgs);

			/* the statuses to remove must belong to the source repository */

			frsSet = validateObjectsForAction(objectsList);

			logger.debug("object validation for action done");
		} 
		catch(FedInfraException fe) {
			logger.error( "object validation failed", fe );

			// A FedInfraException names only the offending objects, and the three maps turn them
			// back into packages carrying the exception's own error code.
			response.addFailedObjects(ACTION_NAME,	// for response
									FederationActionHelper.getFedPackages( fe.getFailedObjects(), 
																		  objToUfidMap, objToPkgMap, masterToObjMap),	// objects in fedPackage
									fe.errorCode,
									fe.getLocalizedMessage());
			return;
		}
		catch(WTException we) {
			logger.error( "object validation failed", we );

			// Any other failure marks every requested package failed with code 33.
			response.addFailedObjects(ACTION_NAME,	
									ufidPkgs,	
									33,
									we.getLocalizedMessage());

			return;
		}
		
		// Nothing matched, for example no status records exist or none is in an eligible state: no
		// response entry is added at all.
		if( objectsList == null || objectsList.size() <= 0 || frsSet == null || frsSet.size() <= 0) {
			logger.debug("no objects to perform Undo Right to Modify");
			return;
		}


		
		Transaction transaction = null;
		try {
			transaction = new Transaction();
			
			transaction.start();	
			
			PersistenceHelper.manager.delete(frsSet);
			
			transaction.commit();
			
			// Clearing the reference after commit keeps the finally block from rolling back
			// committed work; if delete or commit throws, it stays set and is rolled back.
			transaction = null;

			String strSeed = null;
			Map actionParams = 
				FederationActionHelper.getParameters(request.getCurrentAction().getParameters());
			strSeed = (String) actionParams.get("seed");

			// A missing seed or "TRUE" sends the reply; any other value, including the "FALSE"
			// this reply itself carries, skips it.
			if(strSeed == null || strSeed.equals("TRUE")) {
				// ufidPkgs is non-empty here because objects were found, so the reply uses only
				// the first package's UFID.
				String ufid = ufidPkgs.get(0).getUfid();
				FedPackage ufidPkg = new FedPackage();
				ufidPkg.setUfid( ufid );

				// The JAXB-style list getter returns the package's own list, so objects added
				// below become part of ufidPkg.
				List<FedObject> objList = ufidPkg.getObject();

				List<FedParameter> seedParams = new ArrayList<FedParameter>(1);
				FedParameter seedOption = new FedParameter();
				seedOption.setName("seed");
				seedOption.setValue("FALSE");
				seedParams.add(seedOption);

				/* Form the return UFIDs list from previous objects set */
				FederatableRepositoryStatus frs = null;
				// One FedObject per deleted record, built from the in-memory records that were
				// just deleted.
				for( Iterator frsIter = frsSet.persistableIterator(); frsIter.hasNext(); ) {
					frs = (FederatableRepositoryStatus)frsIter.next();
					String incomingUfid = frs.getFederationReference();

					FedObject obj = new FedObject();
					obj.setUfid( incomingUfid );

					objList.add( obj );
				}

				List<FedPackage> fpList = new ArrayList(frsSet.size());
				fpList.add( ufidPkg );

				response.addSuccessObjects("UndoRightToModify", 
							fpList, seedParams);
			}
		} catch( WTException fae ) {
			// Failure during delete, commit or building the reply marks all packages failed with
			// code 39.
			logger.error( "remove status failed", fae );
			response.addFailedObjects(ACTION_NAME, ufidPkgs, 
						39, fae.getLocalizedMessage());
		}
		finally {
			if(transaction != null) {
				transaction.rollback();
			}
		}
		
	}

	/**
	 *  Based on the request object list inspects the FederatableRepositoryStatus objects for
	 *  their conditions. They are added to frsSet for removal. Any objects which are coming from
	 *  different source raises exception
	 * @throws WTException
	 */
	WTSet validateObjectsForAction( Collection<Federatable> objList) throws WTException {

		// Null, not an empty set, for no input; performAction treats either as nothing to do.
		if(objList == null || objList.size() <= 0)
			return null;
		
		// Status records are looked up by control branch for versioned objects, so references are
		// converted first.
		WTCollection branchRefList	= getControlBranchReferences(objList);
		WTSet frsSet = new WTHashSet();

		// One lookup for all references.
		Collection frsList = FederationInfrastructureHelper.service.getFederatableRepositoryStatus( branchRefList );

		/* If FederatableRepositoryStatus could not be found for any objects, its ok;
		 * no status is removed for them
		 */
		if( frsList == null || frsList.size() <= 0 )
			return frsSet;

		WTCollection invalidFedObjectsList = new WTHashSet();

		for( Iterator frsIter = frsList.iterator(); frsIter.hasNext(); ) {
			FederatableRepositoryStatus frs = (FederatableRepositoryStatus)frsIter.next();

			// A record owned by another repository is only collected here, so every offender is
			// reported together in a single exception.
			if(!frs.getRoleAObjectId().equals(PersistenceHelper.getObjectIdentifier(sourceRepository))) {
				logger.debug("Some objects are different source repository");
				invalidFedObjectsList.add( frs.getRoleBObjectRef() );
				continue;
			}
			
			String frsState = frs.getFederationState();

			// Records in any other state are left in place and are not reported.
			if( frsState.equals("MODIFY") ||
				frsState.equals("MODIFY_ROOT") ||
				frsState.equals("DELETED")) {
				frsSet.add(frs);
			}
		}

		// One foreign record blocks the whole request, even when eligible records were found;
		// nothing is deleted.
		if( invalidFedObjectsList.size() > 0) {
			throw new FedInfraException(19, "wt.fedInfra.fedInfraResource", fedInfraResource.OBJECTS_DIFFERENT_SOURCE_REPOSITORY, null,
								invalidFedObjectsList );
		}

		return frsSet;
	}
	
	/**
	 * Converts each Iterated object into a reference to its ControlBranch by branch identifier and
	 * passes other objects through as themselves. Because the result is a set, two iterations on
	 * the same branch yield one reference.
	 */
	WTCollection getControlBranchReferences(
				Collection<Federatable> version) throws WTException, VersionControlException {
		WTCollection wtcVersion = new WTHashSet(version);
		WTCollection ref = new WTHashSet();
		Iterator it = wtcVersion.persistableIterator();
		while(it.hasNext()) {
			Federatable obj = (Federatable)it.next();
			if(obj instanceof Iterated ) {
				Iterated iterated = (Iterated)obj;
				try {
					// The class name is resolved at run time; a failure is rethrown as
					// WTException.
					ref.add(ObjectReference.newObjectReference(
					ObjectIdentifier.newObjectIdentifier(
					Class.forName("wt.vc.ControlBranch"),
					VersionControlHelper.getBranchIdentifier(iterated))));

				} catch( ClassNotFoundException cnfe ) {
					logger.debug("class not found", cnfe);
					throw new WTException(cnfe);
				}
			} else {
				ref.add(obj);
			}
		}	
		return ref;
	}

	/**
	 * For each package, bulk-resolves its object UFIDs to stored objects and records each one's
	 * UFID and owning package. Packages whose UFIDs resolve to nothing add no objects.
	 */
	List<Federatable> getObjects( List<FedPackage> ufidPkgs ) throws WTException {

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

			// Keys are the UFID strings and values the resolved objects; UFIDs not found are
			// absent.
			HashMap ufidsDbMap = FederationInfrastructureHelper.getObjectsOfUfids( ufidsList );

			if(ufidsDbMap.size() > 0) {

				// The map accumulates across all packages, as objToPkgMap does.
				objToUfidMap.putAll(FederationActionHelper.populateObjToUfidMap(ufidsDbMap));

				/* populating object to Package map */
				Set<String> ufidKeys = ufidsDbMap.keySet();
				for(String k : ufidKeys) {
					// A UFID listed in two packages ends up mapped to the later one.
					objToPkgMap.put(k, ufid);
				}

				objectsList.addAll( ufidsDbMap.values() );
			} else {
				if(ufidsList.size() > 0) {
					if(logger.isDebugEnabled()) {
						logger.debug("no objects found in db for context - "+objectByUfid);
					}	
				} else {
					if(logger.isDebugEnabled()) {
						logger.debug("no objects specified in input for context "+objectByUfid);			
					}
				}
			}
		}

		if(objectsList != null && objectsList.size() > 0) {
			// Replaced, not merged, and built from every object gathered in this call.
			masterToObjMap = FederationActionHelper.populateMasterToObjectMap(objectsList);
		}
		
		return objectsList;
	}
}
