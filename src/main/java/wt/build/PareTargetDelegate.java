package wt.build;

import wt.fc.QueryResult;
import wt.util.WTException;

public interface PareTargetDelegate {

	boolean keepTarget(BuildTarget target, QueryResult targets) throws WTException;
}
