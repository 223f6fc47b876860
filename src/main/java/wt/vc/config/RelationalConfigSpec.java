package wt.vc.config;

import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;

public interface RelationalConfigSpec {

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException;
}
