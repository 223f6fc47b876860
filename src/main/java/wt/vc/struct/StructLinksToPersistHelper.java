/*
 * Builds a map from each original link on copied iterated objects to the duplicate link to persist
 * against the new target iterations. Callers pass a map from predecessor iterations to their new
 * targets. The links are filtered first, and then a NewLinkData index records, for each link, the
 * role whose object appears in that map, together with its target, predecessor and derived-from
 * object. Each link goes through getNewLink, which either duplicates it with one or both roles
 * moved to targets, or defers describe links into one of two side maps. Deferred links are
 * resolved afterwards by latest-iteration lookups and a union query, and a final pass drops
 * describe-link duplicates that stay tied to non-latest iterations.
 */
package wt.vc.struct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.fc.ObjectReference;
import wt.fc.ObjectToObjectLink;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.query.SetOperator;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.OneOffVersioned;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServerHelper;
import wt.vc.VersionReference;
import wt.vc.wip.Workable;

/**
 * Holds only static entry points. An instance is created only because the inner NewLinkData and
 * TargetData classes are not static and need an enclosing object.
 */
public class StructLinksToPersistHelper {
    /**
     * Keeps the checked-out single-role links that are not already completed and that pass the
     * describe-link copy check, then maps each kept original to its duplicate. Links for which no
     * duplicate is decided are absent from the returned map, so empty input gives an empty map.
     */
    public static WTValuedMap getOriginalLinkNewLinkSingleRoleCheckedOutMap(WTValuedMap predecessorsToTargetsMap,
                                                                               WTCollection checkedOutSingleRoleIteratedLinks,
                                                                               WTCollection completedDescribeLinkIterations,
                                                                               boolean copyOnRevise) throws WTException {
        WTCollection links = getLinksWhereSingleRoleIterated(checkedOutSingleRoleIteratedLinks, completedDescribeLinkIterations,
                predecessorsToTargetsMap, copyOnRevise);
        return getLinksToPersist(links, predecessorsToTargetsMap);
    }

    /**
     * Collects the non-persistent links of every given link entry.
     */
    public static WTCollection getLinksToPersist(Set linksToPersist, WTCollection result, WTValuedMap predecessorsToTargetsMap) throws WTException {
        // A WTHashSet is used, so a link returned by several entries is held once.
        WTCollection nonPersistentLinks = new WTHashSet();
        // The raw Set is cast element by element, so any element that is not a StructCopyLinkEntry
        // fails with ClassCastException during the loop.
        for (StructCopyLinkEntry entry : (Set<StructCopyLinkEntry>) linksToPersist) {
            nonPersistentLinks.addAll(entry.getNonPersistentLinks());
        }
        return nonPersistentLinks;
    }

    /**
     * Returns a new set with each link from the checked-out collection that is not in the
     * completed collection. Describe links are kept only when StructCopyLinkUtility accepts them
     * for copying with the given revise flag; other link types pass without that test.
     */
    public static WTCollection getLinksWhereSingleRoleIterated(WTCollection checkedOutSingleRoleIteratedLinks, WTCollection completedDescribedByLinks,
                                                        WTValuedMap predecessorsToTargetsMap, boolean copyOnRevise) throws WTException {
        WTCollection linksWhereSingleRoleIterated = new WTHashSet();
        Iterator singleRoleCheckedOutIterator = checkedOutSingleRoleIteratedLinks.persistableIterator();
        while (singleRoleCheckedOutIterator.hasNext()) {
            ObjectToObjectLink currentLink = (ObjectToObjectLink) singleRoleCheckedOutIterator.next();
            if (!completedDescribedByLinks.contains(currentLink)) {
                boolean add = true;
                if (currentLink instanceof IteratedDescribeLink) {
                    add = StructCopyLinkUtility.isDescribeLinkValidToBeCopied((IteratedDescribeLink) currentLink, predecessorsToTargetsMap, copyOnRevise);
                }
                if (add) {
                    linksWhereSingleRoleIterated.add(currentLink);
                }
            }
        }
        return linksWhereSingleRoleIterated;
    }

    /**
     * Builds the original-to-duplicate map in three phases: a direct decision per link, then
     * resolution of the describe links deferred into NewLinkData, then removal of describe-link
     * duplicates still tied to non-latest iterations. The deferral maps must be filled by the loop
     * before they are resolved, so the order of these calls matters.
     */
    private static WTValuedHashMap getLinksToPersist(WTCollection linksToPersist, WTValuedMap predecessorsToTargetsMap) throws WTException {
        WTValuedHashMap linksToPersistMap = new WTValuedHashMap(
                WTValuedHashMap.getInitialCapacity(linksToPersist.size()));
        // NewLinkData is an inner class and needs this enclosing instance. Constructing it indexes
        // every link in the collection before the loop reads from it.
        StructLinksToPersistHelper structPersistHelper = new StructLinksToPersistHelper();
        NewLinkData newLinkData = structPersistHelper.new NewLinkData(predecessorsToTargetsMap, linksToPersist);
        Iterator iterator = linksToPersist.persistableIterator();
        while (iterator.hasNext()) {
            ObjectToObjectLink currentLink = (ObjectToObjectLink) iterator.next();
            ObjectToObjectLink newLink = getNewLink(currentLink, newLinkData);
            // A null result means the link is either dropped or was deferred into one of
            // NewLinkData's side maps for the later phases.
            if (newLink != null) {
                linksToPersistMap.put(currentLink, newLink);
            }
        }

        // Resolves deferred links whose role A is being replaced while role B is not latest, by
        // moving role B to the latest iteration of its branch.
        addNonLatestDescribesToLatestDescribedByLinks(newLinkData.getDescribeLinkNonLatestDescribesEntryMap(),
                linksToPersistMap);
        // Resolves links deferred on the described-by side, rebuilding them from the describes
        // links of their non-latest predecessors.
        addTargetDescribedByToNonLatestDescribesLinks(newLinkData.getDescribeLinkNonLatestDescribedByEntryMap(),
                linksToPersistMap);
        // Runs last so it also checks the duplicates added by the two deferred phases.
        filterNonLatestOtherSideObjects(linksToPersistMap, newLinkData);
        return linksToPersistMap;
    }

