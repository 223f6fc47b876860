package wt.change2;

public abstract class ChangeInvestigation extends ChangeAnalysis {

	static final long serialVersionUID = 1;
}
