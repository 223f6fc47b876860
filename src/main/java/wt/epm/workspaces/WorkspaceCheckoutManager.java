/*
 * Checks out a mixed collection of workspace objects inside one transaction and returns a map from
 * each original to its new working copy; a second entry point converts existing checkouts to
 * another work-in-progress state. The inputs are reread with a lock and then split into documents,
 * family tables and other objects, and non-latest document iterations go through an overridable
 * validation before anything is changed. Family tables are never handed to the check-out service:
 * a new-iteration data container covers them, and its original-to-new map is merged into the
 * result. A helper flag for non-latest checkout is raised while work runs and cleared in finally
 * blocks, and warnings for overridden non-latest objects are posted at the end.
 */
package wt.epm.workspaces;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import wt.conflict.ConflictException;
import wt.conflict.MessageServerHelper;
import wt.epm.EPMDocument;
import wt.epm.familytable.EPMNewIterationDataContainer;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMNonoverridableConflictsRB;
import wt.epm.util.EPMOverridableActions;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.identity.IdentityFactory;
import wt.method.MethodContext;
import wt.org.WTUser;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.CheckoutLink;
import wt.vc.wip.NonLatestCheckoutValidator;
import wt.vc.wip.ObjectsAlreadyCheckedOutException;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressState;
import wt.vc.wip.Workable;

class WorkspaceCheckoutManager
{
    private static final EPMLogger logger = EPMLogger.getLogger(WorkspaceCheckoutManager.class);

