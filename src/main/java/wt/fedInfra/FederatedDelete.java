/*
 * Deletes federated objects named by UFID in the request's packages, provided the request is aimed
 * at this repository or at any repository. performAction checks the target repository.
 * validateAndGetObjects then resolves each package's UFIDs to objects and records how to map
 * failures back to packages. validateObjectsForAction rejects the whole set if any of the objects
 * has a federatable repository status. The deletion then runs in one transaction: locked
 * iterations are unlocked and their predecessors locked again afterwards. The three maps are
 * instance fields filled during validation and read when errors are reported, so validation must
 * run before error mapping.
 */
package wt.fedInfra;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.conflict.ConflictHelper;
import wt.conflict.ConflictResolution;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.schema.federationAction.jaxb.FedPackage;
import wt.locks.LockHelper;
import wt.locks.Lockable;
import wt.pom.Transaction;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.VersionControlConflictType;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlResolutionType;

/**
 * Federated actions delegate that deletes federatable objects for a request<br>
 * targeted at the local repository (or at any repository - "ANY").
 *
 */
public class FederatedDelete implements FederationActionDelegate {
    static final String ACTION_NAME = "FederatedDelete";
    static final String DELETE = "Delete";
    private static final Logger logger = LogHelper.getLogger();
    /* maps are introduced to populate 'ufid objects', 'ufids' and 'package ufids'
    * to find the failed objects of a FedInfraException
    */
    private HashMap<ObjectIdentifier, String> objToUfidMap = new HashMap<ObjectIdentifier, String>();
    /**
     * Maps each object UFID to the UFID of its package. Nothing here clears this map or
     * objToUfidMap, so entries build up across calls on the same instance.
     */
    private HashMap<String, String> objToPkgMap = new HashMap<String, String>();
    /**
     * Replaced, not merged, each time validateObjectsForAction runs.
     */
    private HashMap<ObjectIdentifier, ObjectIdentifier> masterToObjMap = new HashMap<ObjectIdentifier,ObjectIdentifier>();
    /**
     * Same value as GENERIC_TARGET_REPOSITORY. A target with this value skips the check for a
     * local repository.
     */
    private static final String valueOfTargetRepository = "ANY";
    public FederatedDelete() {
        super();
    }

    public String getActionName() {
        return ACTION_NAME;
    }

