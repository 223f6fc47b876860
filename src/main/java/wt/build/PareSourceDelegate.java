package wt.build;

import wt.fc.QueryResult;
import wt.util.WTException;

public interface PareSourceDelegate {

	boolean keepSource(BuildSource source, QueryResult links) throws WTException;
}
