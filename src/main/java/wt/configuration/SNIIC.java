package wt.configuration;

public class SNIIC extends _SNIIC {
    static final long serialVersionUID = 1;
}
