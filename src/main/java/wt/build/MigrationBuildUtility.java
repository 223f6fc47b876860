/*
 * Builds EPM build targets from build sources. It rejects sources or targets that are checked out,
 * private working copies, in a personal cabinet or already built, then groups the sources by
 * master and branch into BuildInfo, MasterBuildInfo and VersionBuildInfo objects tied to their
 * existing BuildRules. Building runs in rounds: each round gives every branch's rule its next
 * source, oldest first, and flags whether the target is built in place or first gets a new
 * superseding iteration. buildTargetsForSource walks the rounds twice inside one transaction, once
 * to collect the targets whose ownership it takes and once, after reset, to run build() per round,
 * then hands ownership back to the recorded owners; build() brackets each round with PRE_BUILD and
 * POST_BUILD events around StandardBuildService.build, and expand() is the query helper that finds
 * links by branch.
 */
package wt.build;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import wt.access.AccessControlHelper;
import wt.access.AccessPermission;
import wt.epm.structure.EPMSrvStructureHelper;
import wt.epm.structure.NavigateCollectors;
import wt.epm.util.EPMQueryHelper;
import wt.epm.util.LinkUtilities;
import wt.fc.BinaryLink;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTObject;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTList;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.folder.Folder;
import wt.folder.FolderEntry;
import wt.folder.FolderHelper;
import wt.folder.Foldered;
import wt.identity.IdentityFactory;
import wt.introspection.ClassInfo;
import wt.introspection.LinkInfo;
import wt.introspection.RoleDescriptor;
import wt.introspection.WTIntrospector;
import wt.org.WTPrincipal;
import wt.ownership.Ownable;
import wt.ownership.OwnershipHelper;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.Transaction;
import wt.query.ClassAttribute;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ManagerServiceFactory;
import wt.util.LocalizableMessageCollection;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.Iterated;
import wt.vc.IterationIdentifier;
import wt.vc.VersionControlHelper;
import wt.vc.VersionIdentifier;
import wt.vc.Versioned;
import wt.vc.config.ConfigSpec;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.WorkInProgressServerHelper;
import wt.vc.wip.Workable;

/**
 * Utilities for building from EPM build sources to build targets.
 */
public class MigrationBuildUtility implements Serializable {

    /**
     * Resource bundle name passed with a buildResource key to each WTException and
     * NoRulesToBuildException raised here.
     */
    private static final String RESOURCE = "wt.build.buildResource";

    private static final String CLASSNAME = StandardBuildService.class.getName();

    public MigrationBuildUtility() {
    }

