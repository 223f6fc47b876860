package wt.build;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface BuildHistoryDelegate {

	WTCollection getBuildHistory(WTCollection buildRules) throws WTException;

	void validateBuildSourceForBuildHistory(WTCollection buildHistories) throws WTException;
}
