package wt.fc.collections;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;

public interface WTValuedMap extends WTKeyedMap
{
	int getValueMask();

	WTCollection wtValues();

	Persistable getPersistable(Persistable key) throws WTException;

	Persistable getPersistable(QueryKey key) throws WTException;

	Persistable getPersistable(WTReference key) throws WTException;

	QueryKey getQueryKey(Persistable key);

	QueryKey getQueryKey(QueryKey key);

	QueryKey getQueryKey(WTReference key);

	WTReference getReference(Persistable key);

	WTReference getReference(QueryKey key);

	WTReference getReference(WTReference key);

	void connectAllEntries(WTCollection collection);

	interface WTValuedEntry extends WTKeyedMap.WTEntry
	{
		Persistable getValueAsPersistable() throws WTException;

		QueryKey getValueAsQueryKey();

		WTReference getValueAsReference();
	}
}
