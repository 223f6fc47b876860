package wt.change2;

public abstract class ChangeInvestigationMaster extends _ChangeInvestigationMaster {

	static final long serialVersionUID = 1;
}
