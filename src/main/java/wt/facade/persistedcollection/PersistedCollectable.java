package wt.facade.persistedcollection;

import wt.fc.Persistable;

public interface PersistedCollectable extends Persistable {
}
