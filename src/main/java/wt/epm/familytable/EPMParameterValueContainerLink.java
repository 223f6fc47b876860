package wt.epm.familytable;

public class EPMParameterValueContainerLink extends _EPMParameterValueContainerLink {

    static final long serialVersionUID = 1;
}
