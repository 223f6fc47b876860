package wt.change2;

public class WTChangeOrder2MasterIteration extends _WTChangeOrder2MasterIteration {

    static final long serialVersionUID = 1;
}
