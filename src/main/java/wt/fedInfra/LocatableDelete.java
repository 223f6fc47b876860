/*
 * Deletes the locatable objects named in the current action's locatable packages on the local
 * target repository. performAction rejects a request whose target is the same as its source, or
 * whose named target is not local ("ANY" and null skip the local check). It resolves the packages,
 * drops objects of excluded types unless previewing, and logs what it would delete; a preview
 * stops there. Otherwise it either turns off product-design-package lock enforcement or unlocks
 * locked objects in a committed transaction, then deletes. On failure it locks again what it
 * unlocked, logs, and marks every package failed with code 45; the finally block turns enforcement
 * back on.
 */
package wt.fedInfra;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.facade.dataops.DeleteHelper;
import wt.fc.Persistable;
import wt.fc.adminlock.AdministrativeLockType;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fedInfra.delete.DeleteCallbackImpl;
import wt.fedInfra.delete.ExcludedTypesHelper;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.ixb.logging.LoggableAction;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.pom.Transaction;
import wt.session.SessionServerHelper;
import wt.type.TypedUtility;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTContext;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;

public class LocatableDelete extends AbstractLocatableAction {

	private static final Logger logger = LogHelper.getLogger();
	static final String ACTION_NAME = "LocatableDelete";
	
	public String getActionName() {
		return ACTION_NAME;
	}

	/**
	 * Deletes the locatable objects of the current action when this repository is the target.
	 * In preview mode the objects are only logged.
	 */
	public void performAction(FederationActionRequest request, FederationActionResponse response) throws WTException {
		
		String source_repo = request.getSourceRepository();
		String target_repo = request.getTargetRepository();
		
		// These request checks throw rather than adding failures to the response (code 32 here).
		if( target_repo != null && target_repo.equals(source_repo) ) {
			logger.debug("source and target repositories are same");
			throw new FedInfraException(32, "wt.fedInfra.fedInfraResource", fedInfraResource.SOURCE_AND_TARGET_REPOSITORIES_SAME, null);
		}
		
		if(target_repo != null && !target_repo.equals("ANY")) {
			Repository targetRep = FederatableServerHelper.getRepository(target_repo);
			// An unknown repository or one that is not local ends the action with code 24.
			if (targetRep == null || !(targetRep.isLocal())) {
				logger.debug("action not meant for current repository");
				throw new FedInfraException(24, "wt.fedInfra.fedInfraResource", fedInfraResource.ACTION_REQUEST_NOT_FOR_LOCAL_REPOSITORY, null);
			}
		}
		List locatablePkgList = request.getCurrentAction().getLocatablePackage();
		Map pkgMap = null;
		// Non-null only after unlockObjects has committed; the catch block relocks whatever it
		// holds.
		WTHashSet lockedSet = null;
		// Tells the finally block whether enforcement was turned off and must be restored.
		boolean isAdminLockDisAbled = false;

		Collection<String> objsToDelete = new HashSet<String>();
		Collection<String> objsSkipped = new HashSet<String>();
		WTSet deleteSet = null;
		
		try{
		
			
			pkgMap = validateAndGetObjects(request, locatablePkgList);
			
			/**
			 * Objects of excluded types are skipped unless this is a preview
			 */
			WTSet locatableSet = new WTHashSet(pkgMap.values());
			// In preview, excluded types are kept, so the preview log lists them among the objects
			// to delete.
			if(!request.isPreview()) {
				WTSet excludedSet = getExcludedTypeObjects(locatableSet);
				Iterator excludedIter = excludedSet.iterator();

				while(excludedIter.hasNext()) {
					Object p = excludedIter.next();
					locatableSet.remove(p);
					// Skipped objects are logged by toString, while objects to delete are logged
					// by display identity.
					objsSkipped.add(p.toString());
				}

				if(!excludedSet.isEmpty())
					logAction(LocatableDelete.class.getSimpleName(), "", objsSkipped, LocatableDelete.class, LoggableAction.LocatableObjectType.OBJECT_SKIPPED);

			}
			
			DisplayIdentity[] displayIdentities = IdentityFactory.getDisplayIdentities(locatableSet);
			for ( DisplayIdentity displayIdentity : displayIdentities ) {
				objsToDelete.add(displayIdentity.toString());
			}
			
			// Preview returns before any lock change or deletion; the finally still runs, but the
			// flag is false.
			if(request.isPreview()) {
				logAction(LocatableDelete.class.getSimpleName(), "", objsToDelete, LocatableDelete.class, LoggableAction.LocatableObjectType.OBJECT_TO_DELETE);
				return;
			}
			
			/**
			 * For the product design package lock type, disable the admin lock enforcement;
			 * otherwise unlock the objects before deleting them
			 */
			if(AdministrativeLockType.PRODUCT_DESIGN_PACKAGE.toString().equals(request.getLockType())) {
				SessionServerHelper.manager.setAdministrativeLockEnforced(AdministrativeLockType.PRODUCT_DESIGN_PACKAGE, false);
				// The flag is set right after enforcement is turned off, so the finally block
				// restores it even if deletion fails.
				isAdminLockDisAbled = true;
			}else{
				Transaction tx = null;
				try {
					tx = new Transaction();
					tx.start();
					// Unlocking commits in its own transaction before deletion; if unlocking
					// fails, lockedSet is nulled so the catch block does not relock anything.
					lockedSet = unlockObjects(locatableSet);
					tx.commit();
					tx = null;
				}
				catch(WTException e){
					// rollback incase of error
					if(tx != null) {
						lockedSet = null;
						tx.rollback();
					}
					throw e;
				}
			}
			
			Collection persistables = locatableSet.persistableCollection();
			// A WTSet is reused as it is; any other collection is copied into one for the delete
			// call.
			deleteSet = persistables instanceof WTSet ? (WTSet)persistables : new WTHashSet(persistables);
			DeleteHelper.removeObjectExecute(deleteSet, new DeleteCallbackImpl());
			logger.info(ACTION_NAME + ": Action completed successfully.");
		}
		catch(WTException e) {
			
			// The unlock was committed on its own, so a later delete failure must lock those
			// objects again here.
			if(lockedSet != null)
				resetLock(lockedSet);
			String logMessage = WTMessage.getLocalizedMessage("wt.fedInfra.fedInfraResource", fedInfraResource.LOCATABLE_DELETE_FAILED_MESSAGE, null, WTContext.getContext().getLocale());
			
			if(deleteSet!=null && !deleteSet.isEmpty()){
				IdentityFactory.getDisplayIdentities(deleteSet);
			}	
			// With no identities collected, a single blank entry is logged in their place.
			if(objsToDelete.isEmpty()){
				objsToDelete.add(" ");	
			}
			logAction(LocatableDelete.class.getSimpleName(), logMessage, objsToDelete, LocatableDelete.class, null);
			// Every locatable package fails with code 45 whichever object failed, and the
			// exception is not rethrown.
			response.addFailedLocatableObjects(ACTION_NAME, locatablePkgList, 45, e.getLocalizedMessage());
			
			logger.warn(ACTION_NAME + ": Action failed.");
			return;
		}
		finally {
			// if admin lock was disabled, enable it back again
			if(isAdminLockDisAbled && AdministrativeLockType.PRODUCT_DESIGN_PACKAGE.toString().equals(request.getLockType()))
			{
				SessionServerHelper.manager.setAdministrativeLockEnforced(AdministrativeLockType.PRODUCT_DESIGN_PACKAGE, true);
			}
		}
	
	}

