package wt.epm.workspaces;

public enum LocalCacheState {
}
