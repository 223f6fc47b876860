package wt.configuration;

public class SNCIVSNBCV extends _SNCIVSNBCV {
    static final long serialVersionUID = 1;
}
