package wt.change2;

public class WTChangeActivity2MasterIteration extends _WTChangeActivity2MasterIteration {

    static final long serialVersionUID = 1;
}
