package wt.vc.config;

import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;

public class RelationalConfigSpecBridge implements RelationalConfigSpec {

    private final ConfigSpec configSpec;

    public RelationalConfigSpecBridge(ConfigSpec configSpec) {
        this.configSpec = configSpec;
    }

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException {
        return configSpec.appendSearchCriteria(querySpec);
    }
}