    /**
     * Provided an original link, determines how it should be duplicated:
     * with both sides (roleAObject and roleBObject) set to their targets,
     * with one of the sides set to its target, or not at all.
     *
     * @param link the original link
     * @param data valueobjects containing pre built object referencess required for the decisionmaking
     * @return the new link duplicated from original, or null
     * @throws WTException
     */
    private static ObjectToObjectLink getNewLink(ObjectToObjectLink link, NewLinkData data)
            throws WTException {
        // The three tests are checked in order and the first match wins. isNotNonLatestCheckout is
        // true for every link that is not an IteratedDescribeLink, so only describe links can
        // reach the third branch. A link matching none of the tests yields null.
        ObjectToObjectLink newLink = null;
        if (isCreateLinkBetweenTargets(link, data.getPredecessorsToTargetsMap())) {
            newLink = createNewLinkBetweenTargets(link, data.getPredecessorsToTargetsMap());
        } else if (isNotNonLatestCheckout(link, data.getPredecessorsToTargetsMap())) {
            newLink = handleNotNonLatestCheckout(link, data);
        } else if (StructCopyLinkUtility.isNonLatestCheckout(link, data.getPredecessorsToTargetsMap())) {
            newLink = handleNonLatestCheckout(link, data);
        }
        return newLink;
    }

    private static ObjectToObjectLink handleNonLatestCheckout(ObjectToObjectLink currentLink, NewLinkData data)
            throws WTException {
        // NewLinkData records a link under role A or under role B, never both, and prefers role A.
        // At most one side can therefore yield a predecessor and a target, and role A is tried
        // first to match that order.
        Iterated predecessor =
                (data.getRoleAPredecessor(currentLink) != null) ? data.getRoleAPredecessor(currentLink) : data.getRoleBPredecessor(currentLink);
        Iterated target = (data.getRoleATarget(currentLink) != null) ? data.getRoleATarget(currentLink) : data.getRoleBTarget(currentLink);
        // Covers the case where the checked-out non-latest predecessor is the describing side
        // (role A) of a describe link.
        if (currentLink instanceof IteratedDescribeLink && currentLink.getRoleAObject().equals(predecessor)
                && StructCopyLinkUtility.isNonLatestCheckout((Workable) predecessor)) {
            // If the described object is the latest iteration, the link is copied at once with
            // role A replaced. Otherwise it is deferred so that role B can later be moved to its
            // latest iteration.
            if (((Iterated) currentLink.getRoleBObject()).isLatestIteration()) {
                return duplicateLinkSetRoleA(currentLink, target);
            } else {
                data.putDescribeLinkNonLatestDescribesEntry(currentLink,
                        data.getPredecessorsToTargetEntry(target));
            }
        } else if (((Iterated) currentLink.getRoleBObject()).isLatestIteration() &&
                data.getPredecessorsToTargetsMap().getPersistable(currentLink.getRoleAObject()) == null) {
            // Role A has no target here, so the target came from the role B side, and only role B
            // is replaced.
            return duplicateLinkSetRoleB(currentLink, target);
        } else {
            // Every remaining case is deferred to the described-by phase, keyed by the link and
            // valued with the predecessor-to-target entry of the chosen target.
            data.putDescribeLinkNonLatestDescribedByEntry(currentLink,
                    data.getPredecessorsToTargetEntry(target));
        }
        return null;
    }

    private static ObjectToObjectLink handleNotNonLatestCheckout(ObjectToObjectLink currentLink,
                                                                 NewLinkData data) throws WTException {
        // A role counts only when the link's current reference on that role equals the reference
        // its target was derived from. For example, if target T2 was derived from T1 and the
        // link's role A reference is T1, role A is handled here; otherwise role B is tried the
        // same way.
        if (data.getRoleATarget(currentLink) != null
                && isRoleADerivedFrom(currentLink, data.getDerivedFrom(data.getRoleATarget(currentLink)))) {
            return handleRoleADerivedFrom(currentLink, data);
        } else if (data.getRoleBTarget(currentLink) != null
                && isRoleBDerivedFrom(currentLink, data.getDerivedFrom(data.getRoleBTarget(currentLink)))) {
            return handleRoleBDerivedFrom(currentLink, data);
        }
        // No match on either role means the link is neither duplicated nor deferred.
        return null;
    }

    private static ObjectToObjectLink handleRoleBDerivedFrom(ObjectToObjectLink currentLink, NewLinkData data)
            throws WTException {
        // The entry pairs the target with its predecessor; the lookup uses the map built in
        // populateNonLinkSpecificData.
        WTValuedMap.WTValuedEntry correspondingRoleBTargetEntry =
                data.getPredecessorsToTargetEntry(data.getRoleBTarget(currentLink));
        if (isCreateTargetLinkForDescribedBy(currentLink, correspondingRoleBTargetEntry, data)) {
            return duplicateLinkSetRoleB(currentLink, data.getRoleBTarget(currentLink));
        }
        // Links that fail the check are deferred to the described-by phase with the same entry.
        data.putDescribeLinkNonLatestDescribedByEntry(currentLink, data.getPredecessorsToTargetEntry(data.getRoleBTarget(currentLink)));
        return null;
    }

    private static ObjectToObjectLink handleRoleADerivedFrom(ObjectToObjectLink currentLink, NewLinkData data)
            throws WTException {
        // A describe link whose described side is latest is copied directly. A describe link whose
        // described side is not latest is deferred so role B can later move to its branch's latest
        // iteration. Any other link type gets role A replaced.
        if (isLatestDescribedBy(currentLink)) {
            return duplicateLinkSetRoleA(currentLink, data.getRoleATarget(currentLink));
        } else if (currentLink instanceof IteratedDescribeLink) {
            data.putDescribeLinkNonLatestDescribesEntry(currentLink,
                    data.getPredecessorsToTargetEntry(data.getRoleATarget(currentLink)));
            return null;
        } else {
            return duplicateLinkSetRoleA(currentLink, data.getRoleATarget(currentLink));
        }
    }

