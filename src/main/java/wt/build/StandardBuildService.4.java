package wt.build;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import wt.enterprise.Master;
import wt.enterprise.RevisionControlled;
import wt.epm.util.EPMHelper;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;
import wt.iba.value.IBAHolder;
import wt.introspection.ClassInfo;
import wt.method.MethodContext;
import wt.occurrence.UsesOccurrence;
import wt.pds.DatabaseInfoUtilities;
import wt.pom.Transaction;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.Versioned;

/**
 * Service that builds target masters from build rules and files stored build links in several
 * tables held in the MethodContext. Those tables are looked up by fixed string names and must
 * already be in the context; none is created here. Each persistence call runs with the
 * "BuildableObjectKey" entry set and removes it in a finally block, so the entry never outlives
 * the call, even on an exception.
 */
public class StandardBuildService extends StandardManager implements BuildService, Serializable {

    private static final EPMLogger logger =
            EPMLogger.getLogger(StandardBuildService.class);


    @Override
    public WTCollection buildTargetMaster(WTCollection targetMasters)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace("Entering buildTargetMaster with targetMasters = " + targetMasters);
        }

        if (targetMasters == null) {
            throw new WTException("wt.build.buildResource",
                                  "0",
                                  new Object[] { "targetMasters" });
        }

        HashMap results = new HashMap();
        // Every element is checked before any query runs, so one element that is not both a Master
        // and an IBAHolder fails the whole call with nothing built. The two failures use different
        // message keys.
        for (Iterator it = targetMasters.persistableIterator();
             it.hasNext(); ) {
            Object obj = it.next();

            if (!(obj instanceof Master)) {
                throw new WTException("wt.build.buildResource",
                                      "31",
                                      null);
            }

            if (!(obj instanceof IBAHolder)) {
                throw new WTException("wt.build.buildResource",
                                      "30",
                                      null);
            }
        }

        BuildDelegateFactory factory = new BuildDelegateFactory();
        // Every valid BuildRule subclass is searched, not just BuildRule itself, so rules of all
        // concrete rule types are found.
        Collection clinfo = DatabaseInfoUtilities.getValidSubClassInfos(BuildRule.class);
        QueryResult qr = new QueryResult();
        WTSet targetMasterSet = new WTHashSet(targetMasters);
        QueryResult qrvo2 = VersionControlHelper.service.allVersionsOf(targetMasterSet,
                Versioned.class);

        if (logger.isDebugEnabled()) {
            logger.debug("allVersionsOfTargets = "
                         + (new WTHashSet(qrvo2)));
        }


        // Each rule subclass is expanded from all versions of the targets through the
        // "buildSource" role, and the hits are appended into one result. A new set is built from
        // the same version list for each subclass.
        for ( Iterator it = clinfo.iterator(); it.hasNext(); ) {
            ClassInfo ci = (ClassInfo) it.next();
            Class cls = ci.getBusinessClass();
            WTSet links = new WTHashSet(qrvo2.getObjectVectorIfc().getVector());
            QueryResult qr_temp = EPMHelper.toQueryResult(BuildServiceUtility.expand(links,
                                                        cls,
                                                        "buildSource",
                                                        null,true,true));
            qr.getObjectVectorIfc().append(qr_temp.getObjectVectorIfc());
        }

        // Having no rules at all is an error. It is not an empty result.
        if(qr.size() < 1) {
            throw new WTException("wt.build.buildResource",
                                  "33",
                                  null);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("allBuildRules = " + new WTHashSet(qr));
        }
        
        // Rules are grouped by delegate so each delegate gets one call with all of its rules.
        // HashMap order is unspecified, so the order of delegate calls is not fixed.
        for (; qr.hasMoreElements();) {
            BuildRule br = (BuildRule) qr.nextElement();
            BuildDelegate bd = factory.getBuildDelegate(br);
            Vector v = (Vector) results.get(bd);
            if (v == null) {
                v = new Vector();
                results.put(bd, v);
            }
            v.addElement(br);
        }

        WTCollection retvals = new WTHashSet();
        Transaction tr = null;
        // All delegate builds and the final modify share one transaction. tr is set to null only
        // after commit, so the finally block rolls back exactly when something threw before
        // commit.
        try {
            tr = new Transaction();
            tr.start();
            for (Iterator it = results.keySet().iterator(); it.hasNext(); ) {
                BuildDelegate result_bd = (BuildDelegate) it.next();
                Vector v = (Vector) results.get(result_bd);
                QueryResult delegate_result =
                        result_bd.buildTargetMaster((BuildRule[]) v.toArray(new BuildRule[] {}));    
                retvals.addAll(delegate_result.getObjectVectorIfc().getVector());
            }
            targetMasters.connectAll(retvals, false);
            try
            {
                // The marker entry must be present while retvals is modified, and it is removed
                // even if modify throws.
                MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
                PersistenceHelper.manager.modify(retvals);
            }
            finally
            {
                MethodContext.getContext().remove("BuildableObjectKey");
            }
            tr.commit();
            tr = null;
        }
        finally {
            if (tr != null) {
                tr.rollback();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace("leaving buildTargetMaster with result = " + retvals);
        }

        return retvals;
    }


    @Override
    public QueryResult buildTargetMasterForSourceMaster(BuildSourceMaster[] sourceMasters)
        throws WTException {

        if (logger.isTraceEnabled()) {
            logger.trace("Entering buildTargetMasterForSourceMaster with sourceMasters = " + sourceMasters);
        }

        if (sourceMasters == null) {
            throw new WTException("wt.build.buildResource",
                                  "0",
                                  new Object[] { "sourceMasters" });
        }

        // An empty array passes these checks.
        for (int i = 0; i < sourceMasters.length; i++) {
            BuildSourceMaster ss = sourceMasters[i];

            if (!(ss instanceof Master)) {
                throw new WTException("wt.build.buildResource",
                                      "29",
                                      null);
            }
            if (!(ss instanceof IBAHolder)) {
                throw new WTException("wt.build.buildResource",
                                      "28",
                                      null);
            }
        }

        // The set drops duplicate source masters before their versions are looked up.
        WTSet bldSources = new WTHashSet(Arrays.asList(sourceMasters));
        QueryResult qrvo2 = VersionControlHelper.service.allVersionsOf(bldSources,
                                                                      Versioned.class);

        if (logger.isDebugEnabled()) {
            logger.debug("allVersionsOfSource = " + qrvo2);

        }

        Collection clinfo = DatabaseInfoUtilities.getValidSubClassInfos(BuildRule.class);
        QueryResult qr = new QueryResult();
        for (Iterator it = clinfo.iterator(); it.hasNext();) {
            ClassInfo ci = (ClassInfo) it.next();
            Class cls = ci.getBusinessClass();
            WTSet links = new WTHashSet(qrvo2.getObjectVectorIfc().getVector());
            // This uses the "buildTarget" role and the flag false, where buildTargetMaster uses
            // "buildSource" and true.
            QueryResult qr_temp = EPMHelper.toQueryResult(BuildServiceUtility.expand(links,
                                                         cls,
                                                         "buildTarget",
                                                         null,true, false));
            qr.getObjectVectorIfc().append(qr_temp.getObjectVectorIfc());
        }

        if (logger.isDebugEnabled()) {
            logger.debug("allBuildRules = " + (new WTHashSet(qr)));
        }
        BuildDelegateFactory factory = new BuildDelegateFactory();
        WTSet tempBldTarget = new WTHashSet();

        // This is the first pass over qr. It only collects the distinct build targets.
        for (; qr.hasMoreElements(); ) {
            BuildRule br = (BuildRule) qr.nextElement();
            tempBldTarget.add(br.getBuildTarget());
        }
        // Rewinds qr for the second pass further down. Without it that loop would see no rules and
        // the call would always fail with message "32".
        qr.reset();

        if (logger.isDebugEnabled()) {
            logger.debug("BuildTargets = " + tempBldTarget);
        }

        // The delegate map is requested only when there is at least one target.
        if (!tempBldTarget.isEmpty()) {
            Map bldtrgtdel = factory.getBuildTargetDelegateMap((BuildTarget[]) tempBldTarget.toArray(new BuildTarget[] {}));
            for (Iterator it = bldtrgtdel.keySet().iterator(); it.hasNext(); ) {
                BuildTargetDelegate bd = (BuildTargetDelegate) it.next();
                Object[] filterobjs = (Object[]) bldtrgtdel.get(bd);
                // Each delegate returns the targets to drop from its own share. Filtering can only
                // shrink the set; it never adds targets.
                tempBldTarget.removeAll(bd.filterBuildTargets(new WTHashSet(Arrays.asList(filterobjs))));
            }

        }
        if (logger.isDebugEnabled()) {
            logger.debug("BuildTargets after filtering = " + tempBldTarget);
        }
        // now filter out the rules not containing buildtargets from tempBldTarget
        QueryResult buildRules = new QueryResult();
        // Only rules whose target survived filtering are kept.
        for (; qr.hasMoreElements(); ) {
            BuildRule br = (BuildRule) qr.nextElement();
            if (tempBldTarget.contains(br.getBuildTarget())) {
                buildRules.getObjectVectorIfc().addElement(br);
            }
        }

        // Having no rule left after filtering is an error, reported with a different key than in
        // buildTargetMaster.
        if(buildRules.size() < 1) {
            throw new WTException("wt.build.buildResource",
                                  "32",
                                  null);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("buildRules = " + new WTHashSet(buildRules));
        }

        // buildRules is a queryresult containing build target rules. Get the masters of the build targets
        HashMap targetMasters = new HashMap();
        // Target masters are keyed by object id, so a master reached through several rules or
        // versions is built once. Masters that are not BuildTargetMaster are skipped without
        // error.
        for (; buildRules.hasMoreElements(); ) {
            BuildRule br = (BuildRule) buildRules.nextElement();
            RevisionControlled rc = (RevisionControlled) br.getBuildTarget();
            Master mast = (Master) rc.getMaster();
            if (mast instanceof BuildTargetMaster) {
                Long id = new Long(PersistenceHelper.getObjectIdentifier(mast).getId());
                targetMasters.put(id, mast);
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("targetMasters = " + targetMasters);
        }

        QueryResult result = buildTargetMaster((BuildTargetMaster[]) targetMasters.values().toArray(new BuildTargetMaster[] {}));

        if (logger.isTraceEnabled()) {
            logger.trace("leaving buildTargetMasterForSourceMaster with result = " + new WTHashSet(result));
        }

        return result;
    }


    @Override
    public QueryResult buildTargetMasterForSourceMaster(BuildSourceMaster sourceMaster)
        throws WTException {

        // A null is rejected here with the parameter-name message. Wrapped into the array, it
        // would instead fail the instanceof check with message "29".
        if (sourceMaster == null) {
            throw new WTException("wt.build.buildResource",
                                  "0",
                                  new Object[] { "sourceMaster" });
        }

        return buildTargetMasterForSourceMaster(new BuildSourceMaster[] { sourceMaster });
    }


    /**
     * Flattens every collection in the built cache into one result. The cache must already be in
     * the MethodContext, because it is read with no null check.
     */
    @Override
    public QueryResult getBuiltOccurrences()
        throws WTException {

        Vector v = new Vector();
        HashMap ht = (HashMap) MethodContext.getContext().
                get("StandardBuildService.BuiltCache");
        for (Iterator it = ht.values().iterator();
             it.hasNext(); ) {
            WTCollection coll = (WTCollection) it.next();
            for (Iterator i = coll.persistableIterator();
                 i.hasNext(); ) {
                v.addElement(i.next());
            }
        }

        QueryResult qr = new QueryResult(new ObjectVector(v));
        return qr;
    }


    @Override
    public WTSet deleteOccurrences(WTSet occurrences)
        throws WTException {

        HashMap ht = (HashMap) MethodContext.getContext().
                get("StandardBuildService.BuiltCache");
        HashMap otherOccurTable = (HashMap) MethodContext.getContext().
                get("StandardBuildService.OtherBuildableOccsCache");
        // Both caches are updated before the database delete runs.
        for (Iterator it = occurrences.persistableIterator();
             it.hasNext(); ) {
            BuildableOccurrence bo = (BuildableOccurrence) it.next();
            BuildReference sourceIdentification = bo.getSourceIdentification();
            // occurrences with an application tag are tracked in the built cache by context id

            if ((sourceIdentification != null) &&
                (sourceIdentification.getApplicationTag()) != null) {

                // Occurrences that carry an application tag are assumed to be UsesOccurrence and
                // are removed from the built cache bucket for their context id. That bucket must
                // exist.
                UsesOccurrence uo = (UsesOccurrence) bo;
                Long id = new Long(((ObjectIdentifier) uo.getContextReference().getKey()).getId());
                ((WTCollection) ht.get(id)).remove(uo);
            }
            else {
                // Occurrences without a tag are dropped from the other-occurrence table by link
                // id, and only if they are a UsesOccurrence. Any other kind is only deleted from
                // the database.
                if (bo instanceof UsesOccurrence) {
                    UsesOccurrence uo = (UsesOccurrence) bo;
                    Long id = new Long(((ObjectIdentifier) uo.getLinkReference().getKey()).getId());
                    otherOccurTable.remove(id);
                }

            }
        }
        try
        {
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
            PersistenceHelper.manager.delete(occurrences);
            return occurrences;
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }
    }


    @Override
    public BuildableLink updateBuiltReference(BuildableLink link,
                                              BuildReference ref)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering updateBuiltReference with " + link +
                         " and build reference " + ref);
        }

        if (link == null) {
            throw new WTException("wt.build.buildResource",
                                  "0",
                                  new Object[] { "link" });
        }

        Hashtable linksTable = (Hashtable) MethodContext.getContext().
                get("StandardBuildService.BuiltLinksCache");
        // The old key comes from the current source identification, so it has to be computed
        // before setSourceIdentification changes it.
        String key =
                getKey(link.getRoleAObjectId(), link.getSourceIdentification());
        WTHashSet set = (WTHashSet) linksTable.get(key);

        if (set != null) {
            set.remove(link);
            // An emptied bucket is removed so the table holds no empty sets.
            if (set.isEmpty()) {
                linksTable.remove(key);
            }
        }

        String newKey = getKey(link.getRoleAObjectId(), ref);
        WTHashSet s = (WTHashSet) linksTable.get(newKey);

        if (s == null) {
            s = new WTHashSet();
            linksTable.put(newKey, s);
        }
        s.add(link);
        try {
            // The link is re-filed under the new key before the setter runs. If the setter vetoes,
            // the link stays filed under the new key and the veto is rethrown wrapped in a
            // WTException.
            link.setSourceIdentification(ref);
        }
        catch (WTPropertyVetoException e) {
            throw new WTException(e);
        }
        return link;
    }


    @Override
    public WTCollection storeBuildableLinks(WTCollection links)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering storeBuildableLinks with " + links);
        }
        if (links == null) {
            throw new WTException("wt.build.buildResource",
                                  "0",
                                  new Object[] { "links" });
        }

        // All links must be marked as built before anything is saved. One unmarked link fails the
        // whole call.
        for (Iterator it = links.persistableIterator();
             it.hasNext(); ) {

            BuildableLink link = (BuildableLink) it.next();
            if (!BuildHelper.isMarkedAsBuilt(link)) {
                throw new WTException("wt.build.buildResource",
                                      "3",
                                      null);
            }
        }

        try
        {
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
            WTCollection coll = PersistenceHelper.manager.save(links);
            // The collection returned by save is cached, not the input.
            cacheAsBuildableLink(coll);

            return coll;
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }
    }


    /**
     * Records links as built. Each link is flagged as built by the application, then filed under
     * its getKey key and under a role-A/persistable id string. After that it is taken out of both
     * "other" tables.
     */
    void cacheAsBuildableLink(WTCollection links)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering cacheAsBuildableLink with " + links);
        }

        Hashtable linksTable =
                (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");

        Hashtable linksTableParent2Child =
                (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCacheParent2Child");

        Hashtable otherLinks =
                (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");

        Hashtable otherNonBuildableLinks =
                (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableLinksCache");

        // place the links in the built links table
        for (Iterator it = links.persistableIterator();
             it.hasNext(); ) {

            BuildableLink link = (BuildableLink) it.next();

            // mark it as built by the application
            link.getSourceIdentification().setBuiltByApplication(true);

            String key =
                    getKey(link.getRoleAObjectId(),
                            link.getSourceIdentification());

            WTHashSet set = (WTHashSet) linksTable.get(key);
            if (set == null) {
                set = new WTHashSet();
                linksTable.put(key, set);
            }
            set.add(link);

            Persistable persistableBO = link.getPersistable();
            Persistable pERoleA = link.getRoleAObject();
            Long idA = new Long(PersistenceHelper.getObjectIdentifier(pERoleA).getId());
            Long idB = new Long(PersistenceHelper.getObjectIdentifier(persistableBO).getId());
            
            // The two ids are joined with no separator. For example, 12 and 345 give "12345".
            String longId = "" + idA + idB;
                    
            WTHashSet plset = (WTHashSet) linksTableParent2Child.get(longId);
            if (plset == null) {
            	plset = new WTHashSet();
            	linksTableParent2Child.put(longId, plset);
            }
            plset.add(link);
        }

        // This runs as a second pass, after every link has been filed. Vectors emptied here stay
        // in their tables, while deleteLinks removes emptied entries.
        for (Iterator it = links.persistableIterator();
             it.hasNext(); ) {
            BuildableLink link = (BuildableLink) it.next();

            Persistable persistableBO = link.getPersistable();
            Persistable pERoleA = link.getRoleAObject();
            Long idA = new Long(PersistenceHelper.getObjectIdentifier(pERoleA).getId());
            Long idB = new Long(PersistenceHelper.getObjectIdentifier(persistableBO).getId());
            String longId = "" + idA + idB;
            
            ObjectVectorIfc objIfc = (ObjectVectorIfc) otherLinks.get(longId);
            if (objIfc != null) {
                objIfc.removeElement(link);
            }
            objIfc = (ObjectVectorIfc) otherNonBuildableLinks.get(longId);
            if (objIfc != null) {
                objIfc.removeElement(link);
            }
        }

        if(logger.isDebugEnabled()) {
            logger.debug("builtLinksTable = " + linksTable);
            logger.debug("builtLinksTableParent2Child = " + linksTableParent2Child);
            logger.debug("otherLinksTable = " + otherLinks);
            logger.debug("otherNonBuildableLinksTable = " + otherNonBuildableLinks);
        }

        if(logger.isTraceEnabled()) {
            logger.trace("leaving cacheAsBuildableLink");
        }
    }


    @Override
    public void storeLinks(WTCollection buildableLinks,
                           WTCollection nonbuildableLinks)
            throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering storeLinks with buildableLinks" + buildableLinks +
                        " nonBuildableLinks = " + nonbuildableLinks);
        }

        WTHashSet hashset = new WTHashSet();
        // Both kinds of links are saved in one call.
        hashset.connectAll(buildableLinks);
        hashset.connectAll(nonbuildableLinks);

        try
        {
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
            PersistenceHelper.manager.save(hashset);
            // The caches are updated from the input collections, not from what save returns.
            cacheAsBuildableLink(buildableLinks);
            cacheAsNonBuildableLink(nonbuildableLinks);
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }

        if(logger.isTraceEnabled()) {
            logger.trace(" Leaving storeLinks");
        }
    }


    /**
     * Removes links from the caches and then deletes them. Only links marked as built are removed
     * from the two built tables. Every link is removed from both "other" tables. Any table entry
     * emptied by this is dropped.
     */
    @Override
    public void deleteLinks(WTSet links)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering deleteLinks with " + links);
        }

        if (links == null) {
            throw new WTException("wt.build.buildResource",
                                  "0",
                                  new Object[] { "links" });
        }
        try
        {
            // The marker is set before the cache work starts, so it is also present during the
            // cache updates, not just during the delete.
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");

            Hashtable linksTable = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");

            Hashtable linksTableParent2Child =
                    (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCacheParent2Child");

            Hashtable otherLinks =
                    (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");

            Hashtable otherNonBuildableLinks =
                    (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableLinksCache");


            for (Iterator it = links.persistableIterator();
                 it.hasNext(); ) {

                BuildableLink link = (BuildableLink) it.next();
                if (BuildHelper.isMarkedAsBuilt(link)) {

                    String key = getKey(link.getRoleAObjectId(), link.getSourceIdentification());
                    WTHashSet set = (WTHashSet) linksTable.get(key);
                    if ((set != null) && (set.isEmpty() == false)) {
                        set.remove(link);
                        if (set.isEmpty()) {
                            linksTable.remove(key);
                        }
                    }
                    
                    Persistable persistableBO = link.getPersistable();
                    Persistable pERoleA = link.getRoleAObject();
                    Long idA = new Long(PersistenceHelper.getObjectIdentifier(pERoleA).getId());
                    Long idB = new Long(PersistenceHelper.getObjectIdentifier(persistableBO).getId());
                    String longId = "" + idA + idB;
                    
                    WTHashSet plset = (WTHashSet) linksTableParent2Child.get(longId);
                    if ((plset != null) && (plset.isEmpty() == false)) {
                        plset.remove(link);
                        if (plset.isEmpty()) {
                            linksTableParent2Child.remove(longId);
                        }
                    }
                    
                }
                // Also delete it from otherLinks and otherNonBuildableLinks tables
                Persistable persistableBO = link.getPersistable();
                Persistable pERoleA = link.getRoleAObject();
                Long idA = new Long(PersistenceHelper.getObjectIdentifier(pERoleA).getId());
                Long idB = new Long(PersistenceHelper.getObjectIdentifier(persistableBO).getId());
                String longId = "" + idA + idB;
            
                ObjectVectorIfc objIfc = (ObjectVectorIfc) otherLinks.get(longId);
                if ((objIfc != null) && (objIfc.isEmpty() == false)) {
                    objIfc.removeElement(link);
                    if (objIfc.isEmpty()) {
                        otherLinks.remove(longId);
                    }
                }
                objIfc = (ObjectVectorIfc) otherNonBuildableLinks.get(longId);
                if ((objIfc != null) && (objIfc.isEmpty() == false)) {
                    objIfc.removeElement(link);
                    if (objIfc.isEmpty()) {
                        otherNonBuildableLinks.remove(longId);
                    }
                }

            }

            // The database delete runs only after every cache entry has been updated.
            PersistenceHelper.manager.delete(links);

            if(logger.isTraceEnabled()) {
                logger.trace("leaving deleteLinks");
            }
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }
    }


    @Override
    public WTCollection storeAsNonBuildableLinks(WTCollection links)
        throws WTException {

        if(logger.isTraceEnabled()) {
            logger.trace(" Entering storeNonBuildableLinks with " + links);
        }

        if (links == null) {
            throw new WTException("wt.build.buildResource",
                                  "0",
                                  new Object[] { "links" });
        }
        
        try
        {
            MethodContext.getContext().put("BuildableObjectKey","BuildableObjectKey");
            WTCollection col = PersistenceHelper.manager.save(links);
            // The saved collection, not the input, is passed on for caching as non-buildable.
            cacheAsNonBuildableLink(col);
            return col;
        }
        finally
        {
            MethodContext.getContext().remove("BuildableObjectKey");
        }
    }
}
