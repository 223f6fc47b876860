package wt.epm.workspaces;

public class WorkspaceCheckpoint extends _WorkspaceCheckpoint {
    static final long serialVersionUID = 1;
}
