package wt.filter.compare;

public enum NavCriteriaDifferenceType {
    ATTRIBUTE_VALUE,
    MISSING_ELEMENT,
    ADDITIONAL_ELEMENT,
    COLLECTION_ORDER
}
