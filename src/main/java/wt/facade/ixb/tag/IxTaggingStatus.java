package wt.facade.ixb.tag;

public enum IxTaggingStatus {
    TAGGING_SUCCESS
}
