package wt.change2;

public abstract class ChangeProposal extends ChangeAnalysis implements ChangeProposalIfc {

	static final long serialVersionUID = 1;
}
