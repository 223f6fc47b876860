package wt.configurablelink;

import wt.fc.QueryResult;
import wt.util.WTException;

public interface ConfigLinkTableItemDelegate {

    QueryResult process(QueryResult otherSideObjects) throws WTException;
}
