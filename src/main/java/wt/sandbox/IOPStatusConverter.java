/*
 * Changes the interoperability state of a collection of Interoperable objects and persists it.
 * execute picks the target state: with share creation it looks up the originals of the given
 * working copies and uses IOP_ABANDONED, otherwise IOP_DEPRECATED. executeWith then runs, inside
 * one transaction, the pre-abandon event, the optional sharing of the originals' latest iterations
 * into the target folder, the state change with its transition check, and the post-abandon event,
 * rolling all of it back if a step throws. It returns the shared collection, or null when no
 * shares were made.
 */
package wt.sandbox;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import wt.fc.ObjectVector;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.inf.sharing.DataSharingHelper;
import wt.log4j.LogR;
import wt.pom.Transaction;
import wt.query.ArrayExpression;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

/**
 * Converts the interoperability state of a set of objects.
 * <p/>
 * <ul>
 * <li>With share creation, the latest iterations of the originals of the
 * given working copies are shared into the target folder and the given
 * objects are set to IOPState.IOP_ABANDONED; abandon events are fired.</li>
 * <li>Otherwise the given objects are set to IOPState.IOP_DEPRECATED.</li>
 * </ul>
 * <p/>
 * Only the transitions listed in legalTransitions are allowed; the changes
 * are made in one transaction and saved in persistent storage.
 */
class IOPStatusConverter {
    private static final Logger logger;

    /**
     * Keyed by the new state; each value lists the current states an object may move from, and any
     * other current state makes setNewState throw.
     */
    private static final Map<IOPState, Set<IOPState>> legalTransitions = new HashMap();

