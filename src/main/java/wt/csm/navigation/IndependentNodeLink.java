package wt.csm.navigation;

public class IndependentNodeLink extends _IndependentNodeLink {
    static final long serialVersionUID = 1;
}