    /**
     * Validates the sources, builds every round of their rules and returns a map from each build
     * source to the build target its rule ended on, which is the new iteration when one was made.
     * A null collection fails with NULL_ARGUMENT; objects that are not BuildSource are dropped,
     * and if none remain prepareForBuild throws NoRulesToBuildException with an empty list. Each
     * check throws as soon as its list is non-empty, so the shared errBul list is always empty
     * when the next check starts.
     */
    public WTValuedMap buildTargetsForSource(WTCollection buildSources, ConfigSpec configSpec) throws WTException,
        NoRulesToBuildException, WTPropertyVetoException {

        if (buildSources == null) {
            Object[] args = { "sources" };
            throw new WTException(RESOURCE, buildResource.NULL_ARGUMENT, args);
        }

        buildSources = buildSources.subCollection(BuildSource.class);

        // sources should not be checked out
        Persistable buildSource;
        Iterator itr = buildSources.persistableIterator();
        List errBul = new ArrayList();
        List pLst = new ArrayList();
        while (itr.hasNext()) {
            buildSource = (Persistable) itr.next();
            // Because of the else-if, a checked-out source is reported only as checked out, and
            // the private working copy error is raised only when no source is checked out, since
            // the checked-out error is thrown first.
            if (WorkInProgressHelper.isCheckedOut((Workable) buildSource)) {
                errBul.add(((WTObject) buildSource).getDisplayIdentity());
            } else if (WorkInProgressHelper.isPrivateWorkingCopy((Workable) buildSource)) {
                pLst.add(((WTObject) buildSource).getDisplayIdentity());
            }
        }
        if (errBul.size() > 0) {
            Object[] args2 = { new LocalizableMessageCollection(errBul) };
            throw new WTException(RESOURCE, buildResource.CAN_NOT_BUILD_CHECKED_OUT_COPY, args2);
        }

        if (pLst.size() > 0) {
            Object[] args2 = { new LocalizableMessageCollection(pLst) };
            throw new WTException(RESOURCE, buildResource.CAN_NOT_BUILD_PRIVATE_CHECKED_OUT_COPY, args2);
        }
        // sources should not be in Personal Cabinet
        itr = buildSources.persistableIterator();
        while (itr.hasNext()) {
            buildSource = (Persistable) itr.next();
            if (FolderHelper.inPersonalCabinet((FolderEntry) buildSource)) {
                errBul.add(((WTObject) buildSource).getDisplayIdentity());
            }
        }
        if (errBul.size() > 0) {
            Object[] args2 = { new LocalizableMessageCollection(errBul) };
            throw new WTException(RESOURCE, buildResource.CAN_NOT_BUILD_IN_PERSONAL_FOLDER, args2);
        }

        // Navigates from the sources through BuildHistory links at the "built" role; any link
        // found means a source has already been built, and the link's builtBy object is named in
        // the error.
        Object targetSources = EPMSrvStructureHelper.service.expand(buildSources, BuildHistory.class, "built", null,
            new NavigateCollectors.Links(new WTHashSet()));
        itr = ((WTSet) targetSources).persistableIterator();
        BuildHistory bh;
        while (itr.hasNext()) {
            bh = (BuildHistory) itr.next();
            errBul.add(((WTObject) bh.getBuiltBy()).getDisplayIdentity());
        }
        if (errBul.size() > 0) {
            Object[] args2 = { new LocalizableMessageCollection(errBul) };
            throw new WTException(RESOURCE, buildResource.CAN_NOT_BUILD_ALREADY_BUILT, args2);
        }

        // prepareForBuild finds the existing build rules of the sources
        // and fails if there are none

        BuildInfo binf = prepareForBuild(buildSources);

        // Remaining checks need to be made on actual build target for the
        // Operation to proceed
        WTCollection targetList = binf.getBuildTargets();
        // The targets come from the rules found by prepareForBuild, which point at the latest
        // iteration on each target's branch, and they face the same checked-out and personal
        // cabinet checks as the sources.
        itr = targetList.persistableIterator();
        Workable target;
        while (itr.hasNext()) {
            target = (Workable) itr.next();
            if (WorkInProgressHelper.isCheckedOut((Workable) target)) {
                errBul.add(((WTObject) target).getDisplayIdentity());
            }
        }
        if (errBul.size() > 0) {
            Object[] args2 = { new LocalizableMessageCollection(errBul) };
            throw new WTException(RESOURCE, buildResource.CAN_NOT_BUILD_CHECKED_OUT_COPY, args2);
        }
        itr = targetList.persistableIterator();
        while (itr.hasNext()) {
            target = (Workable) itr.next();
            if (FolderHelper.inPersonalCabinet((FolderEntry) target)) {
                errBul.add(((WTObject) target).getDisplayIdentity());
            }
        }
        if (errBul.size() > 0) {
            Object[] args2 = { new LocalizableMessageCollection(errBul) };
            throw new WTException(RESOURCE, buildResource.CAN_NOT_BUILD_IN_PERSONAL_FOLDER, args2);
        }

        // Throws if the user lacks MODIFY on any target, before the transaction starts, so nothing
        // has been changed yet.
        AccessControlHelper.manager.checkAccess(targetList, AccessPermission.MODIFY);
        WTValuedMap targetsToSources = new WTValuedHashMap();
        Transaction tx = null;
        // tx is set to null only after commit, so the finally block rolls back on any exception
        // thrown along the way, including failures inside build().
        try {
            tx = new Transaction();
            tx.start();
            WTKeyedMap rules;
            Iterator key;
            BuildTarget bt;
            WTCollection bsl = new WTArrayList();
            WTCollection builds = new WTArrayList();
            // First pass over the rounds: hasMoreBuildSourcesToBuild both tests and advances every
            // VersionBuildInfo, and next() returns the map it filled. Only targets flagged true,
            // which are built in place, go into bsl for the ownership steps.
            while (binf.hasMoreBuildSourcesToBuild()) {
                builds = new WTArrayList();
                rules = binf.next();
                key = rules.entrySet().iterator();
                while (key.hasNext()) {
                    WTKeyedMap.WTEntry entry = (WTKeyedMap.WTEntry) key.next();
                    bt = ((BuildRule) entry.getKeyAsPersistable()).getBuildTarget();
                    if (((Boolean) entry.getValue()).booleanValue()) {
                        builds.add(bt);
                    }
                }
                bsl.addAll(builds);
            }
            // take ownership of target objects
            WTKeyedHashMap targetObjectPrincipalsMap = new WTKeyedHashMap();
            // Records the current owner of each Ownable target so ownership can be handed back
            // after the build; targets whose owner is null are not recorded.
            itr = bsl.persistableIterator();
            BuildTarget buildTarget;
            while (itr.hasNext()) {
                buildTarget = (BuildTarget) itr.next();
                if (buildTarget instanceof Ownable) {
                    WTPrincipal owner = ((Ownable) buildTarget).getOwnership().getOwner().getPrincipal();
                    if (owner != null) {
                        targetObjectPrincipalsMap.put(buildTarget, owner);
                    }
                }
            }
            // store target objects in txmap for modification validation exemption
            WorkInProgressServerHelper.putInTxMapForValidateModifiable(bsl);

            // The collection returned here is the one later passed to releaseOwnership.
            WTCollection bsl2 = OwnershipHelper.service.takeOwnership(bsl);

            // Required because the first pass left every VersionBuildInfo past its last source;
            // without reset the second loop would run no rounds and nothing would be built.
            binf.reset();
            while (binf.hasMoreBuildSourcesToBuild()) {
                rules = binf.next();
                // Builds this round, which may create new target iterations and repoint the rules
                // at them.
                build(rules, configSpec);

                // The rules are shared objects whose source changes every round, so the
                // source-to-target pairs must be read now, before the next round moves each rule
                // to its next source. A source built under several rules keeps only the target of
                // the last pair put.
                Iterator it = rules.wtKeySet().persistableIterator();
                BuildRule br;
                while (it.hasNext()) {
                    br = (BuildRule) it.next();
                    targetsToSources.put(br.getBuildSource(), br.getBuildTarget());
                }
            }

            // release ownership of target objects
            WTCollection bsl4 = OwnershipHelper.service.releaseOwnership(bsl2);

            // assign ownership of target objects to their primary users
            WTKeyedHashMap principalsTargetObjectsMap = new WTKeyedHashMap();
            // Groups the released targets by the owner recorded before takeOwnership so
            // assignOwnership runs once per principal; targets with no recorded owner are skipped
            // and not reassigned. For example, T1 and T2 owned by P and T3 owned by Q give two
            // assignOwnership calls.
            itr = bsl4.persistableIterator();
            while (itr.hasNext()) {
                buildTarget = (BuildTarget) itr.next();
                if (buildTarget instanceof Ownable) {
                    WTPrincipal p = (WTPrincipal) targetObjectPrincipalsMap.get(buildTarget);
                    if (p == null) {
                        continue;
                    }

                    WTHashSet set = (WTHashSet) principalsTargetObjectsMap.get(p);
                    if (set == null) {
                        set = new WTHashSet();
                        principalsTargetObjectsMap.put(p, set);
                    }
                    set.add(buildTarget);
                }
            }
            Iterator principals = principalsTargetObjectsMap.wtKeySet().persistableIterator();
            while (principals.hasNext()) {
                WTPrincipal p = (WTPrincipal) principals.next();
                WTHashSet objs = (WTHashSet) principalsTargetObjectsMap.get(p);
                OwnershipHelper.service.assignOwnership(objs, p);
            }

            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return targetsToSources;
    }

    /**
     * @param rules
     *            WTKeyedMap
     * @param configSpec
     *            ConfigSpec
     * @throws WTException
     * @return WTCollection
     */
    private WTCollection build(WTKeyedMap rules, ConfigSpec configSpec) throws WTException {
        // Runs one round inside its own transaction: rules flagged false get a new, superseding
        // iteration of their target in the old folder with the old create stamp, the rules are
        // repointed at those iterations, and StandardBuildService.build then builds every rule of
        // the round. Any exception rolls the round back.
        BuildDelegateFactory factory = new BuildDelegateFactory();

        WTCollection results = new WTArrayList();
        // The keys are the BuildRule objects whose sources were set for this round by
        // VersionBuildInfo.next.
        WTCollection targs = rules.wtKeySet();

        Transaction tx = null;
        try {
            tx = new Transaction();
            tx.start();

            // dispatch PRE_BUILD build event
            dispatchPreBuildServiceEvent(targs, configSpec);

            WTCollection oldTargetsToIterate = new WTArrayList();
            WTCollection buildSources = new WTArrayList();

            Iterator rulesItr = rules.entrySet().iterator();

            WTKeyedMap.WTEntry entry;
            BuildTarget bt;
            // buildSources receives the targets of rules flagged true, which are built in place;
            // targets of rules flagged false go to oldTargetsToIterate.
            while (rulesItr.hasNext()) {
                entry = (WTKeyedMap.WTEntry) rulesItr.next();
                bt = ((BuildRule) entry.getKeyAsPersistable()).getBuildTarget();
                if (((Boolean) entry.getValue()).booleanValue()) {
                    buildSources.add(bt);
                } else {
                    oldTargetsToIterate.add(bt);
                }
            }
            try {
                WTValuedMap newTargetValues = new WTValuedHashMap();
                Iterated newTarget = null;
                Iterated oldTarget = null;

                // Only when some target needs a new iteration; otherwise newTargetValues stays
                // empty and no rule is repointed.
                if (oldTargetsToIterate.size() > 0) {
                    WTValuedMap newIterations = VersionControlHelper.service.newIterations(oldTargetsToIterate);

                    for (Iterator i = newIterations.entrySet().iterator(); i.hasNext();) {
                        WTValuedMap.WTValuedEntry te = (WTValuedMap.WTValuedEntry) i.next();
                        oldTarget = (Iterated) te.getKeyAsPersistable();
                        newTarget = (Iterated) te.getValueAsPersistable();

                        if (newTarget instanceof Foldered) {
                            // the new iteration stays in the folder of the old one
                            Folder oldsEntry = FolderHelper.getFolder((Foldered) oldTarget);

                            FolderHelper.assignFolder((Foldered) newTarget, oldsEntry);
                        }
                    }

                    // supersede yields the map from each old target iteration to its new
                    // iteration, which is used below to repoint the rules.
                    newTargetValues = (WTValuedHashMap) VersionControlHelper.service.supersede(newIterations);

                    // keep the create stamp of the old iteration
                    WTKeyedHashMap stampsMap = new WTKeyedHashMap();
                    results = new WTHashSet();
                    for (Iterator i = newTargetValues.entrySet().iterator(); i.hasNext();) {
                        WTValuedMap.WTValuedEntry te = (WTValuedMap.WTValuedEntry) i.next();

                        oldTarget = (Iterated) te.getKeyAsPersistable();
                        newTarget = (Iterated) te.getValueAsPersistable();

                        // Each new iteration is stored with the create stamp of the iteration it
                        // supersedes, through the map handed to PersistenceServerHelper.store.
                        stampsMap.put(newTarget, PersistenceHelper.getCreateStamp(oldTarget));

                        results.add(newTarget);
                    }
                    PersistenceServerHelper.store(results, stampsMap, null);
                }
                results.connectAll(buildSources);

                // point the rules at the new target iterations
                rulesItr = targs.persistableIterator();
                BuildTarget persistable;
                BuildRule rule;
                while (rulesItr.hasNext()) {
                    rule = (BuildRule) rulesItr.next();

                    // Looks up the rule's target among the superseded ones; null means the target
                    // is built in place and the rule keeps it. Example: a rule on T.1 flagged
                    // false sees T.1 superseded by T.2 and now points at T.2.
                    persistable = (BuildTarget) newTargetValues.getPersistable(rule.getBuildTarget());
                    if (persistable != null) {
                        rule.setBuildTarget(persistable);
                    }
                }
            } catch (WTPropertyVetoException e) {
                // A property veto from setBuildTarget is rethrown as a WTException, the only
                // checked exception this method declares.
                throw new WTException(e);
            }

            // Passed empty to StandardBuildService.build and then to the POST_BUILD event, so
            // listeners receive whatever old-to-new target pairs that service records.
            WTKeyedHashMap oldBuildTargetToNewBuildTarget = new WTKeyedHashMap();

            // build the build targets
            WTCollection buildSourcesToDelete = new WTHashSet(rules.wtKeySet());
            // A fresh StandardBuildService builds every rule of this round; its result replaces
            // results and is what build() returns.
            StandardBuildService service = new StandardBuildService();
            results = service.build(buildSourcesToDelete, configSpec, oldBuildTargetToNewBuildTarget);
            // dispatch POST_BUILD build event
            dispatchPostBuildServiceEvent(results, configSpec, oldBuildTargetToNewBuildTarget);

            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
        return results;
    }

    /**
     * @param sourceCollection
     *            WTCollection
     * @throws WTException
     * @return BuildInfo
     */
    private BuildInfo prepareForBuild(WTCollection sourceCollection) throws WTException {

        // Finds the existing rules of the sources and arranges them into a BuildInfo: sources are
        // grouped by master, then by branch in oldest-to-newest order, with one VersionBuildInfo
        // per branch and rule, and targets that already have a build history are marked not to be
        // built in place. Throws NoRulesToBuildException naming every source when no rule is
        // found.
        WTCollection existingRules = new WTHashSet();

        // traverse the legacy subclasses of BuildRule
        Iterator ci = DatabaseInfoUtilities.getValidSubClassInfos(BuildRule.class).iterator();
        while (ci.hasNext()) {
            // expand matches rules by the branch of each source, not the exact iteration, and
            // joins only the latest iteration of each rule's target, so a rule found this way
            // points at the current target iteration.
            existingRules.addAll((WTSet) expand(sourceCollection, ((ClassInfo) ci.next()).getBusinessClass(),
                "buildTarget", true, true));
        }

        // Also reached when no sources are left after filtering, since expand returns an empty set
        // for empty input; the error then lists no objects.
        if (existingRules.size() == 0) {
            List oids = new ArrayList();
            Iterator itr = sourceCollection.persistableIterator();
            while (itr.hasNext()) {
                oids.add(IdentityFactory.getDisplayIdentity((BuildSource) itr.next()));
            }

            Object[] args = { new LocalizableMessageCollection(oids) };

            throw new NoRulesToBuildException(RESOURCE, buildResource.NOTHING_TO_BUILD, args);
        }

        // a new set of contains unique objects -
        // adding allows for sets to be compared based upon .equals (oids) and hashCode
        Set ruleSources = new WTHashSet(sourceCollection.size(), 2);
        ruleSources.addAll(sourceCollection);

        // After the two loops below, unconnected holds exactly the sources that are the build
        // source of at least one found rule, and the rest are dropped. Example: sources A, B and C
        // with rules on A and C leave ruleSources holding B and unconnected holding A and C. This
        // ties every branch created below to some rule, so each branch VersionBuildInfo receives a
        // rule in the rule loop.
        WTSet unconnected = new WTHashSet(sourceCollection);
        Iterator itr = existingRules.persistableIterator();
        while (itr.hasNext()) {
            ruleSources.remove(((BuildRule) itr.next()).getBuildSource());
        }
        itr = sourceCollection.persistableIterator();
        BuildSource source;
        while (itr.hasNext()) {
            source = (BuildSource) itr.next();
            if (ruleSources.contains(source)) {
                unconnected.remove(source);
            }
        }

        // Groups the kept sources by master reference, so each entry holds every selected
        // iteration of one master.
        WTKeyedMap lineageToSources = new WTKeyedHashMap();
        itr = unconnected.persistableIterator();
        while (itr.hasNext()) {
            Iterated newSource = (Iterated) itr.next();
            ObjectReference oRef = newSource.getMasterReference();
            WTSet versions = (WTSet) lineageToSources.get(oRef);
            if (versions == null) {
                versions = new WTHashSet();
                lineageToSources.put(oRef, versions);
            }
            versions.add(newSource);
        }

        Map sourceToMasterInfo = new WTKeyedHashMap();
        Map branchToVersionInfo = new HashMap();
        WTSet newMasterSources = new WTHashSet();
        ObjectReference oRef;
        WTList tempV;
        WTSet po;
        for (Iterator it1 = lineageToSources.entrySet().iterator(); it1.hasNext();) {
            Map.Entry me = (Map.Entry) it1.next();
            oRef = (ObjectReference) me.getKey();
            po = (WTSet) me.getValue();

            // branch ordering
            Vector oit = orderedIterationsOf(po);
            Map vInfo = new HashMap();
            Vector sit = new Vector();
            Long branchId;
            WTList iterArray;
            Iterated iterated;
            // oit runs roughly newest first, so walking it backwards adds each branch's iterations
            // oldest to newest, and sit records branch ids in the order they are first met from
            // that oldest end. For example, an ordered list of B.1, A.2, A.1 gives the branch
            // lists A.1, A.2 and B.1, and the latest build source of the first is A.2.
            for (int i = oit.size() - 1; i >= 0; i--) {
                iterated = (Iterated) oit.get(i);
                branchId = new Long(VersionControlHelper.getBranchIdentifier(iterated));
                iterArray = (WTList) vInfo.get(branchId);
                if (iterArray == null) {
                    iterArray = new WTArrayList();
                    vInfo.put(branchId, iterArray);
                    sit.add(branchId);
                }
                iterArray.add(iterated);
            }

            List modulesTemp = new ArrayList();
            VersionBuildInfo vbi;
            for (int i = 0; i < sit.size(); i++) {
                branchId = (Long) sit.get(i);
                tempV = (WTList) vInfo.get(branchId);
                vbi = new VersionBuildInfo(tempV);
                // branchToVersionInfo is keyed by branch id alone and shared by all masters; the
                // rule loop below uses it to find the VersionBuildInfo of each rule's source.
                branchToVersionInfo.put(branchId, vbi);
                modulesTemp.add(vbi);
            }
            MasterBuildInfo masterInfo = new MasterBuildInfo(modulesTemp);
            sourceToMasterInfo.put(oRef, masterInfo);
            newMasterSources.addAll(masterInfo.getLatestBuildSources());
        }
        Map buildTargetMap = new WTKeyedHashMap();

        itr = existingRules.persistableIterator();
        // create Version BuildInfos for BuildRules
        while (itr.hasNext()) {
            BuildRule br = (BuildRule) itr.next();
            BuildSource bs = br.getBuildSource();
            VersionBuildInfo vbi = (VersionBuildInfo) branchToVersionInfo.get(new Long(VersionControlHelper
                .getBranchIdentifier((Iterated) bs)));
            // A branch whose VersionBuildInfo already holds a rule gets a second VersionBuildInfo
            // over the same source list for this rule, added to its master, so each rule walks the
            // branch's sources with its own index. buildTargetMap maps each rule's target to its
            // VersionBuildInfo for the history check below.
            if (vbi.getBuildRule() != null) {
                VersionBuildInfo vinf = new VersionBuildInfo(vbi.getBuildSources());
                vinf.setBuildRule(br);
                buildTargetMap.put(vinf.getBuildTarget(), vinf);
                ((MasterBuildInfo) sourceToMasterInfo.get(((Iterated) bs).getMasterReference())).add(vinf);
            } else {
                vbi.setBuildRule(br);
                buildTargetMap.put(vbi.getBuildTarget(), vbi);
            }
        }

        // Built from the masters of sourceToMasterInfo, which now include the extra
        // VersionBuildInfo objects added above.
        BuildInfo buildInfo = new BuildInfo(sourceToMasterInfo.values());

        // targets that already have a build history are not built locally
        WTList targetsL = buildInfo.getBuildTargets();
        // Targets found in BuildHistory links at the builtBy role have their VersionBuildInfo set
        // not to build in place, so even their first round creates a new target iteration.
        Object targetMap = EPMSrvStructureHelper.service.expand(targetsL, BuildHistory.class, "builtBy", null,
            new NavigateCollectors.Links(new WTHashSet()));

        itr = ((WTSet) targetMap).persistableIterator();
        BuildHistory bh;
        VersionBuildInfo vinf;
        while (itr.hasNext()) {
            bh = (BuildHistory) itr.next();
            // The link's role B reference is the key into buildTargetMap; a null result is
            // ignored.
            vinf = (VersionBuildInfo) buildTargetMap.get(bh.getRoleBObjectRef());
            if (vinf != null) {
                vinf.setBuildLocally(false);
            }
        }
        return buildInfo;
    }

    /**
     * Returns, as a WTSet, the links of roleClass whose column for the role opposite roleBrole
     * holds the branch id of any input object, so any iteration on an input branch matches. With
     * restrictToBranch each link is joined to the latest iteration on the branch it references in
     * the roleBrole role, and that object is set on the link; queryOnServer picks the server-side
     * query over PersistenceHelper.manager.find. Empty input returns an empty set without
     * querying.
     */
    protected Object expand(WTCollection theObjects, Class roleClass, String roleBrole, boolean restrictToBranch,
        boolean queryOnServer) throws WTException {
        if (theObjects.size() == 0) {
            return new WTHashSet();
        }

        LinkInfo linkInfo = WTIntrospector.getLinkInfo(roleClass);
        RoleDescriptor startRole = linkInfo.getRole(roleBrole);
        RoleDescriptor endRole = startRole.getOtherRole();
        // which is true when the input objects sit on role A, since they are matched on the role
        // opposite roleBrole; it picks both the filtered column and the side the joined object is
        // set on.
        boolean which = endRole.equals(linkInfo.getRoleA());
        QuerySpec qs = new QuerySpec();
        int linkIndex = qs.addClassList(roleClass, true);

        // expand if start object is either roleA or RoleB of link
        qs.appendWhere(EPMQueryHelper.buildExpression(roleClass, which ? "roleAObjectRef.key.branchId"
            : "roleBObjectRef.key.branchId", EPMQueryHelper.extractBranchIds(theObjects)), new int[] { linkIndex });

        // The joined class is the valid class of the roleBrole role, the side away from the input
        // objects.
        Class endClass = startRole.getValidClass();
        if (restrictToBranch) {
            // join the other role on its branch, latest iteration only
            int endIndex = qs.addClassList(endClass, true);
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(new ClassAttribute(endClass, "iterationInfo.branchId"), "=",
                new ClassAttribute(roleClass, which ? "roleBObjectRef.key.branchId" : "roleAObjectRef.key.branchId")),
                new int[] { endIndex, linkIndex });
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(endClass, "iterationInfo.latest", "TRUE"), new int[] { endIndex });
        }

        WTSet links = new WTHashSet();
        QueryResult resultSet;
        if (queryOnServer) {
            resultSet = PersistenceServerHelper.manager.query(qs);
        } else {
            resultSet = PersistenceHelper.manager.find(qs);
        }
        Persistable next[];
        BinaryLink rlink;
        Persistable robj;
        while (resultSet.hasMoreElements()) {
            // With the join each row holds the link then the joined object; without it only the
            // link at index 0 is read.
            if (restrictToBranch) {
                next = (Persistable[]) resultSet.nextElement();
                rlink = (BinaryLink) next[0];
                robj = (Persistable) next[1];
                if (which) {
                    rlink.setRoleBObject(robj);
                } else {
                    rlink.setRoleAObject(robj);
                }
                links.add(rlink);
            } else {
                links.add((BinaryLink) ((Persistable[]) resultSet.nextElement())[0]);
            }
        }

        // Hands the links, the name of the role on the input side and the input objects to
        // LinkUtilities.inflateRoleObjects before returning them.
        LinkUtilities.inflateRoleObjects(links, roleClass, endRole.getName(), theObjects);
        return links;
    }

