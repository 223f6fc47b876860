/*
 * Works out, for one sandbox container, which baselined iterations are out of date and which fresh
 * iteration should replace each. refresh loads the sandbox baseline items. refreshSelectedObjects
 * splits them into documents, parts and REMA objects and resolves fresh iterations for each group
 * under the sandbox or baseline config spec. createRefreshMap then pairs each readable stale
 * iteration with a readable fresh iteration of the same master. Pairs are kept only for masters
 * named by SharedContainerMap records that target the sandbox and that the current user may
 * modify; getShares finds those records and getSourceMasterRefs turns them into master references.
 */
package wt.sandbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.access.AccessPermissionSet;
import wt.epm.EPMDocument;
import wt.epm.structure.AssociatedObjects;
import wt.epm.util.EPMConfigSpecFilter;
import wt.epm.util.EPMFilter;
import wt.epm.util.EPMFilters;
import wt.epm.util.EPMHelper;
import wt.epm.util.EPMQueryUtility;
import wt.facade.rema.RemaFacade;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.inf.container.WTContainerRef;
import wt.inf.sharing.SharedContainerMap;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.part.WTPart;
import wt.query.ClassAttribute;
import wt.query.ConstantExpression;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.session.SessionHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionReference;
import wt.vc.baseline.BaselineHelper;
import wt.vc.config.ConfigSpec;
import wt.vc.config.OwnershipIndependentLatestConfigSpec;

class SandboxRefreshUtility
{

    /**
     * Assigned once in the static block at the end of the class; a failure there surfaces as
     * ExceptionInInitializerError when the class loads.
     */
    private static final Logger logger;

    public Map<ObjectReference, Iterated> refresh(WTContainerRef sandboxRef, ConfigSpec sandboxSpec, ConfigSpec baselineSpec, boolean baselineDocumentsFirst)
        throws WTException
    {
        if(logger.isTraceEnabled())
            logger.trace("Entering SandboxRefreshUtility.refresh() -- sandbox ref = " + sandboxRef);
        // With no sandbox baseline the iteration list is empty, getShares returns null for it, and
        // createRefreshMap returns an empty map.
        return refreshSelectedObjects(sandboxRef, getSharedIterations(sandboxRef), sandboxSpec, baselineSpec, baselineDocumentsFirst);
    }

    /**
     * Returns a map from a reference to each stale baselined iteration to its fresh iteration; the
     * map is empty when nothing qualifies.
     */
    Map<ObjectReference, Iterated> refreshSelectedObjects(WTContainerRef sandboxRef, List<Object> sandboxBaselineIterations, ConfigSpec sandboxSpec, ConfigSpec baselineSpec, boolean baselineDocumentsFirst)
        throws WTException, QueryException
    {
        List sandboxDocumentIterations = EPMHelper.filterObjects(sandboxBaselineIterations, EPMDocument.class);
        List sandboxPartIterations = EPMHelper.filterObjects(sandboxBaselineIterations, WTPart.class);
        List sandboxRemaIterations = getRemaObjects(sandboxBaselineIterations);
        EPMConfigSpecFilter filter = new EPMConfigSpecFilter(sandboxSpec, EPMFilters.NO_WORKING);
        // The group chosen by baselineDocumentsFirst is resolved first, under sandboxSpec and the
        // NO_WORKING filter. For example, with true the masters of the baselined documents are
        // queried and the parts come later under baselineSpec. This list is the mutable
        // accumulator that the next steps extend.
        List sandboxViewIterations = EPMQueryUtility.findIterationsOf(getMasters(baselineDocumentsFirst ? sandboxDocumentIterations : sandboxPartIterations), filter).getObjectVectorIfc().getVector();
        EPMFilters.MultiStageFilter remaFilter = new EPMFilters.MultiStageFilter(new EPMFilter[] {
            EPMFilters.NO_WORKING, EPMFilters.LATEST
        });
        // Collects objects associated with the first group's fresh iterations, filtered by
        // NO_WORKING and then LATEST.
        List latestRemaRelated = (new AssociatedObjects(remaFilter)).findEPMRelated(sandboxViewIterations, true);
        sandboxViewIterations.addAll(latestRemaRelated);
        // The second group's masters minus those already covered by latestRemaRelated are resolved
        // under baselineSpec, so a master found at the previous step is not resolved a second
        // time.
        sandboxViewIterations.addAll(EPMQueryUtility.findIterationsOf(EPMHelper.difference(getMasters(baselineDocumentsFirst ? sandboxPartIterations : sandboxDocumentIterations), getMasters(latestRemaRelated)), new EPMConfigSpecFilter(baselineSpec, EPMFilters.NO_WORKING)).getObjectVectorIfc().getVector());
        // REMA baseline members are resolved by OwnershipIndependentLatestConfigSpec rather than
        // by either spec passed in.
        sandboxViewIterations.addAll(EPMQueryUtility.findIterationsOf(getMasters(sandboxRemaIterations), new OwnershipIndependentLatestConfigSpec()).getObjectVectorIfc().getVector());
        // The accumulated list is the fresh side and the baseline items are the stale side of the
        // pairing.
        return createRefreshMap(sandboxViewIterations, sandboxBaselineIterations, getShares(sandboxRef, sandboxBaselineIterations));
    }