    /**
     * Returns a duplicate of the link with role B set to the given iteration. Callers use it when
     * the role B object is replaced by its target.
     */
    private static ObjectToObjectLink duplicateLinkSetRoleB(ObjectToObjectLink currentLink, Iterated iterated)
            throws WTException {
        ObjectToObjectLink currentNewLink = (ObjectToObjectLink) currentLink.duplicate();
        currentNewLink.setRoleBObject(iterated);
        return currentNewLink;
    }

    /**
     * A described-by link is copied to the target only if the entry's predecessor is the latest iteration
     * and the link's roleAObject is latest as well.
     */
    private static boolean isCreateTargetLinkForDescribedBy(ObjectToObjectLink currentLink,
                                                            WTValuedMap.WTValuedEntry correspondingRoleBTargetEntry,
                                                            NewLinkData data) throws WTException {
        // The entry's key is the predecessor of the role B target, so the latest checks below are
        // made on that predecessor and not on the target itself.
        Iterated roleBTarget = (Iterated) correspondingRoleBTargetEntry.getKeyAsPersistable();
        boolean isCopyLinkBetweenTheLatestIterations = bothPredecessorAndRoleALatest(currentLink, roleBTarget);
        boolean isCopyLinkFromNonLatestBranchIterationAndRoleiTemData = isNonLatestPredecessorAndDescribesNotIterated(data.getPredecessorsToTargetsMap(), currentLink, roleBTarget);
        // Example: with the predecessor latest and role A latest the result is true; with role A
        // not latest, and the predecessor latest, it is false.
        return roleBTarget.isLatestIteration() && (isCopyLinkBetweenTheLatestIterations || isCopyLinkFromNonLatestBranchIterationAndRoleiTemData);
    }

    private static boolean isNonLatestPredecessorAndDescribesNotIterated(WTValuedMap predecessorsToTargetsMap, ObjectToObjectLink currentLink, Iterated roleBTarget) {
        // Looks up role A by its reference in the predecessor-to-target map. No value means role A
        // is not among the predecessors being copied.
        return !roleBTarget.isLatestIteration() && predecessorsToTargetsMap.get(currentLink.getRoleAObjectRef()) == null;
    }

    private static boolean bothPredecessorAndRoleALatest(ObjectToObjectLink currentLink, Iterated roleBTarget) {
        return ((Iterated) currentLink.getRoleAObject()).isLatestIteration() && roleBTarget.isLatestIteration();
    }

    private static boolean isCreateLinkBetweenTargets(ObjectToObjectLink link, WTValuedMap predecessorsToTargetsMap)
            throws
            WTException {
        // A link gets both roles replaced when StructCopyLinkUtility treats it as copied on
        // revise, or when it is a describe link whose two sides qualify as sandbox check-ins.
        return StructCopyLinkUtility.isCopyLinkOnRevise(predecessorsToTargetsMap, link)
                || bothRoleObjectsSandboxCheckins(link, predecessorsToTargetsMap);
    }

    private static ObjectToObjectLink duplicateLinkSetRoleA(ObjectToObjectLink currentLink, Iterated iterated)
            throws WTException {
        ObjectToObjectLink currentNewLink = (ObjectToObjectLink) currentLink.duplicate();
        currentNewLink.setRoleAObject(iterated);
        return currentNewLink;
    }

    private static boolean isLatestDescribedBy(ObjectToObjectLink currentLink) {
        return currentLink instanceof IteratedDescribeLink && ((Iterated) currentLink.getRoleBObject()).isLatestIteration();
    }

    private static boolean isRoleBDerivedFrom(ObjectToObjectLink currentLink, ObjectReference derivedFromTarget) {
        return currentLink.getRoleBObjectRef().equals(derivedFromTarget);
    }

    private static boolean isRoleADerivedFrom(ObjectToObjectLink currentLink,
                                              ObjectReference derivedFromTarget) {
        return currentLink.getRoleAObjectRef().equals(derivedFromTarget);
    }

    private static boolean isNotNonLatestCheckout(ObjectToObjectLink currentLink,
                                                  WTValuedMap predecessorsToTargetsMap)
            throws
            WTException {
        return !(currentLink instanceof IteratedDescribeLink) ||
                !StructCopyLinkUtility.isNonLatestCheckout(currentLink, predecessorsToTargetsMap);
    }

    /**
     * Duplicate the current link and setting the sides to their target counterparts.
     * @param link current link to be copied
     * @param predecessorsToTargetsMap map containing predecessor's and their target values
     * @return current link whose roleAObject and roleBObject sides are the target values
     * @throws WTException
     */
    private static ObjectToObjectLink createNewLinkBetweenTargets(ObjectToObjectLink link,
                                                                  WTValuedMap predecessorsToTargetsMap)
            throws
            WTException {
        // Each role reference is looked up in the predecessor-to-target map to find the iteration
        // that replaces it on the copy.
        ObjectToObjectLink newLink = (ObjectToObjectLink) link.duplicate();
        newLink.setRoleAObject(predecessorsToTargetsMap.getPersistable(link.getRoleAObjectRef()));
        newLink.setRoleBObject(predecessorsToTargetsMap.getPersistable(link.getRoleBObjectRef()));
        return newLink;
    }

