package wt.vc.struct;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import wt.fc.BinaryLink;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTValuedHashMap;
import wt.fc.collections.WTValuedMap;
import wt.pds.StatementSpec;
import wt.services.ManagerException;
import wt.services.ServiceEventListenerAdapter;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionControlServiceEvent;
import wt.vc.config.ConfigHelper;
import wt.vc.config.ConfigSpec;

public class StandardStructService extends StandardManager implements StructService {

    private static final String CLASSNAME = StandardStructService.class.getName();

    public static final String STRUCT_SERVICE_DESCRIBELINK_IGNORE_KEY = CLASSNAME + ".describeLinkIgnore";

    static final String USES_ROLE = "uses";
    static final String USED_BY_ROLE = "usedBy";
    static final String DESCRIBES_ROLE = "describes";
    static final String DESCRIBED_BY_ROLE = "describedBy";
    static final String REFERENCES_ROLE = "references";
    static final String REFERENCED_BY_ROLE = "referencedBy";

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardStructService newStandardStructService() throws WTException {
        StandardStructService instance = new StandardStructService();
        instance.initialize();
        return instance;
    }

    @Override
    protected void performStartupProcess() throws ManagerException {
        super.performStartupProcess();
        getManagerService().addEventListener(new ServiceEventListenerAdapter(getConceptualClassname()) {
            @Override
            public void notifyVetoableMultiObjectEvent(Object event) throws WTException {
                copyLinksToNewIterations((WTCollection) ((VersionControlServiceEvent) event).getEventTarget());
            }
        }, VersionControlServiceEvent.generateEventKey(VersionControlServiceEvent.NEW_ITERATION));
    }

