package wt.vc.config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import wt.doc.WTDocument;
import wt.doc.WTDocumentConfigSpec;
import wt.doc.WTDocumentMaster;
import wt.epm.EPMDocConfigSpec;
import wt.epm.EPMDocument;
import wt.epm.EPMDocumentMaster;
import wt.fc.PersistenceHelper;
import wt.filter.NavCriteriaContext;
import wt.introspection.WTIntrospector;
import wt.part.WTPart;
import wt.part.WTPartHelper;
import wt.part.WTPartMaster;
import wt.fc.QueryResult;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;

public class StandardConfigService extends StandardManager implements ConfigService {

    private static final String CLASSNAME = StandardConfigService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardConfigService newStandardConfigService() throws WTException {
        StandardConfigService instance = new StandardConfigService();
        instance.initialize();
        return instance;
    }

    public QueryResult filteredIterationsOf(Mastered master, ConfigSpec configSpec) throws WTException {
        if (configSpec == null) {
            NavCriteriaContext context = new NavCriteriaContext();
            context.setApplicableType(master.getClass());
            configSpec = getConfigSpecFor(context).get(0);
        }
        Class target = iterationClass(master);
        QuerySpec querySpec = new QuerySpec(target);
        querySpec.appendWhere(VersionControlHelper.getSearchCondition(target, master), new int[] { 0 });
        return queryIterations(querySpec, configSpec);
    }

    public QueryResult filteredIterationsOf(Mastered master, List<ConfigSpec> configSpecs) throws WTException {
        if (configSpecs != null) {
            for (ConfigSpec configSpec : configSpecs) {
                QueryResult iterations = filteredIterationsOf(master, configSpec);
                if (iterations.size() > 0)
                    return iterations;
            }
        }
        return new QueryResult();
    }

    public QueryResult filteredIterationsOf(QueryResult masters, ConfigSpec configSpec) throws WTException {
        long[] ids = masterIds(masters);
        if (ids.length == 0)
            return new QueryResult();
        Class target = null;
        for (Iterator it = masters.persistableIterator(); it.hasNext();) {
            Object master = it.next();
            Class each = (master instanceof Mastered) ? iterationClass((Mastered) master) : target;
            target = (target == null || target == each) ? each : Iterated.class;
        }
        masters.reset();
        QuerySpec querySpec = new QuerySpec(target);
        querySpec.appendWhere(new SearchCondition(target, Iterated.MASTER_REFERENCE + ".key.id", ids), new int[] { 0 });
        return queryIterations(querySpec, configSpec);
    }

    public QueryResult filteredIterationsOf(QueryResult masters, List<ConfigSpec> configSpecs) throws WTException {
        QueryResult iterations = new QueryResult();
        masters.reset();
        while (masters.hasMoreElements()) {
            Object master = masters.nextElement();
            if (master instanceof Mastered)
                iterations.append(filteredIterationsOf((Mastered) master, configSpecs).getObjectVectorIfc());
        }
        masters.reset();
        return iterations;
    }

    public QueryResult queryIterations(QuerySpec querySpec, ConfigSpec configSpec) throws WTException {
        QuerySpec configured = configSpec.appendSearchCriteria(querySpec);
        return configSpec.process(PersistenceHelper.manager.find((StatementSpec) configured));
    }

    public QueryResult queryIterations(QuerySpec querySpec, ConfigSpec configSpec, QueryIterationsCallback callback) throws WTException {
        QuerySpec configured = configSpec.appendSearchCriteria(querySpec);
        callback.appendTo(configured);
        return configSpec.process(PersistenceHelper.manager.find((StatementSpec) configured));
    }

    public List<ConfigSpec> getConfigSpecFor(NavCriteriaContext context) throws WTException {
        List<ConfigSpec> configSpecs = new ArrayList<ConfigSpec>();
        Class<?> type = context.getApplicableType();
        if (type != null && (WTPart.class.isAssignableFrom(type) || WTPartMaster.class.isAssignableFrom(type)))
            configSpecs.add(WTPartHelper.service.findWTPartConfigSpec());
        else if (type != null && (EPMDocument.class.isAssignableFrom(type) || EPMDocumentMaster.class.isAssignableFrom(type)))
            configSpecs.add(EPMDocConfigSpec.newEPMDocConfigSpec());
        else if (type != null && (WTDocument.class.isAssignableFrom(type) || WTDocumentMaster.class.isAssignableFrom(type)))
            configSpecs.add(WTDocumentConfigSpec.newWTDocumentConfigSpec());
        else
            configSpecs.add(new LatestConfigSpec());
        return configSpecs;
    }

    public ConfigSpec getDefaultConfigSpecFor(Class type) throws WTException {
        NavCriteriaContext context = new NavCriteriaContext();
        context.setApplicableType(type);
        return getConfigSpecFor(context).get(0);
    }

    public ConfigSpec getConfigSpecFor(WTDocument document) throws WTException {
        return WTDocumentConfigSpec.newWTDocumentConfigSpec();
    }

    public ConfigSpec getConfigSpecFor(WTPart part) throws WTException {
        return WTPartHelper.service.findWTPartConfigSpec();
    }

    private static Class iterationClass(Mastered master) throws WTException {
        return WTIntrospector.getClassInfo(master.getClass()).getOtherSideRole("iteration").getValidClass();
    }

    private static long[] masterIds(QueryResult masters) {
        long[] ids = new long[masters.size()];
        int count = 0;
        masters.reset();
        for (Iterator it = masters.persistableIterator(); it.hasNext();) {
            Object master = it.next();
            if (master instanceof Mastered)
                ids[count++] = PersistenceHelper.getObjectIdentifier((Mastered) master).getId();
        }
        masters.reset();
        long[] result = new long[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }
}
