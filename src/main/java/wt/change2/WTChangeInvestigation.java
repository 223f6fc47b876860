package wt.change2;

public class WTChangeInvestigation extends ChangeInvestigation {

	static final long serialVersionUID = 1;
}