    private void copyLinksToNewIterations(WTCollection iterations) throws WTException {
        WTValuedMap predecessorsToTargets = new WTValuedHashMap();
        for (Iterator it = VersionControlHelper.service.derivedFroms(iterations).entrySet().iterator(); it.hasNext();) {
            WTValuedMap.WTValuedEntry entry = (WTValuedMap.WTValuedEntry) it.next();
            predecessorsToTargets.put(entry.getValueAsPersistable(), entry.getKeyAsPersistable());
        }
        if (predecessorsToTargets.isEmpty())
            return;
        WTCollection links = new WTHashSet();
        for (Object qs : StructServerHelper.getCopyLinksForNewIterationQuerySpec(IteratedUsageLink.class, predecessorsToTargets.wtKeySet().toIdArray()))
            for (QueryResult rows = PersistenceHelper.manager.find((StatementSpec) qs); rows.hasMoreElements();) {
                Object[] row = (Object[]) rows.nextElement();
                links.add(ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier((String) row[4], ((Number) row[5]).longValue())));
            }
        if (!links.isEmpty())
            PersistenceServerHelper.manager.copyLink(StructLinksToPersistHelper.getOriginalLinkNewLinkSingleRoleCheckedOutMap(predecessorsToTargets, links,
                    new WTHashSet(), StructServerHelper.COPY_LINK_ON_REVISE));
    }

    public QueryResult navigateUses(Iterated iteration) throws WTException {
        return navigateUses(iteration, true);
    }

    public QueryResult navigateUses(Iterated iteration, boolean onlyOtherSide) throws WTException {
        return PersistenceHelper.manager.navigate(iteration, USES_ROLE, IteratedUsageLink.class, onlyOtherSide);
    }

    public WTKeyedMap navigateUses(WTCollection iterations, boolean onlyOtherSide) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = iterations.persistableIterator(); it.hasNext();) {
            Iterated parent = (Iterated) it.next();
            result.put(parent, new WTArrayList(navigateUses(parent, onlyOtherSide)));
        }
        return result;
    }

    public WTKeyedMap navigateUsesToIteration(WTCollection iterations, ConfigSpec[] configSpecs) throws WTException {
        return navigateUsesToIteration(iterations, true, configSpecs);
    }

    public WTKeyedMap navigateUsesToIteration(WTCollection iterations, boolean onlyOtherSide, ConfigSpec[] configSpecs) throws WTException {
        List<ConfigSpec> specs = Arrays.asList(configSpecs);
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = iterations.persistableIterator(); it.hasNext();) {
            Iterated parent = (Iterated) it.next();
            Vector rows = new Vector();
            QueryResult links = navigateUses(parent, false);
            while (links.hasMoreElements()) {
                IteratedUsageLink link = (IteratedUsageLink) links.nextElement();
                QueryResult children = ConfigHelper.service.filteredIterationsOf(link.getUses(), specs);
                if (children.size() == 0)
                    children = new QueryResult(new ObjectVector(new Vector(Arrays.asList(link.getUses()))));
                while (children.hasMoreElements()) {
                    Persistable child = (Persistable) children.nextElement();
                    rows.add(onlyOtherSide ? (Object) child : new Persistable[] { link, child });
                }
            }
            result.put(parent, new QueryResult(new ObjectVector(rows)));
        }
        return result;
    }

    public QueryResult navigateUsesToIteration(Iterated iteration, boolean onlyOtherSide, ConfigSpec[] configSpecs) throws WTException {
        WTArrayList iterations = new WTArrayList();
        iterations.add(iteration);
        return (QueryResult) navigateUsesToIteration(iterations, onlyOtherSide, configSpecs).get(iteration);
    }

    public QueryResult navigateUsedBy(Mastered master, boolean onlyOtherSide) throws WTException {
        return PersistenceHelper.manager.navigate(master, USED_BY_ROLE, IteratedUsageLink.class, onlyOtherSide);
    }

    public QueryResult navigateUsedByToIteration(Iterated uses, Class linkClass, boolean onlyOtherSide, ConfigSpec configSpec) throws WTException {
        QueryResult links = PersistenceHelper.manager.navigate(uses.getMaster(), USED_BY_ROLE, linkClass, false);
        ObjectVector result = new ObjectVector();
        while (links.hasMoreElements()) {
            BinaryLink link = (BinaryLink) links.nextElement();
            Iterated usedBy = (Iterated) link.getRoleAObject();
            QueryResult selected = ConfigHelper.service.filteredIterationsOf(usedBy.getMaster(), configSpec);
            while (selected.hasMoreElements()) {
                if (PersistenceHelper.isEquivalent((Persistable) selected.nextElement(), usedBy)) {
                    result.addElement(onlyOtherSide ? usedBy : link);
                    break;
                }
            }
        }
        return new QueryResult(result);
    }

    public WTKeyedMap navigateUsedBy(WTCollection masters, Class linkClass, boolean onlyOtherSide) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = masters.persistableIterator(); it.hasNext();) {
            Mastered master = (Mastered) it.next();
            result.put(master, new WTArrayList(PersistenceHelper.manager.navigate(master, USED_BY_ROLE, linkClass, onlyOtherSide)));
        }
        return result;
    }

    public QueryResult navigateDescribedBy(Iterated describes, Class linkClass, boolean onlyOtherSide) throws WTException {
        return PersistenceHelper.manager.navigate(describes, DESCRIBED_BY_ROLE, linkClass, onlyOtherSide);
    }

    public QueryResult navigateDescribes(Iterated describedBy, Class linkClass, boolean onlyOtherSide) throws WTException {
        return PersistenceHelper.manager.navigate(describedBy, DESCRIBES_ROLE, linkClass, onlyOtherSide);
    }

    public QueryResult navigateDescribes(Iterated describedBy, boolean onlyOtherSide) throws WTException {
        return navigateDescribes(describedBy, IteratedDescribeLink.class, onlyOtherSide);
    }

    public WTKeyedMap navigateDescribes(WTCollection describedBys, boolean onlyOtherSide) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = describedBys.persistableIterator(); it.hasNext();) {
            Iterated describedBy = (Iterated) it.next();
            result.put(describedBy, new WTArrayList(navigateDescribes(describedBy, IteratedDescribeLink.class, onlyOtherSide)));
        }
        return result;
    }

    public WTKeyedMap navigateDescribedBys(WTCollection describes, boolean onlyOtherSide) throws WTException {
        WTKeyedMap result = new WTKeyedHashMap();
        for (Iterator it = describes.persistableIterator(); it.hasNext();) {
            Iterated described = (Iterated) it.next();
            result.put(described, new WTArrayList(navigateDescribedBy(described, IteratedDescribeLink.class, onlyOtherSide)));
        }
        return result;
    }

    public QueryResult navigateReferences(Iterated referencedBy, Class linkClass, boolean onlyOtherSide) throws WTException {
        return PersistenceHelper.manager.navigate(referencedBy, REFERENCES_ROLE, linkClass, onlyOtherSide);
    }

    public QueryResult navigateReferences(Iterated referencedBy, boolean onlyOtherSide) throws WTException {
        return navigateReferences(referencedBy, IteratedReferenceLink.class, onlyOtherSide);
    }

    public QueryResult navigateReferencedBy(Mastered references, Class linkClass, boolean onlyOtherSide) throws WTException {
        return PersistenceHelper.manager.navigate(references, REFERENCED_BY_ROLE, linkClass, onlyOtherSide);
    }
}
