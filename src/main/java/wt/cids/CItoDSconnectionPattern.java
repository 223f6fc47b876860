package wt.cids;

public enum CItoDSconnectionPattern {
    CIDS,
    CILODS
}
