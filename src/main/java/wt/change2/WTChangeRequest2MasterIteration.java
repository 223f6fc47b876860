package wt.change2;

public class WTChangeRequest2MasterIteration extends _WTChangeRequest2MasterIteration {

    static final long serialVersionUID = 1;
}
