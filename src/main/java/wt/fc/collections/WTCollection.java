package wt.fc.collections;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.QueryResult;
import wt.fc.ResultProcessor;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;
import wt.vc.VersionReference;

public interface WTCollection extends Collection, ResultProcessor
{
	int getKeyMask();

	boolean add(Persistable obj);

	boolean add(QueryKey key);

	boolean add(WTReference ref);

	boolean contains(Persistable obj);

	boolean contains(QueryKey key);

	boolean contains(WTReference ref);

	boolean containsInstance(Class type);

	boolean containsOnly(Class type);

	boolean remove(Persistable obj);

	boolean remove(QueryKey key);

	boolean remove(WTReference ref);

	boolean removeAll(Class type, boolean includeSubclasses);

	boolean retainAll(Class type, boolean includeSubclasses);

	WTReference getReference(Persistable obj);

	WTReference getReference(QueryKey key);

	WTReference getReference(WTReference ref);

	Iterator classIterator();

	Iterator persistableIterator() throws WTException;

	Iterator persistableIterator(Class type, boolean includeSubclasses) throws WTException;

	Iterator queryKeyIterator();

	Iterator queryKeyIterator(Class type, boolean includeSubclasses);

	Iterator referenceIterator();

	Iterator referenceIterator(Class type, boolean includeSubclasses);

	Collection persistableCollection();

	WTCollection subCollection(Class type);

	WTCollection subCollection(Class type, boolean includeSubclasses);

	void inflate() throws WTException;

	void setDeflatedOnSerialization(boolean deflatedOnSerialization) throws WTPropertyVetoException;

	default void deflate()
	{
		for (Iterator it = referenceIterator(); it.hasNext();)
		{
			Object ref = it.next();
			try
			{
				if (ref instanceof ObjectReference)
					((ObjectReference) ref).deflate();
				else if (ref instanceof VersionReference)
					((VersionReference) ref).deflate();
			}
			catch (WTException e)
			{
				throw new WTRuntimeException(e);
			}
		}
	}

	default boolean addAll(QueryResult result)
	{
		boolean changed = false;
		result.reset();
		while (result.hasMoreElements())
		{
			Object element = result.nextElement();
			// a row of an advanced query that selects one object holds it in a one-element array,
			// a row that selects several objects adds each of them
			if (element instanceof Object[] && ((Object[]) element).length == 1)
				element = ((Object[]) element)[0];
			if (element instanceof Object[])
				changed |= addAll(Arrays.asList((Object[]) element));
			else if (element instanceof Persistable)
				changed |= add((Persistable) element);
			else if (element instanceof WTReference)
				changed |= add((WTReference) element);
			else
				changed |= add((QueryKey) element);
		}
		result.reset();
		return changed;
	}

	default void addElement(Object obj)
	{
		CollectionsHelper.addElement(this, obj);
	}

	long[] toIdArray();

	default boolean connect(Persistable obj, WTCollection other)
	{
		WTReference shared = other.getReference(obj);
		return (shared == null) ? add(obj) : add(shared);
	}

	default boolean connect(QueryKey key, WTCollection other)
	{
		WTReference shared = other.getReference(key);
		return (shared == null) ? add(key) : add(shared);
	}

	default boolean connect(WTReference ref, WTCollection other)
	{
		WTReference shared = other.getReference(ref);
		return add((shared == null) ? ref : shared);
	}

	default boolean connectAll(WTCollection other)
	{
		return connectAll(other, true);
	}

	default boolean connectAll(WTCollection other, boolean is_putAll_set)
	{
		boolean changed = false;
		for (Iterator it = other.referenceIterator(); it.hasNext();)
		{
			WTReference ref = (WTReference) it.next();
			if (is_putAll_set || contains(ref))
				changed |= add(ref);
		}
		return changed;
	}

	default long[] toArray(long[] ids)
	{
		long[] all = toIdArray();
		if (ids.length < all.length)
			return all;
		System.arraycopy(all, 0, ids, 0, all.length);
		return ids;
	}
}