    /**
     * Holds the build information of all masters in a build.
     */
    class BuildInfo {
        /**
         * The MasterBuildInfo objects of this build, one per master, taken from the values of
         * prepareForBuild's map.
         */
        Collection mastersBuildInfos;

        /**
         * Rules and flags of the current round, rebuilt by each hasMoreBuildSourcesToBuild call
         * and returned by next().
         */
        WTKeyedMap map;

        BuildInfo(Collection masterBuildInfos) {
            this.mastersBuildInfos = masterBuildInfos;
        }

        /**
         * One target per VersionBuildInfo, gathered master by master.
         */
        WTList getBuildTargets() {
            Iterator itr = mastersBuildInfos.iterator();
            WTList list = new WTArrayList();
            while (itr.hasNext()) {
                list.addAll((WTCollection) ((MasterBuildInfo) ((MasterBuildInfo) itr.next())).getBuildTargets());
            }
            return list;
        }

        WTList getLatestBuildSources() {
            Iterator itr = mastersBuildInfos.iterator();
            WTList list = new WTArrayList();
            while (itr.hasNext()) {
                list.addAll(((MasterBuildInfo) itr.next()).getLatestBuildSources());
            }
            return list;
        }

        /**
         * Advances every master that still has sources and merges their round maps into map, so
         * the call both tests and moves to the next round; calling it twice skips a round. Returns
         * false once every VersionBuildInfo has handed out all its sources, leaving map empty.
         */
        boolean hasMoreBuildSourcesToBuild() throws WTPropertyVetoException {

            boolean hasMore = false;
            map = new WTKeyedHashMap();
            Iterator itr = mastersBuildInfos.iterator();
            while (itr.hasNext()) {
                MasterBuildInfo minf = (MasterBuildInfo) itr.next();
                if (minf.hasMoreToBuild()) {
                    map.putAll(minf.next());
                    hasMore = true;
                }
            }
            return hasMore;
        }

