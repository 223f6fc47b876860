package wt.configuration;

public class SNCMSNCV extends _SNCMSNCV {
    static final long serialVersionUID = 1;
}
