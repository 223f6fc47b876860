package wt.fc.collections;

import java.util.List;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;

public interface WTList extends WTCollection, List
{
	Persistable getPersistable(int index) throws WTException;

	WTReference getReference(int index);

	QueryKey getQueryKey(int index);

	int indexOf(Persistable obj);

	int indexOf(QueryKey key);

	int indexOf(WTReference ref);
}