        /**
         * Only returns the map filled by the last hasMoreBuildSourcesToBuild call; it does not
         * advance.
         */
        WTKeyedMap next() {
            return map;
        }

        /**
         * Puts every VersionBuildInfo back at its first source so the rounds can be walked again.
         */
        public void reset() {
            Iterator itr = mastersBuildInfos.iterator();
            while (itr.hasNext()) {
                MasterBuildInfo minf = (MasterBuildInfo) itr.next();
                minf.reset();
            }
        }
    }

    /**
     * Holds the VersionBuildInfo objects of one master, one per branch plus one per extra rule on
     * a branch, and combines their rounds.
     */
    class MasterBuildInfo {
        private Collection versionsBuildInfo;

        MasterBuildInfo(Collection versionBuildInfos) {
            versionsBuildInfo = versionBuildInfos;
        }

        MasterBuildInfo() {
            versionsBuildInfo = new ArrayList();
        }

        void add(VersionBuildInfo vbi) {
            versionsBuildInfo.add(vbi);
        }

        WTList getBuildTargets() {
            Iterator itr = versionsBuildInfo.iterator();
            WTList list = new WTArrayList();
            while (itr.hasNext()) {
                list.add(((VersionBuildInfo) itr.next()).getBuildTarget());
            }
            return list;
        }

