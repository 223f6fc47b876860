package wt.facade.ixb.staging;

public enum IxbArtifactType {
    WC_DOCUMENT,
    WC_CONTENT
}
