package wt.configuration;

import wt.fc.Persistable;
import wt.fc.QueryResult;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface ConfigurationService {

    public QueryResult getConfigurationsNormal(ConfigurationManageable version) throws WTException;

    public QueryResult getConfigurationsOverrides(ConfigurationManageable version, boolean onlyOtherSide) throws WTException;

    public QueryResult getAllConfigurations(ConfiguredMaster master) throws WTException;

    public Persistable getConfiguredVersionOrMaster(BaselineConfigurationVersion configuration) throws WTException;

    public QueryResult getAllInstances(BaselineConfigurationVersion configuration) throws WTException;

    public QueryResult getAllInstances(ConfigurationManageable version) throws WTException;

    public QueryResult getAllInstances(ConfiguredMaster master) throws WTException;
}
