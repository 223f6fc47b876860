package wt.configuration;

public class SNCIMSNCIV extends _SNCIMSNCIV {
    static final long serialVersionUID = 1;
}
