package wt.vc.baseline;

import wt.fc.QueryResult;
import wt.fc.collections.WTCollection;
import wt.method.RemoteInterface;
import wt.util.WTException;

@RemoteInterface
public interface BaselineService {

	Baseline addToBaseline(WTCollection items, Baseline baseline) throws WTException;

	Baseline removeFromBaseline(WTCollection items, Baseline baseline) throws WTException;

	boolean isInBaseline(Baselineable item, Baseline baseline) throws WTException;

	QueryResult getBaselineItems(Baseline baseline) throws WTException;
}