    /**
     * Whether both role iterations of an IteratedDescribeLink belong to the current sandbox check-in
     * and are present in the target map, in which case a new link between the two targets is created.
     */
    private static boolean bothRoleObjectsSandboxCheckins(final ObjectToObjectLink link, final WTValuedMap predecessorsToTargetsMap)
            throws WTException {
        // Only describe links can qualify.
        if (!(link instanceof IteratedDescribeLink)) {
            return false;
        }
        // The method context value under this key is a Set, and its first element is itself the
        // Set of version references checked in together. With no value under the key, the check
        // fails.
        Set completePart = (MethodContext.getContext().get("StandardStructService:SandboxCheckinKey") != null) ? (Set) ((Set) MethodContext.getContext().get(
                "StandardStructService:SandboxCheckinKey")).iterator().next() : null;
        if (completePart == null) {
            return false;
        }
        Iterated roleAObject = (Iterated) link.getRoleAObject();
        Iterated roleBObject = (Iterated) link.getRoleBObject();
        // Both sides must be in that set, compared through version references built from each
        // iteration.
        boolean isCompleteDocument = completePart != null && link instanceof IteratedDescribeLink && completePart.contains(
                VersionReference.newVersionReference(roleAObject)) && completePart.contains(
                VersionReference.newVersionReference(roleBObject));
        if (isCompleteDocument) {
            // Both sides must also have targets, because createNewLinkBetweenTargets replaces each
            // of them.
            boolean persistIsPresentInTargetMap = predecessorsToTargetsMap.getPersistable(roleAObject) != null;
            boolean roleBPersistIsPresentInTargetMap = predecessorsToTargetsMap.getPersistable(roleBObject) != null;
            if (!persistIsPresentInTargetMap || !roleBPersistIsPresentInTargetMap) {
                return false;
            }
            // Either both sides are sandbox working copies, or both carry a one-off version
            // identifier equal to "0". A pair where each side meets only a different one of these
            // tests fails.
            boolean isSandboxWorkingCopies = StructCopyLinkUtility.isSandboxWorkingCopy(roleAObject) && StructCopyLinkUtility.isSandboxWorkingCopy(
                    roleBObject);
            boolean noneDedicatedLeaf = (((OneOffVersioned) roleAObject).getOneOffVersionIdentifier().equals("0") &&
                    ((OneOffVersioned) roleBObject).getOneOffVersionIdentifier().equals("0"));
            return isSandboxWorkingCopies || noneDedicatedLeaf;
        }
        return false;
    }

