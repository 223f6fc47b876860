/*
 * Undoes the checkout of CAD documents, separate family tables and other checked-out workables in
 * one transaction, and can add the results back to a workspace. Both public undoCheckout methods
 * and undoCheckoutAndRestoreInWorkspace go through undoCheckoutInternal. When a workspace is
 * given, undoCheckoutInternal first rejects any Baselineable target that is not in the workspace
 * checkpoint. It then sorts the targets, pushes an EPMUndoCheckoutDataContainer onto a stack kept
 * in MethodContext, and wraps WorkInProgressHelper.service.undoCheckouts between PRE and POST
 * workspace events. Dummy family tables are then swapped for their predecessors. While the results
 * are added back to the workspace, a flag is set in MethodContext, and isUndoCheckoutInProgress
 * reads that flag.
 */
package wt.epm.workspaces;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Stack;

import wt.epm.EPMDocument;
import wt.epm.familytable.EPMSepFamilyTable;
import wt.epm.query.Query;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMNonoverridableConflicts;
import wt.epm.util.EPMNonoverridableConflictsRB;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.method.MethodContext;
import wt.pom.Transaction;
import wt.services.ManagerServiceFactory;
import wt.util.WTException;
import wt.util.WTMessage;
import wt.util.WTPropertyVetoException;
import wt.vc.baseline.Baselineable;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class WorkspaceUndocheckoutManager
{
    private static final String EPMRESOURCE = "wt.epm.util.EPMResource";
    private static final EPMLogger logger = EPMLogger.getLogger(WorkspaceUndocheckoutManager.class);

    /**
     * The constant is both the MethodContext key and the stored value, so isUndoCheckoutInProgress
     * only has to compare the stored object with it.
     */
    public static final String EPM_UNDO_CHECKOUT_CONTEXT_VALUE = "epm_undo_checkout_context_key";

    /**
     * Checks whether EPM_UNDO_CHECKOUT_CONTEXT_VALUE is stored in the MethodContext under its own key.
     */
    public static boolean isUndoCheckoutInProgress() throws WTException {

        Object value = MethodContext.getContext().get(EPM_UNDO_CHECKOUT_CONTEXT_VALUE);

        // Calling equals on the constant gives false when nothing is stored and get yields null.
        return EPM_UNDO_CHECKOUT_CONTEXT_VALUE.equals(value);
    }

    /**
     * Sets or removes EPM_UNDO_CHECKOUT_CONTEXT_VALUE in the MethodContext.
     */
    public static void setUndoCheckoutInProgress(boolean is) {
        if (is) {
            MethodContext.getContext().put(EPM_UNDO_CHECKOUT_CONTEXT_VALUE, EPM_UNDO_CHECKOUT_CONTEXT_VALUE);
        } else {
            // The entry is removed rather than set to false, so a later get finds no value and
            // isUndoCheckoutInProgress returns false.
            MethodContext.getContext().remove(EPM_UNDO_CHECKOUT_CONTEXT_VALUE);
        }
    }

    /**
     * Undoes the checkout of the given collection. This method does not
     * add the undone items to any workspace.
     */
     public static WTSet undoCheckout (@SuppressWarnings("rawtypes") WTCollection targets) throws WTException {
        // With a null workspace the checkpoint is null too, so undoCheckoutInternal skips the
        // checkpoint membership check entirely.
        return undoCheckout (null, targets);
    }

    /**
     * Undoes the checkout of the given collection. This method does not
     * add the undone items to any workspace.
     * Documents that do not belong to the workspace's current checkpoint
     * cause a conflict exception.
     */
    public static WTSet undoCheckout (EPMWorkspace workspace,
                                      @SuppressWarnings("rawtypes") WTCollection targets)
    throws WTException {
        // Passing false tells the container that no add to the workspace follows; the list of
        // documents not to restore is dropped.
        return undoCheckoutInternal (workspace, targets, false).wipReturn;
    }

    /**
     * Holds two results of undoCheckoutInternal: the undone objects, filtered to the classes
     * allowed in a workspace plus substituted family tables, and the document set the container
     * reports, which undoCheckoutAndRestoreInWorkspace leaves out when re-adding.
     */
    private static class UndoCheckoutInternalReturn {
        WTSet wipReturn;
        WTSet docsNotToBeRestoredInWs;
    }


    /**
     * The checkpoint check runs and can throw before any transaction starts. The undo itself, the
     * events and the dummy deletion all run inside one transaction, which is rolled back if
     * anything throws.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static UndoCheckoutInternalReturn undoCheckoutInternal (EPMWorkspace workspace, WTCollection targets, boolean addTowsInContext) throws WTException {
        UndoCheckoutInternalReturn  ret = new UndoCheckoutInternalReturn();
        // The start value is passed to elapsedTime in the finally block, so the duration is logged
        // on failure as well.
        long ss = logger.starttiming(" Undocheckout is started ...");

        EPMCheckpoint currentWorkspaceVersion = workspace != null ? workspace.getCheckpoint(): null;
        Object p;
        Iterator ipers = targets.persistableIterator();
        Workable wip;
        WTCollection docs = new WTArrayList();
        WTCollection cps = new WTArrayList();
        WTCollection fts = new WTArrayList();
        Transaction trx = null;

        // Only Baselineable targets can be members of a checkpoint, so only they are checked;
        // other targets pass straight through.
        WTCollection docsNotBelongToCurrentVersion = targets.subCollection(Baselineable.class);
        Collection docsWrongVersion = new WTArrayList();
        if(docsNotBelongToCurrentVersion.size() > 0 && currentWorkspaceVersion != null) {
            // Selects those of the given documents that have no BaselineMember row whose bid is
            // the document and whose aid is the current checkpoint, that is, documents outside the
            // checkpoint.
            Query q = new Query("SELECT doc FROM wt.epm.EPMDocument doc  " +
                    "WHERE doc in (:ids) and " +
                    "       NOT EXISTS( " +
                    "             SELECT 'dummie' " +
                    "             FROM  wt.vc.baseline.BaselineMember no descendants l1 " +
                    "                   WHERE  l1.bid=doc.id and l1.aid=:bl " +
                    "      ) ");
            // The query runs without access checks, so its result does not depend on what the
            // caller may read.
            q.setUseAuthorization(false);
            q.setParam("ids", docsNotBelongToCurrentVersion);
            q.setParam("bl", currentWorkspaceVersion);
            // The hash set drops duplicate rows, and the EPMHelper wrapper lets the loop below
            // cast each element to EPMDocument.
            WTHashSet docsWrongVersionIDA2A2 = new WTHashSet();
            docsWrongVersionIDA2A2.addAll(q.executeList("doc"));
            docsWrongVersion  = EPMHelper.wrapWithPersistableIterator(docsWrongVersionIDA2A2);
        }
        // docsWrongVersion only becomes non-empty when the checkpoint, and so the workspace, is
        // non-null, so workspace.getName() is safe here. Each document gets one error that carries
        // its CAD name and the workspace name.
        if(!docsWrongVersion.isEmpty()) {
            EPMNonoverridableConflicts conflictsNg = new EPMNonoverridableConflicts(EPMNonoverridableConflicts.UndoCheckoutException.class);
            for(Iterator<EPMDocument> it=docsWrongVersion.iterator(); it.hasNext(); ) {
                EPMDocument doc = it.next();
                Object[] msgArguments = {doc.getCADName(), workspace.getName()};
                WTMessage msg = new WTMessage(EPMNonoverridableConflictsRB.class.getName(),
                        "410",
                        msgArguments);
                conflictsNg.addError(doc, msg);
            }
            if (!conflictsNg.isConflicts()) {
                throw new WTException("Never should come here: \nDocument/Family Table does not belong to workspace. Unable to undocheckout");
            }
            conflictsNg.throwException();
        }

        // Separate family tables go to fts even if they are not Workable. EPMDocuments go to docs
        // whatever their checkout state. Other Workables go to cps only when checked out, and
        // everything else is dropped; for example, a checked-in part is ignored.
        while (ipers.hasNext()) {
            p = ipers.next();

            if (p instanceof EPMSepFamilyTable) {
                EPMSepFamilyTable eft = (EPMSepFamilyTable) p;
                fts.add(eft);
                continue;
            }
            if (!(p instanceof Workable))
                continue;

            wip = (Workable) p;
            if (wip instanceof EPMDocument) {
                docs.add(wip);
            } else if (WorkInProgressHelper.isCheckedOut(wip)) {
                cps.add(wip);
            }
        }

        ret.wipReturn = new WTHashSet(targets.size());

        try {
            trx = new Transaction();
            trx.start();

            // The container decides which documents and family tables are actually undone
            // (getToUndoCheckout); the entries in cps bypass it and are added to the undo list
            // unchanged.
            EPMUndoCheckoutDataContainer container = new EPMUndoCheckoutDataContainer(docs,fts);
            container.setIsAddToWSExpectedAfterUnCheckout(workspace,addTowsInContext);


            // Containers are kept on a stack in MethodContext, keyed by the container class; a
            // call made while another is active pushes onto the existing stack instead of
            // replacing it.
            Stack<EPMUndoCheckoutDataContainer> containerStack = (Stack<EPMUndoCheckoutDataContainer>) MethodContext.getContext().get(EPMUndoCheckoutDataContainer.class);
            if(containerStack == null) {
                containerStack = new Stack<EPMUndoCheckoutDataContainer>();
            }

            containerStack.push(container);

            // The put is only needed when the stack was newly created; re-putting an existing
            // stack stores the same object.
            MethodContext.getContext().put(EPMUndoCheckoutDataContainer.class,containerStack);

            WTArrayList toChecked = new WTArrayList(container.getToUndoCheckout());
            WTCollection checkouts = new WTArrayList();
            checkouts.addAll(toChecked);
            checkouts.addAll(cps);


            // When the container selects nothing, the family table listener steps are still run,
            // with an empty list and a null argument.
            if(toChecked.size() == 0) {
                WorkspaceManagerListeners.checkFamilyTablesOnPreUndoCheckout(new ArrayList(), null);
                WorkspaceManagerListeners.processFamilyTablesOnPostMultyUndoCheckout();
            }

            // Both events are dispatched inside the transaction, so an exception from a listener
            // leaves trx non-null and the finally block rolls back.
            if (checkouts.size() > 0) {
                dispatchUndoCheckoutFromWorkspaceEvent("PRE_UNDO_CHECKOUT_FROM_WORKSPACE", workspace, checkouts);

                WTCollection cksOuts = WorkInProgressHelper.service.undoCheckouts(checkouts);
                if (cksOuts != null) {
                    // Only objects of classes in CLS_ALLOWED_IN_WORKSPACE reach the result; other
                    // undone objects, such as those from cps with other classes, are left out.
                    for(Class cls: EPMWorkspaceHelper.CLS_ALLOWED_IN_WORKSPACE) {
                        ret.wipReturn.addAll(cksOuts.subCollection(cls));
                    }
                    // kill dummy sep ft
                    WTCollection ftToDelete = cksOuts.subCollection(EPMSepFamilyTable.class);
                    if(ftToDelete != null && !ftToDelete.isEmpty()) {
                        WTCollection dummyTo = substituteAndKillDummyFTs(ftToDelete);
                        ret.wipReturn.addAll(dummyTo);
                    }
                }

                // The POST event carries the collection returned by undoCheckouts, not the input,
                // and this may be null, as the check above allows.
                dispatchUndoCheckoutFromWorkspaceEvent("POST_UNDO_CHECKOUT_FROM_WORKSPACE", workspace, cksOuts);

            }

            // Read before commit, while the container still reflects this call.
            ret.docsNotToBeRestoredInWs = container.getDocsThatMustToBeRestoredInWs();

            trx.commit();
            // Clearing trx marks success, so the finally block does not roll back a committed
            // transaction.
            trx = null;

        } catch (WTPropertyVetoException e) {
            throw new WTException(e);
        } finally {
            if (trx != null)
                trx.rollback();
            logger.elapsedTime(" Undocheckout is finished ...", ss);
        }

        return ret;
    }

    /**
     * Undoes the checkout of the given collection and adds the undone items,
     * except those the undo checkout container excludes, to the given workspace.
     * Documents that do not belong to the workspace's current checkpoint
     * cause a conflict exception.
     * @param targets
     * @throws WTException
     */
    public static WTSet undoCheckoutAndRestoreInWorkspace (EPMWorkspace workspace, @SuppressWarnings("rawtypes") WTCollection targets) throws WTException {
        // Passing true tells the container that an add to the workspace is expected after the
        // undo.
        UndoCheckoutInternalReturn  ret = undoCheckoutInternal (workspace, targets, true);

        WTSet wipReturn       = ret.wipReturn;
        WTSet docsNotToRestore = ret.docsNotToBeRestoredInWs;
        WTCollection docsToAddIgnoringContext = null;

        // Example: if wipReturn is {A, B, C} and docsNotToRestore is {B}, a copy is made and {A,
        // C} is added to the workspace. wipReturn itself is left intact.
        if (docsNotToRestore != null && !docsNotToRestore.isEmpty()) {
            docsToAddIgnoringContext = new WTHashSet(wipReturn);
            docsToAddIgnoringContext.removeAll(docsNotToRestore);
        } else {
            docsToAddIgnoringContext = wipReturn;
        }

        if (!docsToAddIgnoringContext.isEmpty()) {
            // mark the undo checkout as in progress while adding to the workspace
            setUndoCheckoutInProgress(true);
            // The finally block clears the flag even when addToWorkspace throws, so it does not
            // stay set for the rest of the MethodContext.
            try {
                EPMWorkspaceHelper.manager.addToWorkspace(workspace, docsToAddIgnoringContext);
            } finally {
                setUndoCheckoutInProgress(false);
            }
        }

        // The full undo result is returned, including objects that were not re-added to the
        // workspace.
        return wipReturn;
    }


    /**
     * Replaces unreferenced dummy family tables in the given collection by their
     * predecessors and deletes the dummies.
     */
    @SuppressWarnings("rawtypes")
    private static WTCollection substituteAndKillDummyFTs(@SuppressWarnings("unchecked") final WTCollection dummyFTs) throws WTException {

        // Pairs each given family table with its predecessor iteration, keeping only those that no
        // EPMContainedIn link points to as its bid.
        StringBuilder qs = new StringBuilder();
        qs.append("select dummyFT.id,preFT.id ");
        qs.append(" from wt.epm.familytable.EPMSepFamilyTable dummyFT, wt.epm.familytable.EPMSepFamilyTable preFT ");
        qs.append(" where dummyFT in (:fts) ");
        qs.append("       and dummyFT.iterationInfo.predecessor.key.id=preFT.id ");
        qs.append("       and not exists( ");
        qs.append("                                select 'aa' ");
        qs.append("                     from wt.epm.structure.EPMContainedIn cl  ");
        qs.append("                     where   cl.bid=dummyFT.id ");
        qs.append("                     ) ");

        Query q = new Query(qs.toString());
        q.setParam("fts",dummyFTs);
        // Runs without access checks, so every matching dummy is found whatever the caller may
        // read.
        q.setUseAuthorization(false);
        @SuppressWarnings("rawtypes")
        Collection aa = q.executeList();
        if(aa != null && aa.size() > 0) {
            WTSet freeDummies = new WTHashSet();
            for(Object o : aa) {
                // Each row is {dummy id, predecessor id}; the numeric ids are turned into
                // ObjectIdentifiers for EPMSepFamilyTable.
                Object[] arr = (Object[])o;
                @SuppressWarnings("unchecked")
                ObjectIdentifier dmFTIdentifier = new ObjectIdentifier(EPMSepFamilyTable.class,  ((Number)arr[0]).longValue());
                @SuppressWarnings("unchecked")
                ObjectIdentifier origFTIdentifier = new ObjectIdentifier(EPMSepFamilyTable.class, ((Number)arr[1]).longValue());

                // Changes the caller's collection in place. Example: dummy 101 with predecessor
                // 100 makes the collection lose 101 and gain 100, and 101 is queued for deletion.
                dummyFTs.remove(dmFTIdentifier);
                dummyFTs.add(origFTIdentifier);

                freeDummies.add(dmFTIdentifier);
            }
            // The delete runs inside the caller's transaction in undoCheckoutInternal, so a later
            // rollback undoes it.
            if(!freeDummies.isEmpty()) PersistenceHelper.manager.delete(freeDummies);
        }
        // Family tables that did not match the query, because they are still linked or have no
        // predecessor, stay in the returned set unchanged.
        WTHashSet ret = new WTHashSet(dummyFTs);
        return ret;
    }

    private static void dispatchUndoCheckoutFromWorkspaceEvent(String eventType, EPMWorkspace workspace, WTCollection checkouts) throws WTException {
        EPMWorkspaceManagerEvent undoCheckoutEvent = new EPMWorkspaceManagerEvent
                        (eventType, workspace, checkouts);
        // The event is sent as vetoable, under a key built from the event type, so PRE and POST
        // dispatches each use their own type's key.
        ManagerServiceFactory.getDefault().dispatchVetoableEvent(undoCheckoutEvent, EPMWorkspaceManagerEvent.generateEventKey(eventType));
    }
}
