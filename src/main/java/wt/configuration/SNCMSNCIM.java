package wt.configuration;

public class SNCMSNCIM extends _SNCMSNCIM {
    static final long serialVersionUID = 1;
}
