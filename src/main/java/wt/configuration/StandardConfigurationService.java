package wt.configuration;

import java.io.Serializable;

import wt.fc.ObjectVector;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.part.WTProductConfigurationMaster;
import wt.part.WTProductInstance2;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.BaselineHelper;
import wt.vc.baseline.BaselineMember;

public class StandardConfigurationService extends StandardManager implements ConfigurationService, Serializable {

    static final long serialVersionUID = 1;

    private static final String CLASSNAME = StandardConfigurationService.class.getName();

    public String getConceptualClassname() {
        return CLASSNAME;
    }

    public static StandardConfigurationService newStandardConfigurationService() throws WTException {
        StandardConfigurationService instance = new StandardConfigurationService();
        instance.initialize();
        return instance;
    }

    public QueryResult getConfigurationsNormal(ConfigurationManageable version) throws WTException {
        ObjectVector configurations = new ObjectVector();
        addConfigurations(configurations, version, true);
        return new QueryResult(configurations);
    }

    public QueryResult getConfigurationsOverrides(ConfigurationManageable version, boolean onlyOtherSide) throws WTException {
        ObjectVector configurations = new ObjectVector();
        for (QueryResult iterations = VersionControlHelper.service.allIterationsOf(((Iterated) version).getMaster()); iterations.hasMoreElements();) {
            Persistable other = (Persistable) iterations.nextElement();
            if (!PersistenceHelper.isEquivalent(other, version))
                addConfigurations(configurations, other, onlyOtherSide);
        }
        return new QueryResult(configurations);
    }

    public QueryResult getAllConfigurations(ConfiguredMaster master) throws WTException {
        QuerySpec query = new QuerySpec(WTProductConfigurationMaster.class);
        query.appendWhere(new SearchCondition(WTProductConfigurationMaster.class, "configurationForReference.key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(master).getId())), new int[] { 0 });
        QueryResult configurations = new QueryResult();
        for (QueryResult masters = PersistenceHelper.manager.find(query); masters.hasMoreElements();)
            configurations.append(VersionControlHelper.service.allIterationsOf((WTProductConfigurationMaster) masters.nextElement()).getObjectVector());
        return configurations;
    }

    public Persistable getConfiguredVersionOrMaster(BaselineConfigurationVersion configuration) throws WTException {
        ConfiguredMaster product = ConfigurationHelper.getConfigurationFor(configuration);
        for (QueryResult items = BaselineHelper.service.getBaselineItems(configuration); items.hasMoreElements();) {
            Object item = items.nextElement();
            if (item instanceof Iterated && PersistenceHelper.isEquivalent(((Iterated) item).getMaster(), product))
                return (Persistable) item;
        }
        return product;
    }

    public QueryResult getAllInstances(BaselineConfigurationVersion configuration) throws WTException {
        QuerySpec query = new QuerySpec(WTProductInstance2.class);
        query.appendWhere(new SearchCondition(WTProductInstance2.class, "configurationReference.key.id", SearchCondition.EQUAL,
                Long.valueOf(PersistenceHelper.getObjectIdentifier(configuration).getId())), new int[] { 0 });
        return PersistenceHelper.manager.find(query);
    }

    public QueryResult getAllInstances(ConfigurationManageable version) throws WTException {
        return instancesOf(getConfigurationsNormal(version));
    }

    public QueryResult getAllInstances(ConfiguredMaster master) throws WTException {
        return instancesOf(getAllConfigurations(master));
    }

    private QueryResult instancesOf(QueryResult configurations) throws WTException {
        QueryResult instances = new QueryResult();
        while (configurations.hasMoreElements())
            instances.append(getAllInstances((BaselineConfigurationVersion) configurations.nextElement()).getObjectVector());
        return instances;
    }

    private void addConfigurations(ObjectVector configurations, Persistable version, boolean onlyOtherSide) throws WTException {
        for (QueryResult links = PersistenceHelper.manager.navigate(version, BaselineMember.BASELINE_ROLE, BaselineMember.class, false); links.hasMoreElements();) {
            BaselineMember link = (BaselineMember) links.nextElement();
            if (link.getBaseline() instanceof BaselineConfigurationVersion)
                configurations.addElement(onlyOtherSide ? link.getBaseline() : link);
        }
    }
}
