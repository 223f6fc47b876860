package wt.configuration;

public class CMCV extends _CMCV {
    static final long serialVersionUID = 1;
}
