package wt.fc.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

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

	default ListIterator persistableListIterator() throws WTException
	{
		return persistableListIterator(0);
	}

	default ListIterator persistableListIterator(int index) throws WTException
	{
		inflate();
		List<Persistable> objects = new ArrayList<Persistable>(size());
		for (int i = 0; i < size(); i++)
			objects.add(getPersistable(i));
		return Collections.unmodifiableList(objects).listIterator(index);
	}
}
