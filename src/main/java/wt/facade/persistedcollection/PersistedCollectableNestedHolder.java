package wt.facade.persistedcollection;

public interface PersistedCollectableNestedHolder extends PersistedCollectableHolder, PersistedCollectionNestedHolder {
}
