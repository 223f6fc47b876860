package wt.change2;

public class WTChangeProposal extends ChangeProposal {

	static final long serialVersionUID = 1;
}
