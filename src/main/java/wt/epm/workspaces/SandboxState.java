package wt.epm.workspaces;

public enum SandboxState {
    ORIGINAL,
    SHARED,
    OUT_OF_DATE_SHARED,
    PDM_CHECKOUT,
    ABANDONED,
    DEPRECATED,
    TERMINAL
}
