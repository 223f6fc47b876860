package wt.facade.ixb.tag;

public enum IxTagType {
    NEW_EXISTING, MASTER_EXISTS, TRANSACTIONALITY, IMPORT_ACTION, IMPORT_BATCH
}
