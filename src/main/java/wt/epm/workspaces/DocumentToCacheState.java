package wt.epm.workspaces;

public class DocumentToCacheState extends _DocumentToCacheState {

    static final long serialVersionUID = 1;
}
