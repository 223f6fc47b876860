package wt.change2;

public class WTChangeInvestigationMasterIteration extends _WTChangeInvestigationMasterIteration {

    static final long serialVersionUID = 1;
}
