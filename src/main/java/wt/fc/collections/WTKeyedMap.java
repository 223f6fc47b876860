package wt.fc.collections;

import java.util.Iterator;
import java.util.Map;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public interface WTKeyedMap extends Map
{
	int getKeyMask();

	boolean isEnabled(int keyMask);

	boolean containsKey(Persistable key);

	boolean containsKey(QueryKey key);

	boolean containsKey(WTReference key);

	Object get(Persistable key);

	Object get(QueryKey key);

	Object get(WTReference key);

	Object put(Persistable key, Object value);

	Object put(QueryKey key, Object value);

	Object put(WTReference key, Object value);

	Object remove(Persistable key);

	Object remove(QueryKey key);

	Object remove(WTReference key);

	WTSet wtKeySet();

	Object connect(Persistable key, WTKeyedMap map);

	Object connect(QueryKey key, WTKeyedMap map);

	Object connect(WTReference key, WTKeyedMap map);

	void connectAll(WTKeyedMap map);

	default Object connect(Persistable key, Object value, WTKeyedMap map)
	{
		WTReference ref = map.wtKeySet().getReference(key);
		return (ref == null) ? put(key, value) : put(ref, value);
	}

	default void connectAll(WTKeyedMap map, boolean is_putAll_set)
	{
		for (Iterator i = map.wtKeySet().referenceIterator(); i.hasNext();)
		{
			WTReference ref = (WTReference) i.next();
			if (is_putAll_set || containsKey(ref))
				put(ref, map.get(ref));
		}
	}

	default Persistable getPersistable(QueryKey key) throws WTException
	{
		Object value = get(key);
		return (value instanceof WTReference) ? ((WTReference) value).getObject() : (Persistable) value;
	}

	boolean isDeflatedOnSerialization();

	void setDeflatedOnSerialization(boolean deflatedOnSerialization) throws WTPropertyVetoException;

	interface WTEntry extends Map.Entry
	{
		Persistable getKeyAsPersistable() throws WTException;

		QueryKey getKeyAsQueryKey();

		WTReference getKeyAsReference();

		Persistable getPersistable() throws WTException;

		QueryKey getQueryKey();

		WTReference getReference();
	}
}
