package wt.build;

import wt.fc.QueryResult;
import wt.util.WTException;

public interface TargetsForSourcesDelegate {

	QueryResult getTargetsForSources(QueryResult sources, Class linkClass) throws WTException;
}
