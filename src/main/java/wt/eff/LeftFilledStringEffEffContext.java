package wt.eff;

public class LeftFilledStringEffEffContext extends _LeftFilledStringEffEffContext {
    static final long serialVersionUID = 1;
}