    /**
     * Perform the action. It first performs the required validations on<br>
     * the received objects (Federatable). If the validation fails, then simply throws<br>
     * an exception.<br>
     * @param federationActionRequest Federation Action Request containing information<br>
     * like source repository and list of objects for the action.
     * @param federationActionResponse Federation Action Response.
     * @throws WTException Exception occurring during the processing of the action.
     */
    @Override
    public void performAction(FederationActionRequest federationActionRequest,
                              FederationActionResponse federationActionResponse) throws WTException {

        String srcId = federationActionRequest.getSourceRepository();
        String targetRepo = federationActionRequest.getTargetRepository();

        // A null target skips both checks. A target equal to the source fails with code 32 before
        // anything is looked up.
        if ((targetRepo != null) && (targetRepo.equals(srcId))) {
            logger.debug("source and target repositories are same");
            throw new FedInfraException(32,
                                        FEDINFRA_RESOURCE,
                                        "32", null);
        }

        if ((targetRepo != null) && (!targetRepo.equals(valueOfTargetRepository))) {
            // Any other named target must resolve to a local repository; an unknown or remote
            // target fails with code 24.
            Repository targetRepository = FederatableServerHelper.getRepository(targetRepo);
            if ((targetRepository == null) ||
                !((Repository)targetRepository).isLocal()) {
                logger.debug("action not meant for current repository");
                throw new FedInfraException(24,
                                            FEDINFRA_RESOURCE,
                                            "24",
                                            null);
            }
        }

        //Get the objects to be deleted.
        List<FedPackage> mainList = federationActionRequest.getObjectsForCurrentAction();
        List<Federatable> fedObjects = null;
        WTCollection deletedObjects = null;
        try {
            // Either exception below is rethrown after the response is filled, so the caller sees
            // the failure as well.
            fedObjects = validateAndGetObjects(mainList);
            //Convert the list of objects to a collection.
            deletedObjects = FederationActionHelper.toWTCollection(fedObjects);
            logger.debug("object validation for action done");
        } catch (FedInfraException e) {
            // Failed objects are mapped back to their packages through the three maps, and only
            // those packages are reported, under the exception's code.
            List<FedPackage> fedPackages =
                FederationActionHelper.getFedPackages(((FedInfraException)e).getFailedObjects(),
                                                      objToUfidMap, objToPkgMap, masterToObjMap);
            federationActionResponse.addFailedObjects(ACTION_NAME, fedPackages,
                                                      ((FedInfraException)e).errorCode,
                                                      e.getLocalizedMessage());
            logger.error("could not complete Request Federated Delete action", e);
            throw e;
        } catch (WTException e) {
            // Any other failure marks every package with code 9 and is rethrown wrapped as a
            // FedInfraException.
            federationActionResponse.addFailedObjects(ACTION_NAME, mainList,
                                                      9,
                                                      e.getLocalizedMessage());
            logger.error("could not complete Request Federated Delete action", e);
            throw new FedInfraException(e, 9,
                                        FEDINFRA_RESOURCE,
                                        "9", null,
                                        deletedObjects);
        }

        // Null or empty input leaves the database untouched.
        if (fedObjects != null && fedObjects.size() > 0) {
            Transaction trx = null;
            // unlockedObjects is the set to delete; lockedObjects gathers predecessor references
            // that are locked again after the deletion.
            WTHashSet unlockedObjects = new WTHashSet();
            WTHashSet lockedObjects = new WTHashSet();
            try  {
                trx = new Transaction();
                trx.start();


                Iterator eachObject = deletedObjects.persistableIterator(Lockable.class, true);
                while (eachObject.hasNext()) {
                    Lockable lockable = (Lockable)eachObject.next();
                    // A locked Iterated object with a predecessor is unlocked and deleted, and its
                    // predecessor is locked later. Locked objects that are not Iterated or have no
                    // predecessor go into neither set, so they are not deleted.
                    if (LockHelper.isLocked(lockable)) {
                        if (lockable instanceof Iterated) {
                            Iterated iterated = (Iterated)lockable;
                            if (VersionControlHelper.hasPredecessor(iterated)) {
                                // The predecessor is read before the unlock and the deletion,
                                // while the iteration still exists.
                                ObjectReference predecessorObjRef = VersionControlHelper.getPredecessor(iterated);
                                Lockable unlockedIteration = LockHelper.service.unlock(lockable);
                                unlockedIteration = (Lockable)PersistenceHelper.manager.refresh(unlockedIteration);
                                // The unlocked iteration is reloaded from the database, and that
                                // fresh copy is what goes into the delete set.
                                unlockedObjects.add(PersistenceHelper.manager.refresh(unlockedIteration));
                                lockedObjects.add(predecessorObjRef);
                            }
                        }
                    } else {
                        unlockedObjects.add(lockable);
                    }
                }


                ConflictHelper conflictHelper = new ConflictHelper();
                // One resolution allowing deletion of a latest iteration is registered for the
                // whole delete set and passed to deleteIterations.
                conflictHelper.addConflictResolution(VersionControlConflictType.LATEST_ITERATION_DELETE,
                                                     VersionControlResolutionType.ALLOW_LATEST_ITERATION_DELETE,
                                                     unlockedObjects);
                ArrayList conflicts = conflictHelper.buildConflictResolutions();

                ConflictResolution[] resolutions =
                    (ConflictResolution[])(ConflictResolution[])conflicts.toArray(new ConflictResolution[conflicts.size()]);
                
                
                VersionControlHelper.service.deleteIterations(unlockedObjects, resolutions);
                
                
                
            // Runs after the deletion and inside the same transaction, so a failure here also
            // undoes the deletion.
            Iterator eachLockedObject = lockedObjects.persistableIterator();
            while (eachLockedObject.hasNext()) {
                Lockable lockedObject = (Lockable)eachLockedObject.next();
                LockHelper.service.lock(lockedObject);
            }
                
                trx.commit();
                // Clearing the reference after commit keeps the finally block from rolling back
                // committed work.
                trx=null;
            } catch (WTException e) {
                logger.error("could not complete Federated Delete action", e);
                // Any failure during the transaction is rethrown with code 10, carrying the
                // collection of objects meant for deletion.
                throw new FedInfraException(e,
                                            10,
                                            FEDINFRA_RESOURCE,
                                            "10", null,
                                            deletedObjects);
            } catch (WTPropertyVetoException e) {
                // An exception thrown from a catch clause is not caught by the sibling WTException
                // clause, so this leaves as a plain WTException; the finally block still rolls
                // back.
                throw new WTException(e);
                
            } finally {
                if(trx!=null)
                    trx.rollback();
            }
        } else {
            logger.debug("no objects to perform Federated Delete");
        }
    }

