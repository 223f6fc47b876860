package wt.facade.persistedcollection;

public interface PersistedCollectionNestedHolder extends PersistedCollectionHolder {
}
