package wt.change2;

public class WTAnalysisActivityMasterIteration extends _WTAnalysisActivityMasterIteration {

    static final long serialVersionUID = 1;
}
