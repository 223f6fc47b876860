package wt.vc.config;

import java.io.Externalizable;

import wt.fc.QueryResult;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.util.WTException;

public interface ConfigSpec extends Externalizable {

    public QuerySpec appendSearchCriteria(QuerySpec querySpec) throws WTException, QueryException;

    public QueryResult process(QueryResult results) throws WTException;

    public Object getRelationalConfigSpec() throws WTException;
}
