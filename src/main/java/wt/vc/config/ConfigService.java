package wt.vc.config;

import java.util.List;

import wt.doc.WTDocument;
import wt.fc.QueryResult;
import wt.method.RemoteInterface;
import wt.part.WTPart;
import wt.filter.NavCriteriaContext;
import wt.query.QuerySpec;
import wt.util.WTException;
import wt.vc.Mastered;

@RemoteInterface
public interface ConfigService {

    public QueryResult filteredIterationsOf(Mastered master, ConfigSpec configSpec) throws WTException;

    public QueryResult filteredIterationsOf(Mastered master, List<ConfigSpec> configSpecs) throws WTException;

    public QueryResult filteredIterationsOf(QueryResult masters, ConfigSpec configSpec) throws WTException;

    public QueryResult filteredIterationsOf(QueryResult masters, List<ConfigSpec> configSpecs) throws WTException;

    public QueryResult queryIterations(QuerySpec querySpec, ConfigSpec configSpec) throws WTException;

    public QueryResult queryIterations(QuerySpec querySpec, ConfigSpec configSpec, QueryIterationsCallback callback) throws WTException;

    public List<ConfigSpec> getConfigSpecFor(NavCriteriaContext context) throws WTException;

    public ConfigSpec getConfigSpecFor(WTDocument document) throws WTException;

    public ConfigSpec getConfigSpecFor(WTPart part) throws WTException;

    public ConfigSpec getDefaultConfigSpecFor(Class type) throws WTException;
}