        WTList getLatestBuildSources() {
            Iterator itr = versionsBuildInfo.iterator();
            WTList list = new WTArrayList();
            while (itr.hasNext()) {
                list.add(((VersionBuildInfo) itr.next()).getLatestBuildSource());
            }
            return list;
        }

        /**
         * True when any VersionBuildInfo still has a source; an empty list means nothing to build.
         */
        boolean hasMoreToBuild() {

            if (versionsBuildInfo.size() == 0) {
                return false;
            }
            Iterator itr = versionsBuildInfo.iterator();
            while (itr.hasNext()) {
                VersionBuildInfo vbi = (VersionBuildInfo) itr.next();
                if (vbi.hasMoreBuildSourcesToBuild()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Merges the round maps of every VersionBuildInfo that still has a source into the first
         * such map, advancing each by one source. Returns null when none has a source, which
         * BuildInfo avoids by calling hasMoreToBuild first.
         */
        WTKeyedMap next() throws WTPropertyVetoException {
            WTKeyedMap map = null;

            Iterator itr = versionsBuildInfo.iterator();
            while (itr.hasNext()) {
                VersionBuildInfo vbi = (VersionBuildInfo) itr.next();
                if (vbi.hasMoreBuildSourcesToBuild()) {
                    if (map == null) {
                        map = vbi.next();
                    } else {
                        map.putAll(vbi.next());
                    }
                }
            }
            return map;
        }

        public void reset() {
            Iterator itr = versionsBuildInfo.iterator();
            while (itr.hasNext()) {
                VersionBuildInfo ext = (VersionBuildInfo) itr.next();
                ext.reset();
            }
        }
    }

    /**
     * Pairs one BuildRule with the sources of one branch, oldest first, and hands the rule one
     * source per round by setting its build source.
     */
    class VersionBuildInfo {
        /**
         * Index of the next source to hand out; after a round it equals the count of sources
         * already given.
         */
        private int sourceIndex = 0;

        private WTList sources;

        /**
         * Array copy of sources taken at construction, read by index as the rounds advance.
         */
        private BuildSource[] sourceArray;

        private BuildRule buildRule;

        // set to false if the build target already has a build history
        boolean buildLocally = true;

        public void reset() {
            sourceIndex = 0;
        }

        VersionBuildInfo(WTList buildSources) {
            this.sources = buildSources;
            sourceArray = (BuildSource[]) sources.toArray(new BuildSource[] {});
        }

        /**
         * The last element of the oldest-to-newest list, so the newest source of the branch;
         * prepareForBuild creates a branch list only when adding an iteration to it, so the array
         * is not empty there.
         */
        BuildSource getLatestBuildSource() {
            return sourceArray[sourceArray.length - 1];
        }

        WTList getBuildSources() {
            return sources;
        }

        private boolean hasMoreBuildSources() {
            if (sourceIndex < sourceArray.length) {
                return true;
            }
            return false;
        }

        private BuildSource nextBuildSource() {
            return sourceArray[sourceIndex++];
        }

        boolean hasMoreBuildSourcesToBuild() {
            return hasMoreBuildSources();
        }

        WTKeyedMap next() throws WTPropertyVetoException {
            WTKeyedMap map = new WTKeyedHashMap();

            // Java evaluates the put arguments left to right, so getBuildRuleToBuild advances
            // sourceIndex before buildLocally() reads it. Example with sources s1 and s2 and the
            // flag true: the first call maps the rule, now on s1, to true; the second maps it, now
            // on s2, to false.
            map.put(getBuildRuleToBuild(), new Boolean(buildLocally()));

            return map;
        }

        /**
         * Moves the shared rule to the next source and returns it, so every round reuses the same
         * BuildRule object; returns null when the sources are used up.
         */
        private BuildRule getBuildRuleToBuild() throws WTPropertyVetoException {
            if (hasMoreBuildSources()) {
                buildRule.setBuildSource(nextBuildSource());

                return buildRule;
            }
            return null;
        }

        BuildRule getBuildRule() {
            return buildRule;
        }

        BuildTarget getBuildTarget() {
            return buildRule.getBuildTarget();
        }

        void setBuildRule(BuildRule buildRule) {
            this.buildRule = buildRule;
        }

        void setBuildLocally(boolean f) {
            buildLocally = f;
        }

        /**
         * Only the round that handed out the first source can build in place, and only if no build
         * history was found; every later source yields false, so build() gives the target a new
         * iteration.
         */
        private boolean buildLocally() {
            if (sourceIndex <= 1) {
                return buildLocally;
            }
            return false;
        }
    }

    // /////////////////////////////////////////////////////
    // Private Helper Methods
    // /////////////////////////////////////////////////////

    private Vector orderedIterationsOf(WTCollection branchSources) throws WTException {

        // Orders the given iterations roughly newest first by insertion: each one goes before the
        // first listed item it follows, judged by predecessor or iteration series on the same
        // branch, or by version series and then branch id across branches, and anything not placed
        // is appended. Example on one branch with input order 1, 3, 2: the list starts as 1, then
        // 3 goes ahead of 1, then 2 goes ahead of 1, giving 3, 2, 1.
        Vector otemp = new Vector();

        if (branchSources.size() > 0) {
            Iterator sit = branchSources.persistableIterator();
            Object ssit = null;
            Iterated source1;
            Iterated source2;
            IterationIdentifier source1Iter;
            IterationIdentifier source2Iter;
            boolean inserted;

            int i;
            source1 = (Iterated) sit.next();
            otemp.add(source1);
            while (sit.hasNext()) {
                inserted = false;
                source1 = (Iterated) sit.next();
                // An iteration with no predecessor starts its history, so it skips the comparisons
                // and is appended at the end.
                if (source1.getIterationInfo().getPredecessor().getKey() != null) {
                    for (i = 0; i < otemp.size(); i++) {
                        source2 = (Iterated) otemp.elementAt(i);
                        if (source1.getIterationInfo().getBranchId() == source2.getIterationInfo().getBranchId()) {
                            source1Iter = source1.getIterationInfo().getIdentifier();
                            source2Iter = source2.getIterationInfo().getIdentifier();

                            // An iteration goes directly ahead of its own predecessor.
                            if (source1.getIterationInfo().getPredecessor().getKey().equals(
                                PersistenceHelper.getObjectIdentifier(source2))) {
                                // insert here
                                otemp.insertElementAt(source1, i);
                                inserted = true;
                                break;
                            } else if (source1Iter.getSeries().greaterThan(source2Iter.getSeries())) {
                                // insert here
                                otemp.insertElementAt(source1, i);
                                inserted = true;
                                break;
                            }
                        } else {
                            // Across branches, Versioned objects compare version series first,
                            // then branch id when the series match; other objects compare branch
                            // id alone.
                            if ((source1 instanceof Versioned) && (source2 instanceof Versioned)) {
                                VersionIdentifier source1Versid = VersionControlHelper
                                    .getVersionIdentifier((Versioned) source1);
                                VersionIdentifier source2Versid = VersionControlHelper
                                    .getVersionIdentifier((Versioned) source2);

                                if (source1Versid.getSeries().greaterThan(source2Versid.getSeries())) {
                                    otemp.insertElementAt(source1, i);
                                    inserted = true;
                                    break;
                                } else if ((source1Versid.getSeries().equals(source2Versid.getSeries()))
                                    && (source1.getIterationInfo().getBranchId() > (source2.getIterationInfo()
                                        .getBranchId()))) {
                                    otemp.insertElementAt(source1, i);
                                    inserted = true;
                                    break;
                                }
                            } else if (source1.getIterationInfo().getBranchId() > source2.getIterationInfo()
                                .getBranchId()) {
                                otemp.insertElementAt(source1, i);
                                inserted = true;
                                break;
                            }
                        }
                    }
                }

                if (!inserted) {
                    otemp.add(source1);
                }
            }
        }
        return otemp;
    }

    /**
     * Sends PRE_BUILD with the targets of the given rules as a vetoable event; if dispatch throws,
     * build() rolls its transaction back and the exception propagates.
     */
    private void dispatchPreBuildServiceEvent(WTCollection sources, ConfigSpec configSpec) throws WTException {
        // convert rules to targets
        Iterator targets = sources.persistableIterator();
        WTHashSet targetSet = new WTHashSet();
        BuildRule br;
        while (targets.hasNext()) {
            br = (BuildRule) targets.next();
            targetSet.add(br.getBuildTarget());
        }

        ManagerServiceFactory.getDefault().dispatchVetoableEvent(
            new BuildServiceEvent("PRE_BUILD", targetSet, configSpec),
            BuildServiceEvent.generateEventKey("PRE_BUILD"));
    }

    /**
     * Sends POST_BUILD with the built targets and the old-to-new target map filled by
     * StandardBuildService.build; it is dispatched before build() commits, so an exception here
     * still rolls the round back.
     */
    private void dispatchPostBuildServiceEvent(WTCollection targets, ConfigSpec configSpec,
        WTKeyedMap oldBuildTargetToNewBuildTarget) throws WTException {

        ManagerServiceFactory.getDefault().dispatchVetoableEvent(
            new BuildServiceEvent("POST_BUILD", targets, configSpec, oldBuildTargetToNewBuildTarget),
            BuildServiceEvent.generateEventKey("POST_BUILD"));
    }
}
