package wt.facade.ixb.tag;

public enum IxTaggerType {
    SINGLE_OBJECT
}
