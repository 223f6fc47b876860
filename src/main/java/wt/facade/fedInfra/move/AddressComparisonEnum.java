package wt.facade.fedInfra.move;

public enum AddressComparisonEnum {
    PERFECT_MATCH,
    CONTAINER_MISMATCH,
    FOLDER_MISMATCH,
    FOLDER_CONTAINER_MISMATCH,
    INVALID_OR_UNKNOWN_ADDRESS
}
