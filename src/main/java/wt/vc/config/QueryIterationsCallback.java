package wt.vc.config;

import wt.query.QuerySpec;
import wt.util.WTException;

public interface QueryIterationsCallback {

    public void appendTo(QuerySpec querySpec) throws WTException;
}
