package wt.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A map that holds a fixed number (set in constructor) of entries, evicting the least recently used entry when a new entry would exceed the capacity.
 * It keeps counts of "hits", "misses" and "overflows".  Keys must not be null.
 *
 * The internal arrays are sized at three times the cache capacity (plus one), so a large capacity allocates large arrays on construction.
 *
 * Subclasses may override overflow() to react to evicted entries.
 *
 * Keys are compared with equals() and hashed with hashCode(), so key classes must implement both consistently.
 */
public class Cache extends AbstractMap
{

	private final static String RESOURCE = "wt.util.utilResource";

	/**
	 * The number of entries which this cache can store before the least recently
	 * used entry is evicted.
	 */
	protected final int cacheSize;

	/**
	 * The size of the internal arrays: 3 * cacheSize + 1 (at least 4), made odd. Odd slots are
	 * the heads found by hashIndex(), even slots hold colliding entries linked
	 * through next[] and prev[].
	 */
	protected final int tableSize;

	/**
	 * number of existing entries.
	 */
	protected int count;

	/**
	 * The keys
	 */
	protected final Object[] keys;

	/**
	 * The values, corresponding to the keys
	 */
	protected final Object[] values;


	/**
	 * Stored hash codes, so we do not re-compute hashCode() call of key object
	 */
	protected final int[] hashCodes;

	/**
	 * running count of item hits
	 */
	protected volatile long hits;

	/**
	 * running count of item misses
	 */
	protected volatile long misses;

	/**
	 * total number of times things overflowed
	 */
	protected volatile long overflows;

	/**
	 * track modifications to allow iteration checking
	 */
	protected transient int modCount;

	/**
	 * pointers to the next slot in a collision chain, 0 at the end
	 */
	protected final int next[];

	/**
	 * pointers to the previous slot in a collision chain
	 */
	protected final int prev[];


	/**
	 * Slot of the most recently used entry, or 0 if the cache is empty.
	 */
	protected int mostRecentlyUsed;


	/**
	 * Slot of the least recently used entry, or 0 if the cache is empty. This
	 * entry is evicted when the cache overflows.
	 */
	protected int leastRecentlyUsed;

	/**
	 * newer[i] is the slot of the next more recently used entry, 0 for the most
	 * recently used one
	 */
	protected final int[] newer;

	/**
	 * older[i] is the slot of the next less recently used entry, 0 for the least
	 * recently used one
	 */
	protected final int[] older;

	transient Set<Map.Entry> entrySet;
	transient Set keySet;


	/**
	 * maximum capacity, so that the table size (3 * capacity + 1) still fits in an int.
	 */
	private static final int MAX_SIZE = 715827882;


	/**
	 * Constructs a Cache with the given capacity.
	 *
	 * @param size Capacity of the cache, number of elements it shall store.
	 */
	public Cache(int size)
	{
		// Beyond this limit 3 * size + 1 would overflow int.
		if (size > MAX_SIZE)
		{
			throw new RuntimeException(WTMessage.getLocalizedMessage(RESOURCE, utilResource.CACHE_SIZE_TOO_LARGE, null));
		}

		cacheSize = size;
		// The OR with 1 makes the table size odd. For size 4, 4*3+1 = 13, which is already odd and
		// stays 13. For size 5, 16 | 1 = 17. Size 0 gets the table of size 1, 5 slots, as
		// hashIndex takes the hash modulo tableSize - 1.
		tableSize = Math.max(cacheSize, 1) * 3 + 1 | 1;
		keys = new Object[tableSize];
		values = new Object[tableSize];
		hashCodes = new int[tableSize];

		newer = new int[tableSize];
		older = new int[tableSize];
		next = new int[tableSize];
		prev = new int[tableSize];
	}

	/**
	 * Constructs a Cache with the size of the given Map as capacity and using
	 * the elements of the given Map.
	 *
	 * @param m Entries to put in this Cache.
	 */
	@SuppressWarnings("unchecked")
	public Cache(Map m)
	{
		this(m.size());
		putAll(m);
	}