    /**
     * Returns original-to-working-copy pairs for the plain objects plus original-to-new pairs for
     * family tables. Each family table has to resolve through the container, or it is absent from
     * the result. With PRIVATE_WORKING the non-latest validation is skipped, so no warnings are
     * produced. An already-checked-out object ends the whole call with a non-overridable conflict,
     * and every change made so far is rolled back.
     */
    static WTValuedMap checkout(EPMWorkspace workspace, WTCollection checkoutables, String folderPath, WorkInProgressState checkoutState)
        throws WTException, ConflictException
    {
        long ts = logger.starttiming(" Checkout is started ...");

        WTValuedMap wcMap = new WTValuedHashMap(checkoutables.size());

        WTCollection objectsToCheckout = null;
        WTCollection nonlatestIterationObjects = null;
        WTCollection familyTables = null;
        // Force-refresh plus lock rereads every object from the database and locks it, so the
        // grouping and latest-iteration tests below use current state. The parameter is replaced
        // by the refreshed collection.
        RefreshSpec refreshSpec = new RefreshSpec();
        try
        {
            refreshSpec.setForceRefresh(true);
            refreshSpec.setLock(true);
        }
        catch(WTPropertyVetoException wtpve) { throw new WTException(wtpve); }
        checkoutables = CollectionsHelper.manager.refresh(checkoutables, refreshSpec);

        objectsToCheckout = new WTArrayList();
        nonlatestIterationObjects = new WTArrayList();
        familyTables = new WTArrayList();
        // Documents and other objects go to objectsToCheckout, and non-latest documents are also
        // listed in nonlatestIterationObjects. Family tables are kept apart.
        groupOriginals(checkoutables, objectsToCheckout, nonlatestIterationObjects, familyTables);

        WTCollection nonLatestCheckoutOverridden = null;
        // The validation may throw ConflictException here, before the transaction starts, so a
        // refused non-latest checkout writes nothing.
        if(!checkoutState.equals(WorkInProgressState.PRIVATE_WORKING))
        {
            nonLatestCheckoutOverridden = isNonLatestConflictOverridden(workspace, nonlatestIterationObjects);
        }
		
		Transaction trans = null;
        try
        {
            trans = new Transaction();
            trans.start();
	
            // The flag is raised only when some non-latest document is present, but the finally
            // block always lowers it.
            if(!nonlatestIterationObjects.isEmpty())
            {
                EPMWorkspaceHelper.setNonlatestCheckoutInProgress(true);
            }
            // Built before the service checkout, so the container is already on the MethodContext
            // stack while the service runs. When only family tables were requested, the container
            // copies them right away instead.
            EPMNewIterationDataContainer ftIterationCon = putFTCheckoutInfo(workspace, objectsToCheckout, familyTables);

			// Stays empty when only family tables were requested, so the link loop below adds
			// nothing.
			WTCollection links = CollectionsHelper.EMPTY_COLLECTION;
			if(!objectsToCheckout.isEmpty())
			{
				try
				{
					long startTime = logger.starttiming(" Call to WorkInProgressHelper.checkout() is started ...");
					links = WorkInProgressHelper.service.checkout(objectsToCheckout, workspace.getFolder(), folderPath, true, checkoutState);
					logger.elapsedTime("Call to WorkInProgressHelper.checkout() ended. ", startTime);
				}
				catch(ObjectsAlreadyCheckedOutException oacoe)
				{
					EPMNonoverridableConflicts conflicts = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.CheckoutException.class);

					WTValuedMap coMap = oacoe.getCheckedOutMap();
					// A set, so each master is passed to the query once even if several requested
					// iterations share it.
					WTSet masters = new WTHashSet();
					for(Iterator iter = coMap.keySet().iterator(); iter.hasNext();)
					{
						ObjectReference originalRef = (ObjectReference)iter.next();
						Workable original = (Workable)originalRef.getObject();
						masters.add(original.getMaster());
					}
					
                    // Joins each master to its iterations, each iteration to the checkpoint
                    // baseline that contains it, and each checkpoint to its workspace, keeping
                    // iterations in WORKING state. The result is keyed by master id. Authorization
                    // is turned off, so the lookup is not limited by the caller's access rights.
                    Query q = new Query("select m.id, ws "
                                      + "  from wt.epm.EPMDocument doc, "
                                      + "       wt.epm.EPMDocumentMaster m, "
                                      + "       wt.epm.workspaces.EPMCheckpoint ch, "
                                      + "       wt.epm.workspaces.EPMWorkspace ws, "
                                      + "       ( m, wt.epm.MasterIteration iLink, doc), "
                                      + "       ( ch, wt.vc.baseline.BaselineMember no descendants mLink,  doc), "
                                      + "       ( ws, wt.epm.workspaces.WorkspaceCheckpoint wsCh, ch) "
					                  + " where m.id in (:mids) and doc.checkoutInfo.state='" + WorkInProgressState.WORKING + "'");
					q.setParam("mids", masters);
					q.mapResultOnParam("mids", "m.id");
					q.setUseAuthorization(false);
					Map m = q.execute("m.id", "ws");

					for(Iterator iter = coMap.keySet().iterator(); iter.hasNext();)
					{
						ObjectReference originalRef = (ObjectReference)iter.next();
	
						Workable original = (Workable)originalRef.getObject();
						ObjectReference checkedOutByRef = (ObjectReference)coMap.get(original);
	
                        EPMWorkspace owningWorkspace = (EPMWorkspace)m.get(original.getMasterReference());
                        // If no workspace was found for the master, an empty string stands in for
                        // the workspace name in the message.
                        Object workspaceDispId = owningWorkspace != null ? IdentityFactory.getDisplayIdentity(owningWorkspace) : "";
                        WTMessage message = null;
	
                        // Message 211 carries the holder's full name and the workspace when the
                        // checked-out-by reference resolves to an object. Otherwise message 212
                        // carries only the workspace.
                        if(checkedOutByRef != null && checkedOutByRef.getObject() != null)
                        {
                            Object[] checkedOutArr = {((WTUser)checkedOutByRef.getObject()).getFullName(), workspaceDispId};
                            message = new WTMessage(EPMNonoverridableConflictsRB.class.getName(),
                                        "211", checkedOutArr);
                        }
                        else
                        {
                            Object[] checkedOutArr = {workspaceDispId};
                            message = new WTMessage(EPMNonoverridableConflictsRB.class.getName(), 
                                                    "212", checkedOutArr);
                        }
						conflicts.addError(original.getMaster(), message);
					}
					// Throwing here leaves trans non-null, so the finally block rolls the
					// transaction back.
					conflicts.throwException();
				}
                catch(WTPropertyVetoException wtpve) { throw new WTException(wtpve); }
			}
            // Family tables are merged first. They were excluded from objectsToCheckout, so no
            // checkout link can map the same key again.
            getFamilyTableCheckOutResult(ftIterationCon, wcMap, familyTables);
			
			Iterator wcs = links.persistableIterator();
			while(wcs.hasNext())
			{
				CheckoutLink cl = (CheckoutLink)wcs.next();
				wcMap.put(cl.getOriginalCopy(), cl.getWorkingCopy());
			}
		
            long start = logger.starttiming("Commiting checkout transaction....");
            trans.commit();
            logger.elapsedTime("Commited checkout transaction.", start);
            // Clearing trans marks a successful commit, so the finally block skips the rollback
            // and posts the non-latest warnings instead.
            trans = null;
        }
        finally
        {
            EPMWorkspaceHelper.setNonlatestCheckoutInProgress(false);
			// Rollback and warnings are exclusive: a failed checkout rolls back and reports no
			// non-latest warnings.
			if(trans != null)
			{
				trans.rollback();
			}
			else if(nonLatestCheckoutOverridden != null && !nonLatestCheckoutOverridden.isEmpty())
            {
                createNonlatestWarningMessages(nonLatestCheckoutOverridden);
            }
            logger.elapsedTime(" Checkout is finished ...", ts);
		}	
		return wcMap;
	}

    /**
     * Unlike checkout, this opens no transaction and runs the non-latest validation for every
     * state. The warnings are posted in the finally block even when the conversion throws.
     */
    static WTValuedMap convertCheckout(EPMWorkspace workspace, WTCollection checkoutables, WorkInProgressState checkoutState)
        throws WTException
    {
        long ts = logger.starttiming(" ConvetCheckout is started ...");
        WTValuedMap woMap = new WTValuedHashMap(checkoutables.size());

        // The latest-iteration test below is made on each working copy's original, because a
        // working copy is itself a new iteration. The working copy, not the original, is what gets
        // collected for validation.
        WTValuedMap workingToOriginalMap = WorkInProgressHelper.service.getWorkingToOriginalMapIncludeOnlyRequestedPrivateCheckouts(checkoutables);
		
		WTCollection nonLatestIterationObjects = new WTArrayList();
        Iterator iter = checkoutables.persistableIterator();
        Object obj;
        EPMDocument doc;
        while(iter.hasNext())
        {
            obj = iter.next();
            if(obj instanceof EPMDocument)
            {
                doc = (EPMDocument)workingToOriginalMap.getPersistable((EPMDocument)obj);
                if(!VersionControlHelper.isLatestIteration(doc))
                {
                    nonLatestIterationObjects.add(obj);
                }
            }
        }
        WTCollection nonLatestCheckoutOverridden = isNonLatestConflictOverridden(workspace, nonLatestIterationObjects);
        try
        {
            if(!nonLatestIterationObjects.isEmpty())
            {
                EPMWorkspaceHelper.setNonlatestCheckoutInProgress(true);
            }
            WTCollection links = CollectionsHelper.EMPTY_COLLECTION;
            try
            {
                long startTime = logger.starttiming(" Call to WorkInProgressHelper.convertCheckout() is started ...");
				links = WorkInProgressHelper.service.convertCheckout(checkoutables, true, checkoutState);
                logger.elapsedTime("Call to WorkInProgressHelper.convertCheckout() ended. ", startTime);
            }
            catch(WTPropertyVetoException wtpve)
            {
                throw new WTException(wtpve);
            }

            // Each link adds an original-to-working-copy pair. A conversion that produced no links
            // returns an empty map.
            if(!links.isEmpty())
            {
                Iterator wcs = links.persistableIterator();
                while(wcs.hasNext())
                {
                    CheckoutLink cl = (CheckoutLink)wcs.next();
                    woMap.put(cl.getOriginalCopy(), cl.getWorkingCopy());
                }
            }
        }
        finally
        {
            EPMWorkspaceHelper.setNonlatestCheckoutInProgress(false);
            if(nonLatestCheckoutOverridden != null && !nonLatestCheckoutOverridden.isEmpty())
            {
                createNonlatestWarningMessages(nonLatestCheckoutOverridden);
            }
        }
        logger.elapsedTime(" ConvertCheckout is finished ...", ts);
        return woMap;
	}
	
    //checks related to the non-latest iterations check out
    private static WTCollection isNonLatestConflictOverridden(EPMWorkspace workspace, WTCollection checkoutObjects)
        throws ConflictException, WTException
    {
        // Stays null for null or empty input, and callers treat that as nothing to warn about.
        WTCollection nonLatestCheckoutOverridden = null;
        if(checkoutObjects != null && !checkoutObjects.isEmpty())
        {
			// The validator's map is read under two keys: "conflict" lists objects that need the
			// overridable-action check, and "true" lists those already allowed.
			Map result = NonLatestCheckoutValidator.checkEnabled(checkoutObjects);

            WTArrayList conflictObjects = (WTArrayList)result.get("conflict");
            if(conflictObjects!=null && !conflictObjects.isEmpty())
            {
                // Throws ConflictException unless the checkout-of-earlier-iteration action is
                // overridden for these objects, which stops the caller before any checkout.
                EPMOverridableActions.getCheckoutOfEarlierIteration().validateAction(conflictObjects);
            }
            nonLatestCheckoutOverridden = (WTCollection)result.get("true");
        }
        return nonLatestCheckoutOverridden;
    }
    
    /**
     * Sorts the refreshed inputs into the caller's three collections in iteration order. A
     * non-latest EPMDocument is added both to objectsToCheckout and to nonlatestIterationObjects,
     * so it is still checked out and is also validated.
     */
    private static void groupOriginals(WTCollection targetob, WTCollection objectsToCheckout,
                                       WTCollection nonlatestIterationObjects, WTCollection familyTables)
        throws WTException
    {
        Iterator iter = targetob.persistableIterator();
        Object obj;
        while(iter.hasNext())
        {
            obj = iter.next();
            if(obj instanceof EPMDocument)
            {
                EPMDocument doc = (EPMDocument)obj;
                objectsToCheckout.add(doc);
                if(!VersionControlHelper.isLatestIteration(doc))
                {
                    nonlatestIterationObjects.add(doc);
                }
            }
            else if(obj instanceof EPMSepFamilyTable)
            {
                familyTables.add(obj);
            }
            else
            {
                objectsToCheckout.add(obj);
            }
        }
    }

    private static EPMNewIterationDataContainer putFTCheckoutInfo(EPMWorkspace workspace,
                                                                  WTCollection objectsToCheckout,
                                                                  WTCollection familyTables)
        throws WTException
    {
        // Putting family table iteration data container
        // if workable objects exist.
        EPMNewIterationDataContainer iterationContainer = new EPMNewIterationDataContainer(workspace,
                                                                                           objectsToCheckout,
                                                                                           familyTables, EPMNewIterationDataContainer.MODE_CHECKOUT);
        if(!objectsToCheckout.isEmpty())
        {
            // An existing stack is reused, so nested calls stack their containers. The stack is
            // put back on the context in both cases.
            Stack stack = (Stack) MethodContext.getContext().get(
                    EPMNewIterationDataContainer.class);
            if(stack == null)
            {
                stack = new Stack();
            }
            stack.push(iterationContainer);
            MethodContext.getContext().put(
                    EPMNewIterationDataContainer.class, stack);
        }
        else
        {
            // With nothing else to check out, the family tables are copied together with their
            // variant links right away instead of being deferred.
            if(familyTables != null && familyTables.size() > 0)
            {
                iterationContainer.copyFamilyTablesWithVariantLinks();
            }
        }

        return iterationContainer;
    }

    /*
     * Retrieve the mapping info of original object to family table 
     */
    private static void getFamilyTableCheckOutResult(EPMNewIterationDataContainer iterationContainer, 
                                               Map origTowcMap,
                                               WTCollection familyTables)
        throws WTException
    {
        // Any missing input leaves the result map unchanged.
        if(familyTables == null || familyTables.size() < 1 || iterationContainer == null || origTowcMap == null)
        {
            return;
        }
        Map original2NewFTRefMap = iterationContainer.getOriginalIdToTargetFTMap();
        if(original2NewFTRefMap == null)
        {
            return;
        }
        Iterator all = familyTables.persistableIterator();
        
        while(all.hasNext())
        {
            Persistable obj = (Persistable)all.next();
            ObjectIdentifier oldOid = PersistenceHelper.getObjectIdentifier(obj);
            if(oldOid != null)
            {
                // The container's map is keyed by the numeric id of the original family table. For
                // example, an original with id 1234 is looked up under a Long of 1234. Family
                // tables without an entry are left out of the result.
                Object newObj = original2NewFTRefMap.get(new Long(oldOid.getId()));
                if(newObj != null)
                {
                    origTowcMap.put(obj, newObj);
                }
            }
        }        
    }

    private static void createNonlatestWarningMessages(WTCollection nonLatestCheckoutOverridden)
        throws WTException
    {
        String resourcesString = "wt.epm.epmResource";
        String resourcePointer = "290";
        // Message 290 of the EPM resource, with no arguments, is attached as a single warning
        // covering every object in the collection.
        WTMessage msg = new WTMessage(resourcesString, resourcePointer, null);
        MessageServerHelper.addWarningMessage(msg, nonLatestCheckoutOverridden);
    }

}
