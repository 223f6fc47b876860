/*
 * Takes ownership of federated objects that another repository has already released to this one.
 * performAction resolves the requesting repository and turns the request's packages into objects.
 * validateObjectsForAction then checks that each object carries an ACCEPT status link owned by
 * that repository. If the check passes, one transaction makes the objects local, deletes those
 * ACCEPT links and dispatches a vetoable federation event. The work set (objectsForAction) and the
 * maps that turn failed objects back into packages (objToUfidMap, objToPkgMap, masterToObjMap) are
 * fields inherited from OwnershipTransfer.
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
import wt.services.ServiceFactory;
import wt.ufid.Federatable;
import wt.ufid.FederatableServerHelper;
import wt.ufid.Repository;
import wt.util.WTException;

public class AcquireOwnership extends OwnershipTransfer implements FederationActionDelegate {
    /**
     * Same text as FederationActionDelegate.ACQUIRE_OWNERSHIP, and used as the name of the
     * federation event fired after the objects are made local.
     */
    static final String ACTION_NAME = "AcquireOwnership";
    private static final Logger logger = LogHelper.getLogger();

    /**
     * Instance state set at the start of each performAction call and read by
     * validateObjectsForAction, so validation is only meaningful after this field is assigned from
     * the request's source repository.
     */
    private Repository requestingRep = null;

    public AcquireOwnership() {
    }

    @Override
    public String getActionName() {
        return ACTION_NAME;
    }

    @Override
    public void performAction(FederationActionRequest federationActionRequest,
                              FederationActionResponse federationActionResponse) throws WTException {
        String srcId = federationActionRequest.getSourceRepository();
        requestingRep = FederatableServerHelper.getRepository(srcId);
        List<FedPackage> mainList = federationActionRequest.getObjectsForCurrentAction();
        List<Federatable> roleBObjectsAll = null;

        try {
            // GetObjects converts the packages into objects, and validation fills the inherited
            // objectsForAction, which the transaction below works on.
            roleBObjectsAll = this.GetObjects(mainList);
            this.validateObjectsForAction(roleBObjectsAll);
            logger.debug("object validation for action done");
        } catch (OwnershipTransferException e) {
            logger.error("object validation failed", e);
            // Only the packages that hold the rejected objects are reported, under the exception's
            // own code (3 or 4 from validateObjectsForAction), and nothing is changed in the
            // database.
            List<FedPackage> fedPackages = FederationActionHelper.getFedPackages(((OwnershipTransferException)e).getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap);
            federationActionResponse.addFailedObjects("ReleaseOwnership", fedPackages, ((OwnershipTransferException)e).errorCode, e.getLocalizedMessage());
            return;
        } catch (WTException e) {
            logger.error("object validation failed", e);
            // Any other validation failure marks every received package as failed with code 33.
            federationActionResponse.addFailedObjects("ReleaseOwnership", mainList, 33, e.getLocalizedMessage());
            return;
        }

        // With no objects to act on, nothing is changed and only a debug line is written.
        if (objectsForAction != null && objectsForAction.size() > 0) {
            Transaction trx = null;
            try  {
                // Making the objects local, deleting the ACCEPT links and dispatching the event
                // share one transaction, so an exception from any of them undoes all three.
                trx = new Transaction();
                trx.start();

                if (logger.isDebugEnabled()) {
                    logger.debug("making objects local<" + objectsForAction + "> local");
                }
                //make objects local
                FederatableServerHelper.makeObjectsLocal((WTHashSet) objectsForAction);

                //remove the ACCEPT status links
                Collection<FederatableRepositoryStatus> frsList = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(FederationActionHelper.toWTCollection(objectsForAction), "ACCEPT");
                // Uses the same ACCEPT filter as validation, so the links deleted here are the
                // ones that validation checked against the requesting repository.
                PersistenceHelper.manager.delete(new WTHashSet(frsList));
                // fire federation event
                FederationInfrastructureServiceEvent event = new FederationInfrastructureServiceEvent(
                        AcquireOwnership.ACTION_NAME,
                        FederationActionHelper.toWTCollection(objectsForAction));
                ((StandardFederationInfrastructureService) ServiceFactory.getManagerImpl(service))
                     .getManagerService().dispatchVetoableMultiObjectEvent(event, event.getEventKey());

                trx.commit();
                // Clearing the reference after commit keeps the finally block from rolling back
                // work that is already committed.
                trx=null;
            } catch (OwnershipTransferException e) {
                logger.error("object validation failed", e);
                List<FedPackage> fedPackages = FederationActionHelper.getFedPackages(((OwnershipTransferException)e).getFailedObjects(), objToUfidMap, objToPkgMap, masterToObjMap);
                federationActionResponse.addFailedObjects("ReleaseOwnership", fedPackages, ((OwnershipTransferException)e).errorCode, e.getLocalizedMessage());
                return;
            } catch (WTException e) {
                // A failure after validation marks every package with code 36 and returns
                // normally; the finally block rolls the transaction back.
                federationActionResponse.addFailedObjects("ReleaseOwnership", mainList, 36, e.getLocalizedMessage());
                logger.error("could not complete acquire ownership action", e);
            } finally {
                if(trx!=null)
                    trx.rollback();
            }
        } else {
            logger.debug("no objects to perform acquire ownership");
        }
    }

    /**
     * The check depends on counts. If the number of ACCEPT links equals the number of objects,
     * each link must name the requesting repository as role A, otherwise code 3. If the counts
     * differ, code 4 is raised for the objects that have no link.
     */
    void validateObjectsForAction(Collection<Federatable> acquiredObjects) throws WTException {
        populateObjectsForAction(acquiredObjects);
        Collection<FederatableRepositoryStatus> frsList = FederationInfrastructureHelper.service.getFederatableRepositoryStatus(FederationActionHelper.toWTCollection(objectsForAction), "ACCEPT");

        if (frsList != null && frsList.size() == objectsForAction.size()) {
            //every ACCEPT status link must belong to the requesting repository
            Iterator<FederatableRepositoryStatus> slaveFrsIterator = frsList.iterator();
            WTCollection rejectedObjects = new WTHashSet();
            while(slaveFrsIterator.hasNext()) {
                try {
                    FederatableRepositoryStatus frs = slaveFrsIterator.next();
                    // Role A of the link is compared with the requesting repository's object
                    // identifier. On a mismatch the role B object (the federated object) is added
                    // to the rejected set.
                    if (!frs.getRoleAObjectId().equals(PersistenceHelper.getObjectIdentifier(requestingRep))) {
                        rejectedObjects.add(frs.getRoleBObjectRef());
                    }
                } catch (Exception e) {
                    logger.error("object validation failed", e);
                    // Any exception while reading a link stops validation as a plain WTException,
                    // which performAction reports with code 33 for all packages.
                    throw new WTException(e);
                }
            }

            if (rejectedObjects.size() > 0) {
                throw new OwnershipTransferException(3, FEDINFRA_RESOURCE, "3", null, rejectedObjects);
            }
            return;
        } else {
            // Starts from every object and removes each one that has an ACCEPT link. For 3 objects
            // with links on 2 of them, 1 object remains and is reported with code 4.
            WTCollection rejectedObjects = new WTHashSet(FederationActionHelper.toWTCollection(objectsForAction));
            Iterator<FederatableRepositoryStatus> frsListIterator = frsList.iterator();
            while (frsListIterator.hasNext()) {
                FederatableRepositoryStatus frs = frsListIterator.next();
                rejectedObjects.remove(frs.getRoleBObjectRef());

                if (logger.isDebugEnabled()) {
                    logger.debug(
                        "Cannot acquire ownership for following objects as they do not have Federatable Status Link of ACCEPT");
                    logger.debug("" + frs.getRoleBObjectRef());
                }
            }

            //throw exception with non accept objects
            throw new OwnershipTransferException(4,
                                                 FEDINFRA_RESOURCE,
                                                 "4", null,
                                                 rejectedObjects);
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
