package wt.part;

import wt.fc.QueryResult;
import wt.util.WTException;

public interface WTPartService {

    public QueryResult getUsesWTPartMasters(WTPart part) throws WTException;
}