    static {
        try {
            logger = LogR.getLogger(IOPStatusConverter.class.getName());

            // Example: IOP_DEPRECATED or IOP_O_O objects may become IOP_ABANDONED, but
            // IOP_DEPRECATED is reachable only from IOP_O_O.
            Set ok4Abandoned = new HashSet();
            ok4Abandoned.add(IOPState.IOP_DEPRECATED);

            ok4Abandoned.add(IOPState.IOP_O_O);
            legalTransitions.put(IOPState.IOP_ABANDONED, ok4Abandoned);

            Set ok4Release = new HashSet();
            ok4Release.add(IOPState.IOP_O_O);
            legalTransitions.put(IOPState.IOP_DEPRECATED, ok4Release);
        } catch (Exception ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * in holds the originals to share and targets the objects whose state changes; in is null when
     * createShares is false and is then not read.
     */
    private WTCollection executeWith(WTCollection in, WTCollection targets, IOPState state, boolean createShares, Folder targetSharedLibraryFolder) throws WTException {
        logger.trace("Entering IOPStatusConverter.executeWithControlBranch(): coll, origs, newState, createShares, targetFolder ");
        WTCollection returnObj = null;

        Transaction tx = new Transaction();
        try {
            tx.start();

            firePreEvent(targets, state);

            // Sharing runs after the pre-event and before the state change, so a failed share
            // aborts before any state is written.
            if (createShares) {
                returnObj = createShares(in, targetSharedLibraryFolder);
            }
            setNewState(targets, state);

            firePostEvent(targets, state);
            tx.commit();
            // Clearing tx marks success, so the finally block rolls back only when an exception
            // skipped the commit.
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }

        return returnObj;
    }

    /**
     * Only the abandon conversion fires events; deprecation fires none.
     */
    private void firePreEvent(WTCollection targets, IOPState state) throws WTException {
        if (state.equals(IOPState.IOP_ABANDONED))
            SandboxServiceAbandonedEvent.firePreAbandonObjectEvent(targets);
    }

    private void firePostEvent(WTCollection targets, IOPState state)
            throws WTException {
        if (state.equals(IOPState.IOP_ABANDONED))
            SandboxServiceAbandonedEvent.firePostAbandonObjectEvent(targets);
    }

    WTCollection execute(WTCollection in, boolean createShares, Folder targetFolder) throws WTException {
        if (logger.isTraceEnabled()) {
            logger.trace("Entering IOPStatusConverter.execute():  create share = " + createShares);
        }
        WTCollection origs = null;

        IOPState newState = null;
        if (createShares) {
            origs = getOrigs(in);
            newState = IOPState.IOP_ABANDONED;
        } else {
            newState = IOPState.IOP_DEPRECATED;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("The new state is -- " + newState);
        }
        return executeWith(origs, in, newState, createShares, targetFolder);
    }

    private void setNewState(WTCollection objs, IOPState newState)
            throws WTException {
        logger.trace("entering setNewState...");

        // currentStates gathers each distinct state found so the transition check runs once for
        // the whole collection.
        Set currentStates = new HashSet(8);
        WTCollection toBeUpdated = new WTHashSet(objs.size());

        Iterator classes = objs.classIterator();

        // Access checks are off for the reads and in-memory changes and restored in finally, even
        // on failure.
        boolean storeAccess = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            while (classes.hasNext()) {
                Class clazz = (Class) classes.next();

                WTCollection classLevelColl = objs.subCollection(clazz);

                // Iterations are looked up per concrete class, since iterationsOf takes the class
                // along with that class's sub-collection.
                QueryResult qr = VersionControlHelper.service.iterationsOf(classLevelColl, clazz, true);
                // For Workable classes, private working copies mapped from these iterations are
                // appended to qr so their state is changed and checked too.
                if (Workable.class.isAssignableFrom(clazz)) {
                    WTHashSet workingCopies = new WTHashSet(qr);
                    WTValuedMap wcktomap = WorkInProgressHelper.service.getWorkingToOriginalMap(workingCopies);
                    if (!wcktomap.isEmpty()) {
                        ObjectVector workingWids = new ObjectVector();
                        WTCollection wKeys = wcktomap.wtKeySet();
                        for (Iterator iter = wKeys.persistableIterator(); iter.hasNext(); ) {
                            Workable workingCopy = (Workable) iter.next();
                            if (WorkInProgressHelper.isPrivateWorkingCopy(workingCopy)) {
                                workingWids.addElement(workingCopy);
                            }
                        }
                        qr.append(workingWids);
                    }
                }

                while (qr.hasMoreElements()) {
                    Interoperable obj = (Interoperable) qr.nextElement();

                    currentStates.add(obj.getInteropInfo().getIopState());

                    // The state is set before validation; if the check below fails, toBeUpdated is
                    // never written and the enclosing transaction rolls back.
                    try {
                        obj.getInteropInfo().setIopState(newState);
                        toBeUpdated.add(obj);
                    } catch (WTPropertyVetoException px) {
                        throw new WTException(px);
                    }
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(storeAccess);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("validateTransitions:  currentStates are " + currentStates);
        }
        // Removing the allowed source states leaves only illegal ones; execute only passes states
        // that have a map entry. Example: deprecating a set holding IOP_O_O and IOP_ABANDONED
        // leaves {IOP_ABANDONED}, so the call throws.
        currentStates.removeAll(legalTransitions.get(newState));

        if (currentStates.size() > 0) {
            logger.debug("validateTransitions:  illegal states existing");
            throw new WTException("Can't convert to " + newState + " from " + currentStates);
        }

        PersistenceServerHelper.manager.update(toBeUpdated);
    }

    private WTCollection getOrigs(WTCollection coll) throws WTException {
        logger.trace("Entering IOPStatusConverter.getOrigs():  ");

        // The map's values are the originals of the given working copies; its keys are not used.
        WTValuedMap result = new WorkingCopyToOriginalCopyMapGenerator().generate(coll);
        if (logger.isDebugEnabled()) {
            logger.debug("Found originals -- " + result.wtValues());
        }
        return result.wtValues();
    }

    private WTCollection createShares(WTCollection objs, Folder targetFolder)
            throws WTException {
        logger.trace("Entering IOPStatusConverter.createShares():  ");

        WTCollection toBeShared = null;

        // The originals are copied into a collection with key mask 2 before their ids are matched
        // against branch ids.
        WTCollection scope = new WTHashSet(objs, 2);
        toBeShared = getLatestIterations(scope);

        WTCollection shared;
        // Unlike setNewState, sharing and the baseline update run with access enforced, and the
        // previous setting is restored in finally.
        boolean storeAccess = SessionServerHelper.manager.setAccessEnforced(true);
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("sharing -- " + toBeShared);
            }

            shared = DataSharingHelper.service.shareVersions(toBeShared, targetFolder.getContainerReference(), targetFolder);

            SandboxHelper.service.addToSandboxBaseline(toBeShared, targetFolder.getContainerReference());
        } finally {
            SessionServerHelper.manager.setAccessEnforced(storeAccess);
        }
        return shared;
    }

    private WTCollection getLatestIterations(WTCollection coll)
            throws WTException {
        logger.trace("entering getLatestIterations...");

        QuerySpec qs = new QuerySpec(Interoperable.class);

        int masterAttrIndex = 0;
        // Index 0 is the only class in the spec; rows match when their branch id is among the
        // collection's ids and they are flagged as the latest iteration.
        qs.appendWhere(new SearchCondition(QueryUtil.getBranchIdAttr(), "IN", new ArrayExpression(coll.toIdArray())), new int[]{masterAttrIndex});

        qs.appendAnd();

        qs.appendWhere(new SearchCondition(QueryUtil.getLatestIterAttr(), "TRUE"), new int[]{masterAttrIndex});

        WTHashSet result = new WTHashSet(coll.size());
        PersistenceServerHelper.manager.query(qs, result);
        return result;
    }
}
