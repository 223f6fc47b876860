package wt.epm.familytable;

public class EPMParameterDefinitionContainerLink extends _EPMParameterDefinitionContainerLink {

    static final long serialVersionUID = 1;
}