    /**
     * For each package, looks up the objects matching the package's UFIDs and<br>
     * validates them against the package context. The collected objects are then<br>
     * validated for the action.<br>
     * @param fedPackages packages received for the action
     * @return List<Federatable> the objects to delete
     * @throws WTException if the lookup or a validation fails
     */

    List<Federatable> validateAndGetObjects(List<FedPackage> fedPackages)
        throws WTException {
        // Null or empty input returns an empty list without any validation.
        List<Federatable> deletedObjects = new ArrayList<Federatable>();
        if ((fedPackages != null) && (fedPackages.size() > 0)) {
            Iterator<FedPackage> eachFedPack = fedPackages.iterator();
            while (eachFedPack.hasNext()) {
                FedPackage fedPack = (FedPackage)eachFedPack.next();
                String ufid = fedPack.getUfid();
                // The package's own UFID resolves to a context object, which is used only for
                // validateObjectsForContext and for log messages.
                Federatable handleableContext =
                    (Federatable)FederationInfrastructureHelper.getObjectOfUfid(ufid);

                Collection<String> objOids = FederationActionHelper.getUfidCollection(fedPack.getObject());
                HashMap<String, Federatable> masterObjects =
                    (HashMap)FederationInfrastructureHelper.getObjectsOfUfids(objOids);
                // Only packages whose UFIDs resolve to objects record mapping entries and add
                // objects.
                if (masterObjects.size() > 0) {
                   //populate each object against ufid and package ufid to a hashmap
                    objToUfidMap.putAll(FederationActionHelper.populateObjToUfidMap(masterObjects));
                    Set<String> ufids = masterObjects.keySet();
                    Iterator<String> eachUfid = ufids.iterator();
                    while(eachUfid.hasNext()) {
                        String currentUfid = eachUfid.next();
                        // For package P holding objects U1 and U2, this stores U1 to P and U2 to
                        // P.
                        objToPkgMap.put(currentUfid, ufid);
                    }

                    Collection<Federatable> masterObjectValues = masterObjects.values();

                    // Does nothing here, so no per-package check is applied.
                    validateObjectsForContext(handleableContext, masterObjectValues);
                    //put all masters in one list
                    deletedObjects.addAll(masterObjectValues);

                } else if (objOids.size() > 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("no objects found in db for context - " +
                                          handleableContext);
                    }
                } else {
                    if (logger.isDebugEnabled()) {
                        logger.debug("no objects specified in input for context " +
                                      handleableContext);
                    }
                }
            }
            // Action validation runs once over the objects from all packages together.
            if (deletedObjects.size() > 0) {
                validateObjectsForAction(deletedObjects);
            }
        }

        return deletedObjects;
    }

    /**
     * Default action. no validation is done<br>
     * @param context
     * @param objects
     * @throws WTException
     */
    void validateObjectsForContext(Federatable context, Collection<Federatable> objects) throws WTException {
        //does nothing
    }

    /**
     * Perform action specific validations.<br>
     * For FedDelete, the received objects (both master & slave) must not have<br>
     * any federatable repository status.<br>
     * @param fedObjects
     * @throws WTException
     */
    void validateObjectsForAction(Collection<Federatable> fedObjects) throws WTException {
        WTCollection fedObjectsWc = FederationActionHelper.populateObjectsForValidation(fedObjects, true);
        // Rebuilt from the current objects, so it reflects only the latest validation.
        masterToObjMap = FederationActionHelper.populateMasterToObjectMap(fedObjects);

        // This locally owned subset is what the exception reports as failed objects.
        WTCollection deleteObjectsWcMaster = FederatableServerHelper.getLocallyOwnedAmong(FederationActionHelper.toWTCollection(fedObjectsWc));

        Collection<FederatableRepositoryStatus> fedInfraObjects =
            FederationInfrastructureHelper.service.getFederatableRepositoryStatus(FederationActionHelper.toWTCollection(fedObjectsWc));
        // One status link on any object fails the whole set with code 11. For 5 objects where 1
        // has a link, none are deleted.
        if ((fedInfraObjects != null) && (fedInfraObjects.size() > 0)) {
            throw new FedInfraDeleteException(11,
                                              FEDINFRA_RESOURCE,
                                              "11",
                                              null, deleteObjectsWcMaster);
        }
    }

    /**
     * Does nothing; failures are recorded in the response inside performAction.
     */
    @Override
    public void handleError(FederationActionRequest federationActionRequest,
                            FederationActionResponse federationActionResponse) throws WTException {
    }
}
