/*
 * Deletes objects named in locatable packages by sending them to delete processors that are
 * registered per class name. validateAndGetObjects finds the objects through an inflate locator
 * service. In the SYNCHRONIZED subcontext it also tries a local-ID locator, and for this action
 * type it requires DELETE permission on every located object. performAction groups the located
 * objects by class and passes each group to the BACDeleteProcessor registered for that class, in a
 * separate transaction per group. Any WTException marks all packages as failed with code 45 and is
 * not rethrown.
 */
package wt.fedInfra;

import com.ptc.windchill.bac.delegate.BACDeleteProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessControlServerHelper;
import wt.access.AccessControlled;
import wt.access.AccessPermission;
import wt.access.NotAuthorizedException;
import wt.access.accessResource;
import wt.fc.ObjectIdentifier;
import wt.fc.WTReference;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fedInfra.delegate.FedInfraObjLocatorDelegate;
import wt.fedInfra.schema.federationAction.jaxb.LocatableFedActionPackage;
import wt.identity.DisplayIdentity;
import wt.identity.IdentityFactory;
import wt.ixb.logging.LoggableAction;
import wt.ixb.publicforapps.contextData.IXApplicationContext;
import wt.org.WTPrincipal;
import wt.pom.Transaction;
import wt.services.ac.DefaultServices;
import wt.session.SessionHelper;
import wt.util.WTException;

public class BACLocatableDelete extends AbstractLocatableAction {

    /**
     * Returned as the action name and used as the action key when failed packages are reported.
     */
    static final String ACTION_NAME = "BACLocatableDelete";

    private static final Logger logger = LogHelper.getLogger();

    public BACLocatableDelete() {
    }

    public String getActionName() {
        return ACTION_NAME;
    }

    /**
     * JavaDoc: See {@link FederationActionDelegate#performAction(FederationActionRequest, FederationActionResponse)}
     */
    @Override
    public void performAction(final FederationActionRequest __federationActionRequest,
                              final FederationActionResponse __federationActionResponse)
                                throws WTException {

        // This package list is also the one reported as failed, as a whole, when anything below
        // throws.
        final List<LocatableFedActionPackage> locatablePackages = __federationActionRequest.getCurrentAction().getLocatablePackage();
        Map<Object, WTReference> toBeDeletedObjMapLocal = null;
        final Collection<String> deletedObjs = new HashSet<String>();
        // Validation throws before any deletion if a located object lacks DELETE permission.
        try {
            // Validate the deleted Objects in General
            toBeDeletedObjMapLocal = validateAndGetObjects(__federationActionRequest, locatablePackages);


            // Holds every located reference of all classes, not only the current group; it is used
            // only to build the display identities below.
            WTHashSet mastersList = new WTHashSet(toBeDeletedObjMapLocal.values());

            // Keys of the result are class names; only String keys whose reference resolves to an
            // object are included.
            Map<String, WTCollection> typeObjMap = createObjectTypeObjectMap(toBeDeletedObjMapLocal);
            final Set<String> objType = typeObjMap.keySet();
            final Iterator<String> objTypeIterator = objType.iterator();

         // Only types with a registered BACDeleteProcessor are deleted
            while (objTypeIterator.hasNext()) {
                String currentObjType = objTypeIterator.next();
                WTCollection objectsPerType = typeObjMap.get(currentObjType);
                if (objectsPerType.isEmpty()) {
                    continue;
                } else {
                    final BACDeleteProcessor deleteProcessor =
                                    (BACDeleteProcessor) DefaultServices.getService(
                                                    null, BACDeleteProcessor.class, currentObjType);

                    // Classes without a registered processor are skipped silently, and their
                    // objects are left in place.
                    if (deleteProcessor == null) { //No BACDeleteProcessor registered
                        continue;
                    } else {

                        //Call BACDeleteProcessor
                        final DisplayIdentity[] displayIdentity = IdentityFactory.getDisplayIdentities(mastersList);
                        logger.info("Performing the delete action using Delegate:" + deleteProcessor);

                        // Display strings are collected into a set, so an object listed again for
                        // a later class group is stored once.
                        for (final DisplayIdentity temp : displayIdentity) {
                            deletedObjs.add(temp.toString());
                            logger.info(temp.toString());
                        }
                        if (logger.isTraceEnabled()) {
                            logger.trace("Objects passed to the delete processors are :" + objectsPerType);
                        }

                        // Each class group commits on its own. If a later group fails, the groups
                        // already processed stay deleted, while the whole request is still
                        // reported as failed.
                        Transaction trx = null;
                        try {
                            trx = new Transaction();
                            trx.start();

                            deleteProcessor.delete(objectsPerType);

                            trx.commit();
                            trx = null;


                        } catch (final WTException e) {
                            // The group is rolled back and the exception rethrown, which ends the
                            // loop and reaches the outer catch that records the failure.
                            if (trx != null)
                                trx.rollback();
                            throw e;
                        }
                    }
                }
            }
        } catch (final WTException e) {
            logger.error("Error ocuured while Deleting the objects:", e);
            // All packages are marked with code 45 whichever group failed; the exception is logged
            // and swallowed, so the caller sees a normal return.
            __federationActionResponse.addFailedLocatableObjects(ACTION_NAME, locatablePackages, 45, e.getLocalizedMessage());
            logger.warn(ACTION_NAME + ": Action failed.");
        }
    }

