package wt.change2;

public abstract class ChangeProposalMaster extends _ChangeProposalMaster {

	static final long serialVersionUID = 1;
}
