package wt.eff;

import wt.fc.QueryResult;
import wt.util.WTException;

public interface EffService {

    public QueryResult getEffs(EffManagedVersion version) throws WTException;
}
