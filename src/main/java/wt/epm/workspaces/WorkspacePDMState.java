package wt.epm.workspaces;

public enum WorkspacePDMState {
    NEW,
    POPULATED,
    WORKING_COPY,
    PRIVATE_WORKING_COPY
}