    /**
     * JavaDoc: See {@link FedInfraObjLocatorDelegate}
     */
    @Override
    protected Map<Object, WTReference> validateAndGetObjects(final FederationActionRequest __request,
                                                             final List<LocatableFedActionPackage> __fedPackages)
                                                                        throws WTException {
        // The primary locator is looked up by this service key; its result maps each found id to a
        // reference.
        final FedInfraObjLocatorDelegate inflateService = (FedInfraObjLocatorDelegate) DefaultServices.getService(
                        null, FedInfraObjLocatorDelegate.class, "baccollaborationInfo_INFLATE");
        final List locatableIDs = new ArrayList();
        for (final LocatableFedActionPackage fedLocPkg : __fedPackages) {
            locatableIDs.addAll(fedLocPkg.getObject());
        }
        // Ids from all packages are merged into one collection before locating, so the result is
        // not grouped by package.
        final Collection<String> oids = FederationActionHelper.getObjectIdCollection(locatableIDs);
        final Map<Object, WTReference> locatedObjects =
                                        inflateService.locateObjects(oids, __request.getSourceRepository());

        // Symmetric difference of found keys and requested ids. For requested {a, b, c} with {a,
        // b} found, this is {c}; a returned key that was not requested would also appear.
        final Collection<String> objectsNotLocated = CollectionUtils.disjunction(locatedObjects.keySet(), oids);
        if (logger.isDebugEnabled()) {
            logger.debug("Some Objects could not be found: " + objectsNotLocated);
        }

        final IXApplicationContext ixAppCtxt =
                        (IXApplicationContext) __request.getAttribute("APPLICAITION_CONTEXT");
        // The request must carry the application context attribute under this exact key. Only the
        // SYNCHRONIZED subcontext retries the unlocated ids with the local-ID locator, and its
        // results are merged into the same map.
        if (IXApplicationContext.SYNCHRONIZED.equals(ixAppCtxt.getSubContext())) {
            final FedInfraObjLocatorDelegate locatableIDInflate = (FedInfraObjLocatorDelegate) DefaultServices.getService(
                            null, FedInfraObjLocatorDelegate.class, "localID_INFLATE");
            locatedObjects.putAll(locatableIDInflate.locateObjects(objectsNotLocated, __request.getSourceRepository()));
        }

        final Set<Object> objsInaccessible = new HashSet<Object>();
        // Validation for delete actions. Populate the failed objects
        if (__request.getCurrentAction().getActionType().equals(BACLocatableDelete.class.getSimpleName())) {
            logAction(
                            BACLocatableDelete.class.getSimpleName(), "", objectsNotLocated, BACLocatableDelete.class,
                                            LoggableAction.LocatableObjectType.OBJECT_NOT_FOUND);
            final Set<Object> keys = locatedObjects.keySet();
            WTReference objRef = null;
            final WTPrincipal principal = SessionHelper.getPrincipal();
            for (final Object key : keys) {
                objRef = locatedObjects.get(key);
                // Every located object is checked before any exception is thrown, so each denial
                // is logged on its own and recorded with the access-control service.
                if (!AccessControlHelper.manager.hasAccess(objRef, AccessPermission.DELETE)) {
                    objsInaccessible.add(key);
                    final Set<String> specificObj = new HashSet<String>();
                    specificObj.add(objRef.toString());
                    logAction(
                                    BACLocatableDelete.class.getSimpleName(), "", specificObj,
                                                    BACLocatableDelete.class,
                                                    LoggableAction.LocatableObjectType.OBJECT_NOT_ACCESSIBLE);
                    AccessControlServerHelper.manager.logNotAuthorized((AccessControlled) objRef.getObject(),
                                    principal, AccessPermission.DELETE);
                }
            }
        } // end - if action is locatable delete

        if (objsInaccessible.size() > 0) {
            // A single object without DELETE permission fails the whole request, and nothing is
            // deleted.
            throw new NotAuthorizedException(null, "wt.access.accessResource", accessResource.NOT_AUTHORIZED_EXCEPTION, (Object[]) null);
        }

        // Maps each id to its reference, possibly combining entries from both locators.
        return locatedObjects;
    }


    /**
     * Groups objects by the class name parsed from their id string. Two ids naming the same class
     * end up in one list under that name. Keys that are null or not Strings, null references and
     * references whose object is null are all left out.
     */
    private Map<String, WTCollection> createObjectTypeObjectMap(
                                                                final Map<Object, WTReference> __toBeProcessedObjMap)
                                                                                throws WTException {
        final Map<String, WTCollection> typeObjMap = new HashMap<String, WTCollection>();
        Set<Object> toBeDeletedObjects = null;
        toBeDeletedObjects = __toBeProcessedObjMap.keySet();

        for (final Object oid : toBeDeletedObjects) {
            if (oid != null && __toBeProcessedObjMap.get(oid) != null) {
                if (oid instanceof String) {
                    final String ref = (String) oid;
                    final WTReference wtRef = __toBeProcessedObjMap.get(ref);
                    if (wtRef.getObject() != null) {
                        final String objType = ObjectIdentifier.newObjectIdentifier(ref).getClassname();
                        WTCollection objectls = typeObjMap.get(objType);
                        // The first object of a class creates its list; putting the list back
                        // again for later objects replaces it with the same list.
                        if (objectls == null) {
                            objectls = new WTArrayList();
                        }
                        objectls.add(wtRef.getObject());
                        typeObjMap.put(objType, objectls);
                    }
                }
            }
        }

        return typeObjMap;
    }

    /**
     * Does nothing; failures are recorded in the response inside performAction.
     */
    @Override
    public void handleError(final FederationActionRequest federationActionRequest,
                            final FederationActionResponse federationActionResponse) throws WTException {
    }

}