    /**
     * Keeps, in input order, each element for which RemaFacade reports a REMA object; an empty
     * input gives an empty list.
     */
    private List<Object> getRemaObjects(List<Object> sandboxBaselineIterations)
    {
        List remaRelatedObjects = new ArrayList();
        Iterator iterator = sandboxBaselineIterations.iterator();
        Object o;
        do
        {
            if(!iterator.hasNext())
                break;
            o = iterator.next();
            if(RemaFacade.getInstance().isRemaObject(o))
                remaRelatedObjects.add(o);
        } while(true);
        return remaRelatedObjects;
    }

    List<Object> getSharedIterations(WTContainerRef sandboxRef)
        throws WTException
    {
        SandboxBaseline sandboxBaseline = SandboxHelper.service.getSandboxBaseline(sandboxRef);
        // A missing baseline yields a new empty list rather than null, so callers can iterate
        // without a null check.
        if(sandboxBaseline == null)
            return new ArrayList();
        else
            return BaselineHelper.service.getBaselineItems(sandboxBaseline).getObjectVectorIfc().getVector();
    }

    /**
     * Returns one master per input element, in the same order and with duplicates kept; every
     * element must be Iterated or the cast throws ClassCastException.
     */
    List<Mastered> getMasters(List<Object> iterations)
    {
        List answer = new ArrayList(iterations.size());
        Iterated current;
        for(Iterator iterator = iterations.iterator(); iterator.hasNext(); answer.add(current.getMaster()))
            current = (Iterated)iterator.next();

        return answer;
    }

    /**
     * Returns an empty map early in any of three cases: no shares, either list null or empty, or
     * nothing left after the READ filter. Example: baseline holds A.1, the fresh list holds A.3,
     * and master A is shared, so the reference to A.1 maps to A.3. A fresh A.1 is equivalent and
     * is skipped, and a master outside the shares is skipped.
     */
    Map<ObjectReference, Iterated> createRefreshMap(List<Object> freshIterations, List<Object> sharedIterations, WTCollection shares)
        throws WTException
    {
        Map answer = new HashMap();
        if(shares == null || shares.size() == 0)
        {
            logger.debug("Found no SharedContainerMap that the user has proper permissions to.");
            return answer;
        }
        if(logger.isTraceEnabled())
            logger.trace("Entering SandboxRefreshUtility.createRefreshMap(): freshIterations, sharedIterations, shares, user " + shares.size());
        if(sharedIterations == null || sharedIterations.size() == 0 || freshIterations == null || freshIterations.size() == 0)
        {
            logger.debug("createRefreshMap:  either stale iterations or fresh iterations are empty. Nothing to refresh");
            return answer;
        }
        WTPrincipal currentUser = SessionHelper.getPrincipal();
        WTSet baselinedHashSet = new WTHashSet(sharedIterations);
        WTSet viewIterationHashSet = new WTHashSet(freshIterations);
        WTSet baselinedIterations = AccessControlHelper.manager.filterObjects(currentUser, baselinedHashSet, new AccessPermissionSet(AccessPermission.READ));
        WTSet viewIterations = AccessControlHelper.manager.filterObjects(currentUser, viewIterationHashSet, new AccessPermissionSet(AccessPermission.READ));
        List sandboxMasterRefList = getSourceMasterRefs(shares);
        if(baselinedIterations == null || baselinedIterations.size() == 0 || viewIterations == null || viewIterations.size() == 0)
        {
            logger.debug("createRefreshMap After filtering for READ permission:  either stale iterations or fresh iterations are empty. Nothing to refresh");
            return answer;
        }
        // The index is keyed by master key, which is why the lookup below uses masterRef.getKey()
        // and not the reference itself.
        Map checkedInIterationsMap = EPMHelper.indexByMaster(baselinedIterations);
        // map each stale baselined iteration to the fresh iteration of the same shared master
        for(Iterator iter = SandboxUtilities.getPersistableIterator(viewIterations); iter.hasNext();)
        {
            Persistable persistable = (Persistable)iter.next();
            // Masters in the fresh set are skipped because only iterations can be paired; the cast
            // on the next line depends on this.
            if(persistable instanceof Mastered)
                continue;
            Iterated current = (Iterated)persistable;
            ObjectReference masterRef = ObjectReference.newObjectReference(current.getMaster());
            Iterated checkedInIteration = (Iterated)checkedInIterationsMap.get(masterRef.getKey());
            // All three must hold: a stale iteration exists for the master, it differs from the
            // fresh one, and the master is among the shared masters.
            if(checkedInIteration != null && !PersistenceHelper.isEquivalent(checkedInIteration, current) && sandboxMasterRefList.contains(masterRef))
                answer.put(ObjectReference.newObjectReference(checkedInIteration), current);
        }

        return answer;
    }

