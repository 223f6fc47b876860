package wt.change2;

public class ChangeProposalIteration extends _ChangeProposalIteration {

    static final long serialVersionUID = 1;
}
