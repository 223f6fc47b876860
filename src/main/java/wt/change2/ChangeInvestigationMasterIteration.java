package wt.change2;

public class ChangeInvestigationMasterIteration extends _ChangeInvestigationMasterIteration {

    static final long serialVersionUID = 1;
}
