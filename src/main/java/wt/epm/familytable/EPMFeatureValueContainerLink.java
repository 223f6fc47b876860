package wt.epm.familytable;

public class EPMFeatureValueContainerLink extends _EPMFeatureValueContainerLink {

    static final long serialVersionUID = 1;
}
