package wt.change2;

public class WTChangeIssueMasterIteration extends _WTChangeIssueMasterIteration {

    static final long serialVersionUID = 1;
}
