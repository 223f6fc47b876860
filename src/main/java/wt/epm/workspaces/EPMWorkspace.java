package wt.epm.workspaces;

public class EPMWorkspace extends _EPMWorkspace {

    static final long serialVersionUID = 1;
}