	/**
	 * Decides exclusion per object by its type identifier, through ExcludedTypesHelper.
	 */
	private WTSet getExcludedTypeObjects(WTSet locatableSet) {
		WTSet excludedSet = new WTHashSet();
		Collection<Persistable> pCol = locatableSet.persistableCollection();
		for(Persistable elem : pCol) {
			if(ExcludedTypesHelper.isExcludedTypeForDelete(TypedUtility.getTypeIdentifier(elem)))
				excludedSet.add(elem);
		}
		return excludedSet;
	}

	public void handleError(FederationActionRequest request, FederationActionResponse response) throws WTException {
	}

	/**
	 * unlocks the locked objects among the input and returns the unlocked objects
	 * @param locatables
	 * @throws WTException
	 */
	private WTHashSet unlockObjects(WTCollection locatables) throws WTException {
		try{
		WTHashSet lockedSet = new WTHashSet();
		for (Iterator locked = locatables.persistableIterator(Lockable.class, true); locked.hasNext();)
		{
			Lockable lockable = (Lockable) locked.next();
			if(LockHelper.isLocked(lockable)){
				lockedSet.add(LockHelper.service.unlock(lockable));
			}
		}
		return lockedSet;
		}
		catch(WTPropertyVetoException pve)
		{
			throw new WTException(pve);
		}
	}

	@SuppressWarnings({"unchecked","rawtypes"})
	private void resetLock(WTCollection lockedSet) throws WTException {
		try{
		if(lockedSet != null) {
			for (Iterator locked = lockedSet.iterator(); locked.hasNext(); ) {
				Lockable lockedObj =(Lockable)locked.next();
				LockHelper.service.lock(lockedObj);
			}
		
		}
		}
		catch(WTPropertyVetoException pve) {
					throw new WTException(pve);
				}
	}

}
