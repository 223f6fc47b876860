package wt.facade.ixb.staging;

public enum IxbArtifactIXStatus {
    PROCESSED,
    SKIPPED,
    IGNORED
}