    /**
     * Provided a Map whose roleAObject is the target of a describesLink, add the latest target iterations described object as roleBObject
     *
     * @param describeLinkNonLatestDescribesEntryMap containing the original describesLink as key and  describesTarget as value
     * @throws WTException
     */
    private static void addNonLatestDescribesToLatestDescribedByLinks(WTKeyedMap describeLinkNonLatestDescribesEntryMap,
                                                                      WTValuedMap linksMap)
            throws WTException {
        // An empty map means no link was deferred here, so no latest-iteration lookup is made.
        if (describeLinkNonLatestDescribesEntryMap.size() == 0) {
            return;
        }

        // Collects the described (role B) objects of every deferred link so that their latest
        // iterations are fetched in one call.
        WTSet latestIterationSet = new WTHashSet(WTHashSet.getInitialCapacity(describeLinkNonLatestDescribesEntryMap.size()));
        for (Iterator iterator = describeLinkNonLatestDescribesEntryMap.wtKeySet().persistableIterator(); iterator.hasNext();) {
            IteratedDescribeLink describesLink = (IteratedDescribeLink) iterator.next();
            Iterated latestIteration = (Iterated) describesLink.getRoleBObject();
            latestIterationSet.add(latestIteration);
        }

        // Access enforcement is turned off for the lookups. The previous setting is saved and
        // restored in the finally block, even when the lookup throws.
        boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
        WTValuedMap nonLatestValueToLatestIterationMap;
        try {
            // The returned map is keyed by the collected iterations, with latest iterations as
            // values.
            nonLatestValueToLatestIterationMap = VersionControlHelper.service.getLatestIterations(latestIterationSet, false);
            for (Iterator iterator1 = describeLinkNonLatestDescribesEntryMap.entrySet().iterator(); iterator1.hasNext();) {
                WTKeyedMap.WTEntry describesEntry = (WTKeyedMap.WTEntry) iterator1.next();
                IteratedDescribeLink previousDescribesLink = (IteratedDescribeLink) describesEntry.getKeyAsPersistable();
                WTValuedMap.WTValuedEntry roleBTargetEntry = (WTValuedMap.WTValuedEntry) describesEntry.getValue();

                ObjectToObjectLink newLink = (ObjectToObjectLink) previousDescribesLink.duplicate();
                // Role A of the copy becomes the target held as the deferred entry's value.
                newLink.setRoleAObject(roleBTargetEntry.getValueAsPersistable());
                Iterated latestIterationOfSameBranch = (Iterated)nonLatestValueToLatestIterationMap.getPersistable(previousDescribesLink.getRoleBObject());
                // When the key lookup misses, the latest iteration is found by scanning the
                // returned values for one with the same branch identifier. For example, a role B
                // on branch 42 takes the first returned iteration whose branch identifier is 42.
                if (latestIterationOfSameBranch == null) {
                    Iterator iterationIterator;
                    long nonLatestIterationBranchId = ((Iterated) previousDescribesLink.getRoleBObject()).getBranchIdentifier();
                    for (iterationIterator = nonLatestValueToLatestIterationMap.wtValues().persistableIterator();
         iterationIterator.hasNext();) {
                        Iterated iteration = (Iterated) iterationIterator.next();
                        if (nonLatestIterationBranchId == iteration.getBranchIdentifier()) {
                            latestIterationOfSameBranch = iteration;
                            break;
                        }
                    }
                }
                newLink.setRoleBObject(latestIterationOfSameBranch);
                // The new link replaces any duplicate recorded earlier for the same original link.
                linksMap.put(previousDescribesLink, newLink);
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(flag);
        }
    }

    /**
     * For describe links whose predecessor is not the latest iteration, adds new links
     * described by the corresponding target to newLinksMap.
     *
     * @param nonLatestDescribesLinksMap
     *            Map whose valued contains a new target to be described by.
     * @param newLinksMap the map to add the new completed links
     * @throws WTException
     */
    private static void addTargetDescribedByToNonLatestDescribesLinks(WTKeyedMap nonLatestDescribesLinksMap,
                                                                      WTValuedMap newLinksMap)
            throws WTException {
        // Nothing was deferred on the described-by side, so there is nothing to rebuild.
        if (nonLatestDescribesLinksMap.size() == 0) {
            return;
        }
        // Gathers the predecessors (entry keys) of deferred links that are not the latest
        // iteration. Latest predecessors need no rework here.
        WTSet nonLatestTargets = new WTHashSet(WTHashSet.getInitialCapacity(nonLatestDescribesLinksMap.size()));
        for (Iterator iterator = nonLatestDescribesLinksMap.values().iterator(); iterator.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
            Iterated nonLatestTarget = (Iterated) entry.getKeyAsPersistable();
            if (!nonLatestTarget.isLatestIteration()) {
                nonLatestTargets.add(nonLatestTarget);
            }
        }

        if (nonLatestTargets.size() == 0) {
            return;
        }

        // Expands the describes role of IteratedDescribeLink from each non-latest predecessor. The
        // result is keyed by predecessor reference, which populateNewLinksDescribedByMap matches
        // against entry keys.
        Map describesLinks = PersistenceServerHelper.expand(nonLatestTargets, "describes", IteratedDescribeLink.class,
                false);
        // No expansion result means there are no describes links to rebuild.
        if (describesLinks == null) {
            return;
        }
        // Starts empty so that the first populate pass takes its direct-copy branch. That pass
        // fills the set with describing objects that are not latest.
        WTSet latestDescribesObjects = new WTHashSet();
        populateNewLinksDescribedByMap(nonLatestDescribesLinksMap, describesLinks, latestDescribesObjects, newLinksMap,
                null);
        // A second pass runs only when some describing objects were not latest. The set is then
        // non-empty, so that pass takes the branch that moves role A to the latest iteration.
        if (latestDescribesObjects.size() > 0) {
            QueryResult result = queryLatestDescribesLinks(latestDescribesObjects);
            // An empty query result ends the method before the second pass.
            if (result.size() == 0) {
                return;
            }
            populateNewLinksDescribedByMap(nonLatestDescribesLinksMap, describesLinks, latestDescribesObjects,
                    newLinksMap, result);
        }
    }

    /**
     * For each expanded predecessor reference, visits every deferred link whose entry key equals
     * it. The mode depends on whether latestDescribesObjects is empty. When it is empty, links
     * whose describing object is latest are duplicated with role B set to the target, and the
     * others are collected. When it is not empty, links whose describing object is not latest are
     * duplicated with role A set to its latest iteration and role B set to the target.
     */
    private static void populateNewLinksDescribedByMap(WTKeyedMap nonLatestDescribesLinksMap,
                                                       Map describesLinks, WTSet latestDescribesObjects,
                                                       WTValuedMap newLinksMap, QueryResult result)
            throws WTException {
        WTSet nonLatestDescribesObjects = new WTHashSet();
        for (Iterator iterator = describesLinks.keySet().iterator(); iterator.hasNext();) {
            ObjectReference previousTargetNonLatest = (ObjectReference) iterator.next();
            for (Iterator iterator1 = nonLatestDescribesLinksMap.entrySet().iterator(); iterator1.hasNext();) {
                WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) iterator1.next();
                IteratedDescribeLink describesLink = (IteratedDescribeLink) entry.getKeyAsPersistable();
                WTValuedMap.WTValuedEntry targetEntry = (WTValuedMap.WTValuedEntry) entry.getValue();
                if (targetEntry.getKey().equals(previousTargetNonLatest)) {
                    if (latestDescribesObjects.size() == 0) {
                        Iterated nonLatestObject = (Iterated) describesLink.getRoleAObject();
                        if (nonLatestObject.isLatestIteration()) {
                            ObjectToObjectLink newLink = (ObjectToObjectLink) describesLink.duplicate();
                            newLink.setRoleBObject(targetEntry.getValueAsPersistable());
                            newLinksMap.put(describesLink, newLink);
                        } else {
                            nonLatestDescribesObjects.add(nonLatestObject);
                        }
                    } else { // replace roleAObject with its latest iteration
                        Iterated nonLatestObject = (Iterated) describesLink.getRoleAObject();
                        if (!nonLatestObject.isLatestIteration()) {
                            // Each matching non-latest describing object is resolved to its latest
                            // iteration by a separate call.
                            Iterated latestObject = VersionControlHelper.getLatestIteration(
                                    nonLatestObject, false);

                            ObjectToObjectLink newLink = (ObjectToObjectLink) describesLink.duplicate();
                            newLink.setRoleAObject(latestObject);
                            newLink.setRoleBObject(targetEntry.getValueAsPersistable());
                            newLinksMap.put(describesLink, newLink);
                        }
                    }
                }
            }
        }
        // The collected objects are added only after both loops, so the emptiness test that picks
        // the mode stays the same for the whole pass.
        latestDescribesObjects.addAll(nonLatestDescribesObjects);
    }

