package wt.change2;

public class WTChangeProposalMasterIteration extends _WTChangeProposalMasterIteration {

    static final long serialVersionUID = 1;
}