    /**
     * Returns null for a null or empty iteration list; the iterations are consulted only for that
     * check. Otherwise returns the SharedContainerMap records whose target container id equals
     * sourceRef's id, narrowed to those the current user may modify.
     */
    WTCollection getShares(WTContainerRef sourceRef, List<Object> sharedOrBaselineIterations)
        throws WTException, QueryException
    {
        logger.trace("Entering SandboxRefreshUtility.getShares(): targetRef, baselined ");
        if(sharedOrBaselineIterations == null || sharedOrBaselineIterations.size() == 0)
            return null;
        QuerySpec qss = new QuerySpec(wt.inf.sharing.SharedContainerMap.class);
        // sourceRef's key must be an ObjectIdentifier; its numeric id becomes the constant
        // compared against targetContainerRef.key.id.
        ConstantExpression classConstant = new ConstantExpression(Long.valueOf(((ObjectIdentifier)sourceRef.getKey()).getId()));
        ClassAttribute classTargetAttribute = new ClassAttribute(wt.inf.sharing.SharedContainerMap.class, "targetContainerRef.key.id");
        SearchCondition sc = new SearchCondition(classTargetAttribute, "=", classConstant);
        // Index 0 attaches the condition to the query's only class, SharedContainerMap.
        qss.appendWhere(sc, new int[] {
            0
        });
        WTSet sharedContainers = new WTHashSet();
        PersistenceHelper.manager.find(qss, (WTHashSet)sharedContainers);
        if(logger.isDebugEnabled())
            logger.debug("getShares:  Before checking for MODIFY permission, found this many SharedContainerMap -- " + sharedContainers.size());
        WTPrincipal currentUser = SessionHelper.getPrincipal();
        WTSet filteredSharedContainers = AccessControlHelper.manager.filterObjects(currentUser, sharedContainers, new AccessPermissionSet(AccessPermission.MODIFY));
        if(logger.isDebugEnabled())
            logger.debug("getShares:  After applying permission check, number of shares is -- " + filteredSharedContainers.size());
        return filteredSharedContainers;
    }

    /**
     * shares must be non-null because its size is read first. Each share's version reference is
     * kept only when its referenced class is non-null. The kept references are then walked as
     * persistables, and each one's master reference is collected. Two shares of the same master
     * give duplicate entries.
     */
    List<ObjectReference> getSourceMasterRefs(WTCollection shares)
        throws WTException
    {
        List masterRefList = new ArrayList(shares.size());
        WTArrayList sharedVersionRefs = new WTArrayList(shares.size(), 2);
        Iterator iter = SandboxUtilities.getPersistableIterator(shares);
        do
        {
            if(!iter.hasNext())
                break;
            SharedContainerMap newShare = (SharedContainerMap)iter.next();
            VersionReference currentVR = newShare.getSharedVersionRef();
            if(currentVR.getReferencedClass() != null)
                sharedVersionRefs.add(currentVR);
        } while(true);
        for(iter = SandboxUtilities.getPersistableIterator(sharedVersionRefs); iter.hasNext();)
        {
            Iterated useMe = (Iterated)iter.next();
            masterRefList.add(useMe.getMasterReference());
        }

        return masterRefList;
    }

    /**
     * Any exception while obtaining the logger aborts class initialization.
     */
    static 
    {
        try
        {
            logger = LogR.getLogger(SandboxRefreshUtility.class.getName());
        }
        catch(Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

}
