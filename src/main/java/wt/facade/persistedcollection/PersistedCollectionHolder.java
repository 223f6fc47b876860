package wt.facade.persistedcollection;

import wt.fc.Persistable;
import wt.util.WTPropertyVetoException;

public interface PersistedCollectionHolder extends Persistable {

	PersistedCollectionInfo getCollectionInfo();

	void setCollectionInfo(PersistedCollectionInfo collectionInfo) throws WTPropertyVetoException;
}
