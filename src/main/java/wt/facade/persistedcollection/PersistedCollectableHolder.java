package wt.facade.persistedcollection;

public interface PersistedCollectableHolder extends PersistedCollectionHolder {
}
