package wt.change2;

public class WTVarianceMasterIteration extends _WTVarianceMasterIteration {

    static final long serialVersionUID = 1;
}