    /**
     * Builds one query per collected object and joins them with UNION ALL. Each query joins the
     * object's class to IteratedDescribeLink on the link's role A id, selects the object's branch
     * id and the link id, applies VersionControlHelper's search condition for that class with
     * true, and keeps rows whose branch id is among all the collected branch ids, not only the
     * current object's.
     */
    private static QueryResult queryLatestDescribesLinks(WTSet latestDescribesObjects)
            throws WTException {
        // Both arrays are filled in the same iteration order, so index i refers to the same object
        // in each.
        long branchSelectVals[] = new long[latestDescribesObjects.size()];
        Class classSelectVals[] = new Class[latestDescribesObjects.size()];
        int i = 0;
        for (Iterator iterator1 = latestDescribesObjects.persistableIterator(); iterator1.hasNext(); i++) {
            Iterated latestDescribesObject = (Iterated) iterator1.next();
            branchSelectVals[i] = latestDescribesObject.getBranchIdentifier();
            classSelectVals[i] = latestDescribesObject.getClass();
        }

        List queries = new ArrayList(classSelectVals.length);
        for (int counter = 0; counter < classSelectVals.length; counter++) {
            QuerySpec qs = new QuerySpec();
            // The class-list indices follow append order and are reused by the select and where
            // clauses below.
            int idx_obToOb = qs.appendClassList(classSelectVals[counter], false);
            int idx_describeLink = qs.appendClassList(IteratedDescribeLink.class, false);
            qs.appendSelect(new ClassAttribute(classSelectVals[counter], "iterationInfo.branchId"),
                    new int[] {idx_obToOb}, false);
            qs.appendSelect(
                    new ClassAttribute(IteratedDescribeLink.class, "thePersistInfo.theObjectIdentifier.id"),
                    new int[] {idx_describeLink}, false);
            qs.appendWhere(new SearchCondition(new ClassAttribute(IteratedDescribeLink.class, "roleAObjectRef.key.id"),
                    "=", new ClassAttribute(classSelectVals[counter], "thePersistInfo.theObjectIdentifier.id")),
                    new int[] {idx_describeLink, idx_obToOb});
            qs.appendAnd();
            qs.appendWhere(VersionControlHelper.getSearchCondition(classSelectVals[counter], true),
                    new int[] {idx_obToOb});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(classSelectVals[counter], "iterationInfo.branchId", branchSelectVals),
                    new int[] {idx_obToOb});
            queries.add(qs);
        }
        // The per-object queries are merged into one statement, so the database is queried once.
        StatementSpec unionAllQuery = VersionControlServerHelper.getStatementSpec(queries, SetOperator.UNION_ALL);
        QueryResult result = PersistenceServerHelper.manager.query(unionAllQuery);
        return result;
    }

    /**
     * Removes describe links from linksMap whose new link points to a target
     * while the other side of the link is not the latest iteration.
     *
     * @param linksMap    map of completed non latest targets and duplicate links
     * @param data        collection of maps
     * @throws WTException
     */
    private static void filterNonLatestOtherSideObjects(WTValuedMap linksMap, NewLinkData data) throws WTException {

        // Only keys that are describe links are checked, so other links in the map are never
        // removed here.
        WTValuedMap filteredLinksMap = getFilteredMap(linksMap, IteratedDescribeLink.class);
        WTCollection obsoleteLinks = new WTHashSet();
        // Access enforcement is off while derived-from objects are read in the checks; the
        // previous setting is restored in the finally block.
        boolean flag = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            for (Iterator iterator = filteredLinksMap.entrySet().iterator(); iterator.hasNext(); ) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                // The entry value is the duplicate built for the key, and the key is the link
                // NewLinkData indexed, so the target lookups below are made with the key.
                IteratedDescribeLink originalLink = (IteratedDescribeLink) entry.getValueAsPersistable();
                IteratedDescribeLink newLink = (IteratedDescribeLink) entry.getKeyAsPersistable();

                // First rule: the duplicate's role A is the role A target while the key link's
                // role B is not latest.
                if (isTargetDescribesWithNonLatestDescribedBy(originalLink, newLink, data.getRoleATarget(newLink))) {
                    obsoleteLinks.add(newLink);
                } else if (isTargetDescribedByWithNonLatestDescribesFromNonLatestCheckout(originalLink, newLink,
                        data.getRoleBTarget(newLink))) {
                    obsoleteLinks.add(newLink);
                }
            }
        } finally {
            SessionServerHelper.manager.setAccessEnforced(flag);
        }

        // Removal happens after the loop. The loop ran over a separate filtered copy, so removing
        // from linksMap does not disturb it.
        Iterator removeLinksIterator = obsoleteLinks.persistableIterator();
        while (removeLinksIterator.hasNext()) {
            linksMap.remove(removeLinksIterator.next());
        }
    }

    private static boolean isTargetDescribedByWithNonLatestDescribesFromNonLatestCheckout(IteratedDescribeLink originalLink,
                                                                                          IteratedDescribeLink newDescribesLink,
                                                                                          Iterated roleBTarget)
            throws WTException {
        // True when the first argument's role B is the role B target, the second argument's role A
        // is not latest, the target has a derived-from object, and that object is not a non-latest
        // checkout.
        return originalLink.getRoleBObject().equals(roleBTarget) &&
                !((Iterated) newDescribesLink.getRoleAObject()).isLatestIteration()
                && VersionControlHelper.getDerivedFrom(roleBTarget) != null
                && !StructCopyLinkUtility.isNonLatestCheckout(
                (Workable) VersionControlHelper.getDerivedFrom(roleBTarget).getObject());
    }

    /**
     * Copies the entries whose keys are instances of linkClass into a new map and leaves linksMap
     * unchanged.
     */
    private static WTValuedMap getFilteredMap(WTValuedMap linksMap, Class<?> linkClass) {
        WTCollection describesLinks = linksMap.wtKeySet().subCollection(linkClass);
        WTValuedMap filteredLinksMap = new WTValuedHashMap(WTValuedHashMap.getInitialCapacity(describesLinks.size()));
        for (Iterator iterator = describesLinks.iterator(); iterator.hasNext(); ) {
            Object key = iterator.next();
            filteredLinksMap.put(key, linksMap.get(key));
        }
        return filteredLinksMap;
    }

    private static boolean isTargetDescribesWithNonLatestDescribedBy(ObjectToObjectLink originalLink,
                                                                     ObjectToObjectLink newDescribesLink,
                                                                     Iterated roleATarget) {
        // True when the first argument is a describe link whose role A is the role A target while
        // the second argument's role B is not latest.
        return originalLink instanceof IteratedDescribeLink && originalLink.getRoleAObject().equals(roleATarget) &&
                !((Iterated) newDescribesLink.getRoleBObject()).isLatestIteration();
    }

    /**
     * Per-call index built once from the predecessor-to-target map and the link collection.
     * getNewLink and its helpers read targets, predecessors and derived-from references from it,
     * and write deferred describe links into its two keyed maps.
     */
    class NewLinkData {
        /**
         * Deferred links, each valued with the predecessor-to-target entry of its target;
         * addNonLatestDescribesToLatestDescribedByLinks resolves them.
         */
        WTKeyedMap describeLinkNonLatestDescribesEntry;// links with fTarget nonlatest describes others
        /**
         * Deferred links valued the same way; addTargetDescribedByToNonLatestDescribesLinks
         * resolves them.
         */
        WTKeyedMap describeLinkNonLatestDescribedByEntry;// links with targets nonlatest described by new targets

        /**
         * Maps each target to its predecessor-to-target entry. It is a plain HashMap, so lookups
         * rely on the targets' equals.
         */
        Map<Iterated, WTValuedMap.WTValuedEntry> targetToEntry;
        /**
         * Filled by derivedFroms for Workable targets, or empty when there are none;
         * getTargetToDerivedFromMap builds it on first use.
         */
        WTValuedMap targetsToDerivedFromMap;// targets as keys,
        WTValuedMap predecessorsToTargetsMap;// predecessors key, newTarget
        // value
        WTValuedMap targetsToPredecessorsMap;// newTarget key, predecessors
        // value
        WTCollection singleRoleIteratedLinks;

        /**
         * Links whose role A object is a predecessor, each mapped to its TargetData.
         */
        WTKeyedMap linkToTargetDataRoleAMap;
        /**
         * Links whose role B object, but not role A object, is a predecessor.
         */
        WTKeyedMap linkToTargetDataRoleBMap;

        private WTKeyedMap getLinkToTargetDataRoleAMap() {
            return linkToTargetDataRoleAMap;
        }

        private WTKeyedMap getLinkToTargetDataRoleBMap() {
            return linkToTargetDataRoleBMap;
        }

        private Map<Iterated, WTValuedMap.WTValuedEntry> getTargetToPredecessorTargetEntryMap() {
            return targetToEntry;
        }

        /**
         *
         * @param predecessorsToTargetsMap
         * @param singleRoleIteratedLinks all single role interated link collection
         * @throws WTException
         */
        public NewLinkData(WTValuedMap predecessorsToTargetsMap, WTCollection singleRoleIteratedLinks)
                throws WTException {
            initializeNewLinkData(predecessorsToTargetsMap, singleRoleIteratedLinks);
        }

        /**
         * Get the target;s roleAObject from the provided link
         * @param currentLink current link whos roleASide we want
         * @return the targe'ts roleA side
         */
        public Iterated getRoleATarget(ObjectToObjectLink currentLink) {
            TargetData targetData = (TargetData) getLinkToTargetDataRoleAMap().get(currentLink);
            return getTarget(targetData);
        }

        /**
         * Get the target;s roleBObject from the provided link
         * @param currentLink current link whos roleBSide we want
         * @return the targe'ts roleB side
         */
        public Iterated getRoleBTarget(ObjectToObjectLink currentLink) {
            TargetData targetData = (TargetData) getLinkToTargetDataRoleBMap().get(currentLink);
            return getTarget(targetData);
        }

        Iterated getTarget(TargetData targetData) {
            if (targetData != null) {
                return targetData.getTarget();
            }
            return null;
        }

        public Iterated getRoleAPredecessor(ObjectToObjectLink currentLink) {
            return getPredecessor((TargetData) getLinkToTargetDataRoleAMap().get(currentLink));
        }

        public Iterated getRoleBPredecessor(ObjectToObjectLink currentLink) {
            return getPredecessor((TargetData) getLinkToTargetDataRoleBMap().get(currentLink));
        }

        Iterated getPredecessor(TargetData targetData) {
            if (targetData != null) {
                return targetData.getPredecessor();
            }
            return null;
        }

        /**
         *
         * @param predecessorsToTargetsMap
         * @param singleRoleIteratedLinks all single role interated link collection
         * @throws WTException
         */
        private void initializeNewLinkData(WTValuedMap predecessorsToTargetsMap,
                                           WTCollection singleRoleIteratedLinks) throws WTException {
            // Order matters: the maps are created first, then targetsToPredecessorsMap is filled,
            // and only after that can getTargetData build TargetData for each link.
            initializeObjects(predecessorsToTargetsMap, singleRoleIteratedLinks);
            populateNonLinkSpecificData(getPredecessorsToTargetsMap());
            populateLinkSpecificData(getSingleRoleIteratedLinks());
        }

        private void populateLinkSpecificData(WTCollection singleRoleIteratedLinks) throws WTException {

            for (Iterator linksIterator = singleRoleIteratedLinks.persistableIterator(); linksIterator.hasNext(); ) {
                ObjectToObjectLink currentLink = (ObjectToObjectLink) linksIterator.next();
                // Role A is tested first, so a link with both sides among the predecessors is
                // recorded only under role A. A link with neither side among them is not recorded,
                // and later lookups for it give null targets.
                if (getPredecessorsToTargetsMap().get(currentLink.getRoleAObjectRef()) != null) {
                    linkToTargetDataRoleAMap.put(currentLink,
                            getTargetData((ObjectReference) currentLink.getRoleAObjectRef()));
                } else if (getPredecessorsToTargetsMap().get(currentLink.getRoleBObjectRef()) != null) {
                    linkToTargetDataRoleBMap.put(currentLink,
                            getTargetData((ObjectReference) currentLink.getRoleBObjectRef()));
                }

            }
        }

        private TargetData getTargetData(ObjectReference currentObjectRef) throws WTException {
            Iterated target = (Iterated) getPredecessorsToTargetsMap().getPersistable(currentObjectRef);
            // Reads the predecessor back through the reverse map filled by
            // populateNonLinkSpecificData. The derived-from value comes from the map built in
            // initializeObjects.
            Iterated predecessor = (Iterated) getTargetsToPredecessorsMap().getPersistable(target);
            Iterated derivedFrom = (Iterated) getTargetToDerivedFromMap().getPersistable(target);
            return new TargetData(target, predecessor, derivedFrom);
        }

        /**
         * Maps each target to its predecessor entry and to its predecessor.
         * @param predecessorTargets current map of predecessor object and its latest target
         * @throws WTException
         */
        private void populateNonLinkSpecificData(WTValuedMap predecessorTargets) throws WTException {

            // If two predecessors share a target, the later entry overwrites the earlier one in
            // both maps.
            for (Iterator iterator = predecessorTargets.entrySet().iterator(); iterator.hasNext(); ) {
                WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) iterator.next();
                Iterated predecessor = (Iterated) entry.getKeyAsPersistable();
                Iterated target = (Iterated) entry.getValueAsPersistable();
                targetToEntry.put(target, entry);
                targetsToPredecessorsMap.put(target, predecessor);
            }
        }

        private void initializeObjects(WTValuedMap predecessorsToTargetsMap, WTCollection singleRoleIteratedLinks)
                throws WTException {
            setPredecessorsToTargetsMap(predecessorsToTargetsMap);
            // Called for its side effect: it builds the derived-from map right after the
            // predecessor map is set, because it reads that map's values.
            getTargetToDerivedFromMap();

            // Both target maps are sized from the predecessor count, since each holds one entry
            // per distinct target.
            int initialCapacity = WTValuedHashMap.getInitialCapacity(getPredecessorsToTargetsMap().size());
            targetToEntry = new HashMap<>(initialCapacity);
            targetsToPredecessorsMap = new WTValuedHashMap(initialCapacity);

            describeLinkNonLatestDescribesEntry = new WTKeyedHashMap();
            describeLinkNonLatestDescribedByEntry = new WTKeyedHashMap();

            setSingleRoleIteratedLinks(singleRoleIteratedLinks);
            // The two role maps are sized from the link count, since each link lands in at most
            // one of them.
            int linkCapacity = WTKeyedHashMap.getInitialCapacity(singleRoleIteratedLinks.size());
            linkToTargetDataRoleAMap = new WTKeyedHashMap(linkCapacity);
            linkToTargetDataRoleBMap = new WTKeyedHashMap(linkCapacity);
        }

        WTCollection getSingleRoleIteratedLinks() {
            return singleRoleIteratedLinks;
        }

        private void setSingleRoleIteratedLinks(WTCollection singleRoleIteratedLinks) {
            this.singleRoleIteratedLinks = singleRoleIteratedLinks;
        }

        void putDescribeLinkNonLatestDescribedByEntry(ObjectToObjectLink link,
                                                      WTValuedMap.WTValuedEntry entry) {
            getDescribeLinkNonLatestDescribedByEntryMap().put(link, entry);
        }

        WTKeyedMap getDescribeLinkNonLatestDescribedByEntryMap() {
            return describeLinkNonLatestDescribedByEntry;
        }

        void putDescribeLinkNonLatestDescribesEntry(ObjectToObjectLink link, WTValuedMap.WTValuedEntry entry) {
            getDescribeLinkNonLatestDescribesEntryMap().put(link, entry);
        }

        WTKeyedMap getDescribeLinkNonLatestDescribesEntryMap() {
            return describeLinkNonLatestDescribesEntry;
        }

        private void setPredecessorsToTargetsMap(WTValuedMap predecessorsToTargetsMap) {
            this.predecessorsToTargetsMap = predecessorsToTargetsMap;
        }

        WTValuedMap getPredecessorsToTargetsMap() {
            return predecessorsToTargetsMap;
        }

        Iterated getPredecessor(ObjectReference currentNonLatestEqRoleB) throws WTException {
            return (Iterated) getTargetsToPredecessorsMap().getPersistable(currentNonLatestEqRoleB);
        }

        WTValuedMap getTargetsToPredecessorsMap() {
            return targetsToPredecessorsMap;
        }

        private void setTargetsToDerivedFromMap(WTValuedMap targetsToDerivedFromMap) {
            this.targetsToDerivedFromMap = targetsToDerivedFromMap;
        }

        /**
         * keyed Iterated, valued ObjectReference; built on first use
         *
         * @throws WTException
         */
        WTValuedMap getTargetToDerivedFromMap() throws WTException {
            // Cached after the first call, so derivedFroms is asked at most once per instance.
            if (targetsToDerivedFromMap != null) {
                return targetsToDerivedFromMap;
            }

            // Only Workable targets are passed to derivedFroms; getDerivedFrom answers for the
            // others from their iteration predecessor.
            WTCollection workables = getPredecessorsToTargetsMap().wtValues().subCollection(Workable.class);
            if (workables.size() > 0) {
                setTargetsToDerivedFromMap(VersionControlHelper.service.derivedFroms(workables));
            } else {
                setTargetsToDerivedFromMap(new WTValuedHashMap(0));
            }

            return targetsToDerivedFromMap;
        }

        ObjectReference getDerivedFrom(Iterated newTarget) throws WTException {
            // Workable targets use the derived-from map; other targets fall back to their
            // iteration's predecessor reference.
            if (newTarget instanceof Workable) {
                return (ObjectReference) getTargetToDerivedFromMap().get(newTarget);
            } else {
                return newTarget.getIterationInfo().getPredecessor();
            }
        }

        /**
         * Returns null for an iteration that is not a target in the map.
         */
        WTValuedMap.WTValuedEntry getPredecessorsToTargetEntry(Iterated newTarget) {
            return (WTValuedMap.WTValuedEntry) getTargetToPredecessorTargetEntryMap().get(newTarget);
        }

    }

    /**
     * Per-link snapshot of one role's target, its predecessor and its derived-from iteration,
     * stored in NewLinkData's role maps.
     */
    class TargetData {
        Iterated _target;
        Iterated _predecessor;
        Iterated _derivedFrom;

        TargetData(Iterated target, Iterated predecessor, Iterated derivedFrom) {
            _target = target;
            _predecessor = predecessor;
            _derivedFrom = derivedFrom;
        }

        Iterated getTarget() {
            return _target;
        }

        Iterated getPredecessor() {
            return _predecessor;
        }

        Iterated getDerivedFrom() {
            return _derivedFrom;
        }
    }
}
