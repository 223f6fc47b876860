package wt.lifecycle;

import wt.util.WTException;

public class CriterionHistory extends _CriterionHistory {

	static final long serialVersionUID = 1;

	public static CriterionHistory newCriterionHistory(LifeCycleHistory history, Criterion criterion) throws WTException {
		CriterionHistory link = new CriterionHistory();
		link.initialize(history, criterion);
		return link;
	}
}
