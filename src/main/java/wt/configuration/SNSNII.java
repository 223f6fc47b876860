package wt.configuration;

public class SNSNII extends _SNSNII {
    static final long serialVersionUID = 1;
}