	/**
	 * Returns <code>true</code> if this Cache contains the specified element.
	 *
	 * @param key Key to look for.
	 *
	 * @return <code>true</code> if the key is in the Cache.
	 */
	@Override
	public boolean containsKey(Object key)
	{
		int hashCode = getHashCode(key);
		int hashIndex = hashIndex(hashCode);
		synchronized (this)
		{
			return find(key, hashCode, hashIndex) > 0;
		}
	}

	/**
	 * Returns <code>true</code> if this Cache maps one or more keys to the specified value.
	 *
	 * @param value Value to look for.
	 *
	 * @return <code>true</code> if the value is found in the Cache.
	 */
	@Override
	public synchronized boolean containsValue(Object value)
	{
		// Return as soon as found.
		for (int i = mostRecentlyUsed; i != 0; i = older[i])
		{
			// Values are compared with values[i].equals(value), so the value passed in is the
			// argument to equals.
			if (values[i] == null ? value == null : values[i].equals(value))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the number of key-value mappings in this map.
	 */
	@Override
	public synchronized int size()
	{
		return count;
	}

	/**
	 * @param key the search key
	 *
	 * @return the value associated with the key, or null
	 */
	@Override
	public Object get(Object key)
	{
		int hashCode = getHashCode(key);
		int hashIndex = hashIndex(hashCode);
		synchronized (this)
		{
			int index = find(key, hashCode, hashIndex);
			return getByIndex(index);
		}
	}

	protected final Object getByIndex(int index)
	{
		Object result;
		if (index != 0)
		{
			// A hit moves the entry to the most recently used end without changing modCount, so a
			// get does not fail open iterators even though it reorders the list they follow.
			touch(index);
			hits++;
			result = values[index];
		}
		else
		{
			misses++;
			result = null;
		}
		return result;
	}

	/**
	 * Puts the value with the given key into this Cache and returns the previous
	 * value, counting a hit if there was one and a miss otherwise.
	 *
	 * @param key the key to put in the Cache.
	 */
	public synchronized Object getAndReplace(Object key, Object value)
	{
		Object o = put(key, value);
		if (o == null)
		{
			misses++;
		}
		else
		{
			hits++;
		}
		return o;
	}

	/**
	 * Maps the specified key - value.
	 *
	 * @param key the search key
	 * @param value the new value
	 *
	 * @return The old value for the key; or null.
	 */
	@Override
	public Object put(Object key, Object value)
	{
		int hashCode = getHashCode(key);
		int hashIndex = hashIndex(hashCode);
		synchronized (this)
		{
			int index = link(key, hashCode, hashIndex);
			return putByIndex(index, value);
		}
	}

	protected final Object putByIndex(int index, Object value)
	{
		Object old = (Object) values[index];

		values[index] = value;
		touch(index);

		// count exceeds cacheSize only right after a new key was added. The entry just touched is
		// the most recently used, so evicting the least recently used entry never removes it.
		if (count > cacheSize)
		{
			// overflow() is called before unlink, while the evicted key and value are still in
			// their slot.
			overflow(keys[leastRecentlyUsed], values[leastRecentlyUsed]);
			unlink(leastRecentlyUsed);
			overflows++;
		}
		modCount++;
		return old;
	}

	/**
	 * Removes a key-value mapping from Table and return the value associated with
	 * this key. If the key is not in Table then return null.
	 *
	 * @param key The key to be removed.
	 *
	 * @return The old value for the key; or null.
	 */
	@Override
	public Object remove(Object key)
	{
		int hashCode = getHashCode(key);
		int hashIndex = hashIndex(hashCode);
		synchronized (this)
		{
			int index = find(key, hashCode, hashIndex);
			return removeByIndex(index);
		}
	}

	protected final Object removeByIndex(int index)
	{
		Object old;
		if (index != 0)
		{
			old = values[index];
			unlink(index);
			modCount++;
		}
		else
		{
			old = null;
		}
		return old;
	}

	/**
	 * Removes the key/value mapping from this map, associated with the specified
	 * key, counting a hit if a value was removed and a miss otherwise.
	 *
	 * @param key the key
	 */
	public synchronized Object getAndRemove(Object key)
	{
		Object o = remove(key);
		if (o == null)
		{
			misses++;
		}
		else
		{
			hits++;
		}
		return o;
	}

	/**
	 * Removes all the entries from this hashtable and resets the statistics.
	 */
	@Override
	public synchronized void clear()
	{

		// Only occupied slots are visited through the LRU list. Heads left empty by unlink keep
		// stale next links, which find and link skip over.
		for (int i = mostRecentlyUsed; i != 0;)
		{
			keys[i] = null;
			values[i] = null;
			newer[i] = 0;
			int tmp = older[i];
			older[i] = 0;

			// prev[i] is 0 for head slots, so this only writes slot 0 for them. For even slots it
			// cuts the chain from its predecessor.
			next[prev[i]] = 0;
			next[i] = 0;
			prev[i] = 0;

			i = tmp;
		}

		mostRecentlyUsed = 0;
		leastRecentlyUsed = 0;
		count = 0;
		hits = 0;
		misses = 0;
		overflows = 0;
		modCount++;
	}

	/**
	 * Find the slot index of a key.
	 *
	 * @param key the search key
	 *
	 * @return the key's slot index, or 0 if not found
	 */
	protected final int find(Object key)
	{
		int hashCode = getHashCode(key);
		return find(key, hashCode, hashIndex(hashCode));
	}

	protected static int getHashCode(Object key)
	{
		// Check for null to make sure we don't have runtime errors later on
		if (key == null)
		{
			throw new IllegalArgumentException("null cache key");
		}
		return key.hashCode();
	}

	/**
	 * Find the slot index of a key
	 *
	 * @param key the search key
	 * @param hashCode the key's hash value
	 * @param hashIndex the head slot for the hash value
	 *
	 * @return the key's slot index, or 0 if not found
	 */
	protected final int find(Object key, int hashCode, int hashIndex)
	{
		// A head slot can be empty while its chain still holds entries, because unlink clears odd
		// slots without detaching them. In that case the search starts at the first chained slot.
		hashIndex = keys[hashIndex] == null ? next[hashIndex] : hashIndex;

		// Comparing the stored hash first means equals is only called for keys whose hash matches.
		while (hashIndex != 0 && (hashCodes[hashIndex] != hashCode || !keys[hashIndex].equals(key)))
		{
			hashIndex = next[hashIndex];
		}
		return hashIndex;
	}

	/**
	 *
	 * Finds or creates the slot for a key and stores the key in it.
	 */
	protected final int link(Object key)
	{
		int hashCode = getHashCode(key);
		return link(key, hashCode, hashIndex(hashCode));
	}

	/**
	 *
	 * Finds or creates the slot for a key and stores the key in it.
	 */
	protected final int link(Object key, int hashCode, int hashIndex)
	{
		int index = linkNoKeyAssignment(key, hashCode, hashIndex);

		if (keys[index] == null)
		{
			keys[index] = key;
		}

		return index;
	}

	/**
	 * Finds the slot holding the key, or reserves a new one and counts it.
	 *
	 * @param key the key to index on
	 * @param hashCode the key's hash value
	 * @param hashIndex the head slot for the hash value
	 *
	 * @return the slot where the key is or is to be stored
	 */
	protected final int linkNoKeyAssignment(Object key, int hashCode, int hashIndex)
	{
		// An empty head slot with no chain means the key is new, so the head slot itself is used.
		if (keys[hashIndex] == null && next[hashIndex] == 0)
		{
			count++;
		}
		else
		{
			int headIndex = hashIndex;
			hashIndex = (keys[hashIndex] == null) ? next[hashIndex] : hashIndex;

			// search the chain until a slot with the same key is found
			while (hashCodes[hashIndex] != hashCode || !keys[hashIndex].equals(key))
			{
				int temp = next[hashIndex];
				if (temp == 0)
				{
					// end of the chain: reuse the empty head slot, or take a free even slot
					// and link it to the end of the chain
					int slot = headIndex;
					if (keys[slot] != null)
					{
						// Overflow slots are always even, so the probe steps by 2 from the even
						// slot after the head and wraps to 2. Slot 0 is never used because 0 means
						// "none" in every link array.
						slot++;
						while (keys[slot] != null)
						{
							slot += 2;
							if (slot > tableSize)
								slot = 2;
						}

						// create links to keep proper navigation
						next[hashIndex] = slot;
						prev[slot] = hashIndex;
					}
					hashIndex = slot;
					count++;
					break;
				}
				hashIndex = temp;
			}
		}

		// log the cache hashCode
		hashCodes[hashIndex] = hashCode;

		return hashIndex;
	}

	/**
	 * Moves the given slot to the most recently used end of the LRU list.
	 *
	 * @param index the slot index.
	 */
	protected void touch(int index)
	{
		if (index != mostRecentlyUsed)
		{
			if (mostRecentlyUsed != 0)
			{
				// mostRecentlyUsed is 'somebody' & this is somebody else: move index as
				// most recently used.
				if (index == leastRecentlyUsed)
				{
					// the next newer entry becomes the least recently used one
					leastRecentlyUsed = newer[index]; // update the lru pointer
					// Slot 0 serves as a dummy neighbour. Writes to older[0] or newer[0] are
					// harmless because slot 0 never holds an entry.
					older[leastRecentlyUsed] = 0;
				}
				else
				{
					// item is in the middle of the list: bridge its neighbours
					older[newer[index]] = older[index];
					newer[older[index]] = newer[index];
				}
				// attach item just after the current most recently used element
				older[index] = mostRecentlyUsed;
				newer[index] = 0;
				// item is newer than the current most recently used item
				newer[mostRecentlyUsed] = index;
			}
			else
			{
				// The list was empty, so this entry is both the least and the most recently used.
				leastRecentlyUsed = index;
			}
			mostRecentlyUsed = index; // set newest item
		}
	}

	/**
	 * Removes an element from the cache
	 *
	 * @param index the slot being removed.
	 */
	protected void unlink(int index)
	{
		// update pointers to bridge the gap around this element
		older[newer[index]] = older[index];
		newer[older[index]] = newer[index];

		// update pointers
		if (index == leastRecentlyUsed)
			leastRecentlyUsed = newer[index];
		if (index == mostRecentlyUsed)
			mostRecentlyUsed = older[index];

		// dispose of element
		older[index] = 0;
		newer[index] = 0;

		// even slots belong to a collision chain and are unlinked from it
		if ((index & 1) == 0)
		{
			int i0 = prev[index];
			int i1 = next[index];
			next[i0] = i1;
			if (i1 != 0)
			{
				prev[i1] = i0;
			}
			next[index] = 0;
			prev[index] = 0;
		}

		keys[index] = null;
		values[index] = null;

		count--;
	}

	/**
	 *
	 * Return an enumeration of the Cache's values.
	 */
	public Enumeration entries()
	{
		return Collections.enumeration(values());
	}


	/**
	 *
	 * Return the string representation of this cache.
	 */
	public String toString()
	{
		return "wt.util.Cache%" + System.identityHashCode(this) + " [size=" + cacheSize + ", count=" + count + ", hits=" + hits + ", misses=" + misses
				+ ", overflows=" + overflows + "]";
	}


	/**
	 * Computes the head slot for a key.
	 *
	 * @param key the search key
	 *
	 * @return the head slot index for the key
	 */
	protected final int hashIndex(final Object key)
	{
		return hashIndex(key.hashCode());
	}


	/**
	 * Computes the head slot for a hash value; the result is always odd.
	 *
	 * @param hashCode the search key's hash value
	 *
	 * @return the head slot index for the hash value
	 */
	protected final int hashIndex(int hashCode)
	{
		// The sign bit is cleared, the value is taken modulo tableSize - 1, the low bit is cleared
		// and 1 is added, so every head slot is odd and between 1 and tableSize - 2. With
		// tableSize 13 and hashCode 17: 17 % 12 = 5, 5 & ~1 = 4, and 4 + 1 = 5.
		return (((hashCode & 0x7fffffff) % (tableSize - 1)) & 0x7ffffffe) + 1;
	}

	/**
	 * Called with the evicted entry when the cache overflows; does nothing by default.
	 */
	protected void overflow(Object key, Object value)
	{

	}

	/**
	 * Walks through all slots and prints the newer[] and older[] links, key and value of each
	 */
	protected void print()
	{
		synchronized (System.out)
		{
			System.out.println(toString());
			System.out.println("mostRecentlyUsed = " + mostRecentlyUsed);
			System.out.println("leastRecentlyUsed = " + leastRecentlyUsed);
			for (int i = 0; i < tableSize; i++)
			{
				System.out.println("[" + i + "] newer = " + newer[i] + ", older = " + older[i] + ", key = " + keys[i] + ", value = " + values[i]);
			}
		}
	}

	/**
	 * @return The internal array of keys.
	 */
	public Object[] getKeys()
	{
		return keys;
	}

	/**
	 * Returns a {@link Set} view of the mappings in this map.
	 *
	 * @return a set view of the mappings in this Cache.
	 *
	 * @see Map#entrySet
	 */
	public synchronized Set entrySet()
	{
		Set es = entrySet;
		if (es == null)
			entrySet = es = new EntrySet();
		return es;
	}


	final class EntrySet extends AbstractSet<Map.Entry>
	{
		final Map.Entry[] entries;

		EntrySet()
		{
			// There is one entry object per slot, bound to the slot index rather than to a key, so
			// an entry always shows whatever the slot currently holds.
			entries = new Map.Entry[keys.length];
			for (int i = 0; i < entries.length; i++)
				entries[i] = createEntry(i);
		}

		/**
		 * Returns an iterator over the mappings in this Cache.
		 */
		public Iterator<Map.Entry> iterator()
		{
			return new EntryIterator();
		}

		/**
		 * Checks if a given key/value mapping is in this Cache.
		 *
		 * @param obj must be a Map.Entry for the test to succeed.
		 *
		 * @return true if the entry is in the set.
		 */
		public boolean contains(Object obj)
		{
			if (!(obj instanceof Map.Entry))
				return false;
			synchronized (Cache.this)
			{
				Map.Entry entry = (Map.Entry) obj;
				int ind = find(entry.getKey());
				if (ind == 0)
					return false;
				if (entry.getValue() == null)
					return entries[ind].getValue() == null;
				else
					return entry.getValue().equals(entries[ind].getValue());
			}
		}

		/**
		 * Removes a key/value from the Cache.
		 *
		 * @param obj must be a Map.Entry for the test to succeed.
		 *
		 * @return true if the element was found and removed.
		 */
		public boolean remove(Object obj)
		{
			if (!(obj instanceof Map.Entry))
				return false;
			synchronized (Cache.this)
			{
				Map.Entry entry = (Map.Entry) obj;
				int ind = find(entry.getKey());
				if (ind == 0)
					return false;
				// The entry is removed only if both its key and its value match. CacheEntry.equals
				// also requires the argument to be a CacheEntry.
				if (!entry.equals(entries[ind]))
					return false;

				// Removal from a hash table entry set
				unlink(ind);
				modCount++;
				return true;
			}
		}

		/**
		 * Returns the number of elements in this Cache.
		 */
		public int size()
		{
			return Cache.this.size();
		}

		/**
		 * Removes all elements from this Cache, leaving it empty.
		 *
		 * @see #isEmpty
		 * @see #size
		 */
		public void clear()
		{
			Cache.this.clear();
		}

		final class EntryIterator implements Iterator<Map.Entry>
		{
			int expectedModCount;
			int cursor;
			int last;

			EntryIterator()
			{
				expectedModCount = modCount;
				// Iteration runs from the most recently used entry to the least recently used one.
				cursor = mostRecentlyUsed;
				last = -1;
			}

			/**
			 * Checks if there are more elements in the iteration.
			 */
			public boolean hasNext()
			{
				return cursor != 0;
			}

			/**
			 * A convenience method equivalent to nextEntry.
			 */
			public Map.Entry next()
			{
				return nextEntry();
			}

			/**
			 * Returns the next Map.Entry in the iteration.
			 *
			 * @exception ConcurrentModificationException if the Cache was modified
			 * @exception NoSuchElementException if an illegal attempt to traverse beyond the end.
			 */
			protected Map.Entry nextEntry()
			{
				if (modCount != expectedModCount)
					throw new ConcurrentModificationException();
				if (cursor == 0)
					throw new NoSuchElementException();
				Object result = entries[cursor];
				last = cursor;
				cursor = older[cursor];
				return (Map.Entry) result;
			}

			/**
			 * Removes from the set (optional operation).
			 *
			 * @exception ConcurrentModificationException if the Cache was modified
			 * @exception IllegalStateException if attempt to remove an element that was not the last visited.
			 */
			public void remove()
			{
				if (modCount != expectedModCount)
					throw new ConcurrentModificationException();
				if (last < 0)
					throw new IllegalStateException();

				Cache.this.unlink(last);
				// The iterator's own removal advances modCount in step with the expected count, so
				// it does not trip its own ConcurrentModificationException check.
				expectedModCount = ++modCount;
				last = -1;
			}
		}
	}

	/**
	 * Returns a {@link Set} view of the keys contained in this map. The {@link Set} is backed by the map.
	 *
	 * @return a set view of the keys contained in this map.
	 *
	 * @see Map#keySet
	 */
	public Set keySet()
	{
		Set ks = keySet;
		if (ks == null)
			keySet = ks = new KeySet();
		return ks;
	}

	final class KeySet extends AbstractSet
	{
		public Iterator iterator()
		{
			return new Iterator()
			{
				private final Iterator i = entrySet().iterator();

				public boolean hasNext()
				{
					return i.hasNext();
				}

				public Object next()
				{
					return ((Map.Entry) i.next()).getKey();
				}

				public void remove()
				{
					i.remove();
				}
			};
		}

		public int size()
		{
			return Cache.this.size();
		}

		public boolean contains(Object k)
		{
			return Cache.this.containsKey(k);
		}

		public boolean remove(Object k)
		{
			synchronized (Cache.this)
			{
				int index = find(k);
				removeByIndex(index);
				return index != 0;
			}
		}

		public void clear()
		{
			Cache.this.clear();
		}
	}

	protected Map.Entry createEntry(int index)
	{
		return new CacheEntry(index);
	}

	protected class CacheEntry implements Map.Entry
	{
		final int index;

		CacheEntry(int ind)
		{
			index = ind;
		}

		/**
		 * Returns the key for this entry.
		 *
		 * @return the key for this entry.
		 */
		public Object getKey()
		{
			return keys[index];
		}

		/**
		 * Returns the value for this entry.
		 *
		 * @return the value for this entry.
		 */
		public Object getValue()
		{
			return values[index];
		}

		/**
		 * Replaces the value for this entry.
		 *
		 * @param value the new value for this entry.
		 *
		 * @return the previous value for this entry.
		 */
		public Object setValue(Object value)
		{
			Object oldValue = values[index];
			values[index] = value;
			return oldValue;
		}

		/**
		 * Two entries are equal if both are CacheEntry instances with equal keys and values.
		 *
		 * @param obj the object to check equality with.
		 *
		 * @return true if the given object is equal.
		 */
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;

			if (!(obj instanceof CacheEntry))
				return false;

			CacheEntry e = (CacheEntry) obj;
			Object k1 = getKey();
			if (k1 == null)
			{
				return (e.getKey() == null);
			}
			else
			{
				if (!k1.equals(e.getKey()))
					return false;
			}

			Object v1 = getValue();
			if (v1 == null)
			{
				return (e.getValue() == null);
			}
			else
			{
				return (v1.equals(e.getValue()));
			}
		}

		/**
		 * Returns the hashcode of the entry: the key's hash code (or the identity hash code for an
		 * empty slot) xor the value's hash code.
		 *
		 * @return the hashcode for this entry.
		 */
		public int hashCode()
		{
			Object k = getKey();
			// An empty slot has no key to hash, so the entry's identity hash is used instead.
			int keyHash = (k == null ? System.identityHashCode(this) : k.hashCode());
			Object value = getValue();
			if (value != null)
			{
				keyHash ^= value.hashCode();
			}
			return keyHash;
		}

		/**
		 * Returns a String representation in the form: <code>CacheEntry [key="key" value="value"]</code>
		 *
		 * @return a string representation.
		 */
		public String toString()
		{
			return "CacheEntry [key=\"" + getKey() + "\" value=\"" + getValue() + "\"]";
		}
	}
}
