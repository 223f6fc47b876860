package wt.fc.collections;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import wt.fc.EvolvableHelper;
import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.pds.PDSObjectInput;
import wt.pds.PDSObjectOutput;
import wt.util.Evolvable;
import wt.util.WTException;
import wt.util.WTRuntimeException;

/**
* Stores key-value pairs, and references to the keys and values. Inherits functionality
* from the <B>WTKeyedHashMap</B>.
**/
public class WTValuedHashMap extends WTKeyedHashMap implements WTValuedMap, Evolvable {

    private static final String RESOURCE = "wt.fc.collections.collectionsResource";
    private static final String CLASSNAME = WTValuedHashMap.class.getName();

    static final long serialVersionUID = 1L;
    public static final long EXTERNALIZATION_VERSION_UID = 9221278576205298507L;
	protected static final long OLD_FORMAT_VERSION_UID = 7263703774072228507L;

    int valueMask;
    /**
     * Holds the value references indexed for the class-based views. It is transient and built by
     * the field initializer, which runs in every constructor, including the no-arg one used when
     * the map is read back. clone(boolean) must replace it, or the clone would share the
     * original's index.
     */
    transient ReferenceMap valueMap = new ReferenceMap((AbstractWTCollection) wtValues());

      /**
     * Save the state of the <tt>WTValuedHashMap</tt> instance to a stream (that is,
     * serialize it).
     *
     * @serialData The externalization version (long), the key mask (int), the value
     *		mask (int) and the size of the map (int) are emitted, followed by the
     *		externalized key and value (Object) for each key-value mapping.
     *              The key-value mappings are emitted in no particular order.
     */
    public void writeExternal(ObjectOutput output) throws IOException {
		// The stream layout is version, key mask, value mask, size, then alternating key and
		// value. readVersion reads the fields in this same order, so both methods must change
		// together.
		output.writeLong(EXTERNALIZATION_VERSION_UID);

		output.writeInt(getKeyMask());
        output.writeInt(getValueMask());
        output.writeInt(size());

		if (size() > 0) {
			// References are written deflated when this map asks for it, and always when the
			// stream is a PDSObjectOutput.
			boolean deflate = isDeflatedOnSerialization() || output instanceof PDSObjectOutput;
            Iterator iterator = entryIterator();
            while (iterator.hasNext()) {
				WTValuedEntry entry = (WTValuedEntry) iterator.next();

				// Keys are never null here, so every key is passed straight to the externalized
				// form.
				output.writeObject(ReferenceUtility.getExternalizedForm(entry.getKeyAsReference(), deflate));

				WTReference reference = entry.getValueAsReference();
				// A null value is still written as a null object. This keeps one key and one value
				// per entry, so the reader's loop of size pairs stays aligned.
				if (reference == null) {
					output.writeObject(null);
				}
				else {
					output.writeObject(ReferenceUtility.getExternalizedForm(reference, deflate));
				}
            }
        }
    }

    /**
     * Reconstitute the <tt>WTValuedHashMap</tt> instance from a stream (that is,
     * deserialize it).
     */
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// The version long is read first and decides which reader handles the rest of the stream.
		readVersion(this, input, input.readLong(), false, false);
    }

	/**
	*  Reads the externalized state for the given version into this map.  Older
	*  versions are delegated to the old-version reader.
	*
	*  @param destination the instance that is being read-into.
	*  @param input A readers input stream.
	*  @param versionUID The version, retrieved before this invocation.
	*  @param externalizable passed on to the old-version reader.
	*  @param complete flags if deserialization is completed.  True means fields have been deserialized.
	*
	*  @return true if level needs to be incremented.
	**/
	protected boolean readVersion(WTValuedHashMap destination, ObjectInput input, long versionUID, boolean externalizable, boolean complete)
	throws IOException, ClassNotFoundException {
		boolean evolution = true;

        // Only the current version is read here. Any other version goes to readOldVersion, which
        // always throws InvalidClassException.
        if (versionUID == EXTERNALIZATION_VERSION_UID) {
            // The masks are set before any put, so entries read from the stream are created and
            // checked against the stream's masks, not the constructor's defaults.
            keyMask = input.readInt();
            valueMask = input.readInt();
            int size = input.readInt();
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments left to right, so the key object is read before its
                // value, matching writeExternal.
                put(input.readObject(), input.readObject());
            }
        }
		else {
			evolution = readOldVersion(input, versionUID, externalizable, complete);
			if (input instanceof PDSObjectInput) {
				EvolvableHelper.requestRewriteOfEvolvedBlobbedObject();
			}
		}
		return evolution;
	}

	// No older externalization format is accepted.
	private boolean readOldVersion(ObjectInput input, long versionUID, boolean externalizable, boolean complete)
			throws IOException, ClassNotFoundException {
		// The message carries both the stream version and the local version, to show the mismatch.
		throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc " +
				"externalizationVersionUID=" + versionUID + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
	}

    /**
     * Constructs an empty WTValuedHashMap with an initial capacity of 10
     * and a key and value mask of 1.
     */
    public WTValuedHashMap() {
		this(10, 1);
    }
    
    /**
     * Constructs an empty WTValuedHashMap, with the specified initial
     * capacity and a key and value mask of 1.
     *
     * @param   capacity   the initial capacity of the <tt>WTValuedHashMap</tt>.
     */
    public WTValuedHashMap(int capacity) {
		this(capacity, 1);
    }

    /**
     * Constructs an empty WTValuedHashMap, with the specified initial
     * capacity, using the key mask for both keys and values.
     *
     * @param   capacity   the initial capacity of the <tt>WTValuedHashMap</tt>.
     * @param   keyMask     the value of the key and value <CODE>PersistenceMask</CODE> fields.
     */
    public WTValuedHashMap(int capacity, int keyMask) {
		this(capacity, keyMask, keyMask);
    }

    /**
     * Constructs an empty WTValuedHashMap, with the specified initial
     * capacity and masks.
     *
     * @param   capacity   the initial capacity of the <tt>WTValuedHashMap</tt>.
     * @param   keyMask     the value of the key <CODE>PersistenceMask</CODE> field.
     * @param   valueMask   the value of the value <CODE>PersistenceMask</CODE> field.
     */
    public WTValuedHashMap(int capacity, int keyMask, int valueMask) {
		// The superclass constructor runs before valueMask is assigned. valueMap is built by its
		// initializer right after super returns.
		super(capacity, keyMask);
		this.valueMask = valueMask;
    }

    /**
     * Constructs a new WTValuedHashMap with the same mappings as the
     * specified Map.  The key mask is taken from the specified Map if it is
     * a WTKeyedMap, otherwise it is 1.
     *
     * @param   m the map whose mappings are to be placed in this map.
     */
    public WTValuedHashMap(Map m) {
		// Only the key mask is taken from m. The value mask becomes that same number through
		// this(int, int), even if m is a WTValuedMap with a different value mask.
		this(m.size(), (m instanceof WTKeyedMap) ? ((WTKeyedMap)m).getKeyMask() : 1);
		putAll(m);
    }

    /**
     * Constructs a new WTValuedHashMap with the same mappings as the
     * specified Map, using the key mask for both keys and values.
     *
     * @param   m the map whose mappings are to be placed in this map.
     * @param   keyMask   the value of the key and value <CODE>PersistenceMask</CODE> fields.
     */
    public WTValuedHashMap(Map m, int keyMask) {
		this(m, keyMask, keyMask);
    }

    /**
     * Constructs a new WTValuedHashMap with the same mappings as the
     * specified Map.
     *
     * @param   m           the map whose mappings are to be placed in this map.
     * @param   keyMask     the value of the key <CODE>PersistenceMask</CODE> field.
     * @param   valueMask   the value of the value <CODE>PersistenceMask</CODE> field.
     */
    public WTValuedHashMap(Map m, int keyMask, int valueMask) {
		// The capacity equals m.size(), so for example a 4-entry source gives an initial capacity
		// of 4.
		this(m.size(), keyMask, valueMask);
		putAll(m);
    }

	/**
	 * Removes all of the mappings from this map.
	 * The map will be empty after this call returns.
	 */
	public void clear() {
		super.clear();
		// The value index is cleared as well, so it never keeps references to values that are
		// gone.
		valueMap.clear();
	}

    /**
     * Returns <tt>true</tt> if this map contains a mapping for the specified
     * value.
     * @param value - value whose presence in this map is to be tested.
     * @return <tt>true</tt> if this map maps one or more keys to the
     *         specified value.
     */
    public boolean containsValue(Object value) {
		return wtValues.contains(value);
    }

    /**
    * Returns the <code>PersistenceMask</code> field of this <code>WTValuedHashMap</code>
    * used for its values.
    * @return The value <code>PersistenceMask</code> field of this <code>WTValuedHashMap</code>.
    **/
    public int getValueMask() {
       return valueMask;
	}

    /**
     * Returns a collection view of the values (<code>WTReference</code> objects) contained in this
     * WTValuedHashMap. The collection is backed by the map, so
     * changes to the map are reflected in the collection, and vice-versa.
     */
    public WTCollection wtValues() {
		return (WTCollection) values();
    }

    /**
     * Returns the <i>Persistable</i> mapped to <i>key</i>, or <code>null</code>
     * if the <i>key</i> is not present in the Map.
     * @param key - the key whose Persistable value is to be returned.
     * @return the Persistable mapped by <i>key</i>; <code>null</code> if there is
     * no such mapping.
     */
    public Persistable getPersistable(Persistable key) throws WTException {
		// Returns null both when the key is absent and when the key maps to a null value. The two
		// cases cannot be told apart.
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else if (entry.getValue() == null) {
			return null;
		}
		else {
			return entry.getValueAsPersistable();
		}
    }


  /**
    * Returns the <i>Persistable</i> mapped to <i>key</i>, or <code>null</code>
    * if the <i>key</i> is not present in the Map.
    * @param key - the key whose Persistable value is to be returned.
    * @return the Persistable mapped by <i>key</i>; <code>null</code> if there is
    * no such mapping.
    */
	public Persistable getPersistable(QueryKey key) throws WTException {
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else if (entry.getValue() == null) {
			return null;
		}
		else {
			return entry.getValueAsPersistable();
		}
    }


  /**
    * Returns the <i>Persistable</i> mapped to <i>key</i>, or <code>null</code>
    * if the <i>key</i> is not present in the Map.
    * @param key - the key whose Persistable value is to be returned.
    * @return the Persistable mapped by <i>key</i>; <code>null</code> if there is
    * no such mapping.
    */
	public Persistable getPersistable(WTReference key) throws WTException {
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else if (entry.getValue() == null) {
			return null;
		}
		else {
			return entry.getValueAsPersistable();
		}
    }

    /**
     * Returns the <i>QueryKey</i> mapped to <i>key</i>, or <code>null</code>
     * if the <i>key</i> is not present in the Map.
     * @param key - the key whose QueryKey value is to be returned.
     * @return the QueryKey mapped by <i>key</i>; <code>null</code> if there is
     * no such mapping.
     */
    public QueryKey getQueryKey(Persistable key) {
		// A key mapped to null also yields null, because getValueAsQueryKey returns null for a
		// missing value.
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else {
			return entry.getValueAsQueryKey();
		}
    }


  /**
    * Returns the <i>QueryKey</i> mapped to <i>key</i>, or <code>null</code>
    * if the <i>key</i> is not present in the Map.
    * @param key - the key whose QueryKey value is to be returned.
    * @return the QueryKey mapped by <i>key</i>; <code>null</code> if there is
    * no such mapping.
    */
	public QueryKey getQueryKey(QueryKey key) {
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else {
			return entry.getValueAsQueryKey();
		}
    }

  /**
    * Returns the <i>QueryKey</i> mapped to <i>key</i>, or <code>null</code>
    * if the <i>key</i> is not present in the Map.
    * @param key - the key whose QueryKey value is to be returned.
    * @return the QueryKey mapped by <i>key</i>; <code>null</code> if there is
    * no such mapping.
    */
	public QueryKey getQueryKey(WTReference key) {
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else {
			return entry.getValueAsQueryKey();
		}
    }



    /**
     * Returns the <i>WTReference</i> to the <i>Persistable</i> mapped
     * to <i>key</i>, or <code>null</code> if the <i>key</i> is not present in the
     * Map.
     * @param key - the key whose <i>WTReference</i> value is to be returned.
     * @return The reference of Persistable mapped by <i>key</i>; <code>null</code> if there is
     *         no such mapping.
     */
    public WTReference getReference(Persistable key) {
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else {
			return entry.getValueAsReference();
		}
    }

    /**
     * Returns the <i>WTReference</i> mapped to <i>key</i>.
     * @param key - the key whose <i>WTReference</i> value is to be returned.
     * @return The reference of <i>WTReference</i>;
     *         <code>null</code> if there is            no such mapping.
     */
    public WTReference getReference(QueryKey key) {
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else {
			return entry.getValueAsReference();
		}
    }

    /**
     * Returns the <i>WTReference</i> bound to <i>key</i>, or <code>null</code>
     * if the <i>key</i> is not present in the Map.
     * @param key - the key whose value is to be returned.
     * @return The reference of Object mapped by <i>key</i>; <code>null</code> if there is
     *         no such mapping.
     */
    public WTReference getReference(WTReference key) {
		WTValuedEntry entry = (WTValuedEntry) getEntry(key);
		if (entry == null) {
			return null;
		}
		else {
			return entry.getValueAsReference();
		}
    }

    /**
     * Reads the superclass state unless the caller has already completed deserialization.
     *
     * @param input object input.
     * @param versionUID version from stream.
     * @param complete flags if caller's readMethod is at its end. True means fields have been deserialized.
     * @return always true.
     **/
    private boolean readVersion9221278576205298507L(ObjectInput input, long versionUID, boolean complete)
	throws IOException, ClassNotFoundException {

		boolean evolution = true;

		if (!complete) {
			super.readExternal(input);
		}

		return evolution;
	}

    /**
     * Connects the keys and values of this map to the references with matching keys
     * in the given collection.
	 *
	 * @param wtCollection the collection.
     */
    public void connectAllEntries(WTCollection wtCollection) {
		// Indexes the given references by their key, so each entry needs only one lookup. If two
		// references share a key, the later one wins.
		Map refMap = new HashMap();
		Iterator it = wtCollection.iterator();
		while (it.hasNext()) {
			WTReference reference = (WTReference) it.next();
			refMap.put(reference.getKey(), reference);
		}
		DefaultWTValuedEntry entry;
		WTReference keyReference;
		WTReference oldKeyReference;
		WTReference valueReference;
		WTReference oldValueReference;
		it = entrySet().iterator();
		while (it.hasNext()) {
			entry = (DefaultWTValuedEntry) it.next();

			keyReference = (WTReference) refMap.get(entry.getKeyAsQueryKey());
			if (keyReference != null) {
				// connectKey returns the reference it replaced. The reference map is moved from
				// that old reference to the new one so the index stays in step with the entry.
				oldKeyReference = entry.connectKey(keyReference);
				referenceMap.connect(oldKeyReference, keyReference);
			}

			valueReference = (WTReference) refMap.get(entry.getValueAsQueryKey());
			if (valueReference != null) {
				oldValueReference = entry.connectValue(valueReference);
				// The same swap is applied to values, using the value index.
				valueMap.connect(oldValueReference, valueReference);
			}
		}
    }

    /**
     * Returns a clone of this map with its own value map.
     */
    public WTKeyedHashMap clone(boolean copyBlobs) {
		// The superclass clone copies the field as is. The clone gets a fresh ReferenceMap bound
		// to its own values view, so the two maps never share an index.
		WTValuedHashMap clone = (WTValuedHashMap) super.clone(copyBlobs);
		clone.valueMap = new ReferenceMap((AbstractWTCollection) clone.wtValues());
		return clone;
    }

	protected void putClone(WTEntry entry, boolean copyBlobs) {
		WTValuedEntry valueEntry = (WTValuedEntry) entry;
		// Both key and value are recloned with this map's own masks, not the source entry's masks.
		put(ReferenceUtility.clone(valueEntry.getKeyAsReference(), getKeyMask(), copyBlobs),
				ReferenceUtility.clone(valueEntry.getValueAsReference(), getValueMask(), copyBlobs));
	}

   /**
   * Returns a collection view of the mappings contained in this map.
   */
	Set createEntrySet() {
		return new WTKeyedHashMap.EntrySet();
	}

    /**
     * Returns a collection view of the values contained in this WTValuedHashMap.
     */
	Collection createValues() {
		return new AllValues();
	}

	WTEntry referenceRemoved(WTReference key) {
		// After the superclass drops the entry for the key, its value is also dropped from the
		// value index.
		WTValuedEntry entry = (WTValuedEntry) super.referenceRemoved(key);
		WTReference value = entry.getValueAsReference();
		if (value != null) {
			valueMap.remove(value);
		}
		return entry;
    }

	class DefaultWTValuedEntry extends WTKeyedHashMap.WTKeyedEntry implements WTValuedEntry {

		DefaultWTValuedEntry(WTReference reference) {
			super(reference);
		}

		/**
		 * Returns the value mapped by the <i>key</i> in this entry.
		 *
		 * @return the value mapped by the <i>key</i> in this entry.
		 */
		public Object getValue() {
			return getValueAsReference();
		}

		/**
		 * Replaces the value corresponding to this entry with the specified
		 * value.
		 *
		 * @param   newEntry   new value to be stored in this entry.
		 * @return old value corresponding to the entry.
		 */
		public Object setValue(Object newEntry) {
			WTReference oldValue = null;
			WTReference reference;

			// The old value leaves the index before the new one is added, so the index only ever
			// holds current values.
			if (value != null) {
				oldValue = (WTReference) value;
				valueMap.remove(oldValue);
			}

			if (newEntry == null) {
				value = null;
			}
			else {
				// Only Persistable, QueryKey and WTReference are accepted; anything else throws
				// ClassCastException. QueryKeys and WTReferences are validated against the value
				// mask.
				if (newEntry instanceof Persistable) {
					reference = ReferenceUtility.createReference(getValueMask(), (Persistable) newEntry);
				}
				else if (newEntry instanceof QueryKey) {
					QueryKey queryKey = (QueryKey) newEntry;
					ReferenceUtility.validate(getValueMask(), queryKey);
					reference = ReferenceUtility.createReference(getValueMask(), queryKey);
				}
				else if (newEntry instanceof WTReference) {
					reference = (WTReference) newEntry;
					ReferenceUtility.validate(getValueMask(), reference);
				}
				else {
					throw new ClassCastException("Unsupported object type: " + newEntry.getClass().getName());
				}

				// The value is indexed before it is stored, so the index and the entry agree when
				// setValue returns.
				valueMap.add(reference);
				value = reference;
			}

			return oldValue;
		}

		/**
		 * Returns the <code>Persistable</code> mapped to the <i>key</i> in this entry.
		 *
		 * @return the object mapped to the <i>key</i> in this map entry; <code>null</code> if there is
		 * no such mapping.
		 */
		public Persistable getValueAsPersistable() throws WTException {
			if (value == null) {
				return null;
			}
			else {
				// An uninflated value triggers inflation of the whole values view in one step,
				// rather than resolving this single reference.
				if (!ReferenceUtility.isInflated((WTReference) value)) {
					CollectionsHelper.inflate(wtValues());
				}
				return ReferenceUtility.getPersistable((WTReference) value);
			}
		}

		/**
		 * Returns the <code>QueryKey</code> mapped to the <i>key</i> in this entry.
		 *
		 * @return the object mapped to the <i>key</i> in this map entry; <code>null</code> if there is
		 * no such mapping.
		 */
		public QueryKey getValueAsQueryKey() {
			if (value != null) {
				return ReferenceUtility.getQueryKey((WTReference ) value);

			}
			else {
				return null;
			}
		}

		/**
		 * Returns the <i>WTReference</i> to the object mapped to
		 * the <i>key</i> in this map entry.
		 *
		 * @return the <i>WTReference</i> to the object mapped to
		 *         the <i>key</i> in this map entry;
		 *         <code>null</code> if there is no such mapping.
		 */
		public WTReference getValueAsReference() {
			return (WTReference) value;
		}

		/**
		 * Replaces the value in this entry WITHOUT REMAPPING THE UNDERLYING
		 * map. This should be used only for WTKeyedHashMap internals and closely
		 * related components.
		 * @param newValue the new value to use in this entry.
		 * @return the old value that was in this entry.
		 */
		WTReference connectValue(WTReference newValue) {
			// Connecting the same instance is a no-op that returns that instance. Callers then
			// pass identical old and new references to valueMap.connect.
			if (value == newValue) {
				return newValue;
			}

			WTReference oldValue = (WTReference) value;
			// If the old reference already holds its object and the new one does not, the object
			// is copied across. This way connecting never loses a loaded Persistable.
			if (ReferenceUtility.isInflated(oldValue) && !ReferenceUtility.isInflated(newValue)) {
				ReferenceUtility.inflate(newValue, ReferenceUtility.getPersistable(oldValue));
			}

			// The value is replaced directly, without going through setValue, so the value index
			// is not touched here. Callers update it themselves.
			value = newValue;
			return oldValue;
		}
	}

	WTEntry createEntry(WTReference reference) {
		return new DefaultWTValuedEntry(reference);
	}

	Object removeEntry(WTEntry removedEntry) {

		// remove entry value from map
		WTReference value =	((WTValuedEntry) removedEntry).getValueAsReference();
		// The value leaves the index before the superclass removes the entry.
		if (value != null) {
			valueMap.remove(value);
		}

		return super.removeEntry(removedEntry);
	}

	/**
	 * Copies all of the mappings from the specified Map to this Map.
	 * The effect of this call is equivalent to that of calling put(k, v)
	 * on this map once for each mapping from key k to value v in the specified
	 * Map.  The behavior of this operation is undefined if the
	 * specified Map is modified while the operation is in progress.
	 *
	 * @param t Mappings to be stored in this Map.
	 *
	 * @throws ClassCastException if the class of a key or value in the
	 * 	      specified Map prevents it from being stored in this Map.
	 */
	public void putAll(Map t) {
		// Maps that are not WTValuedMaps fall through to the superclass putAll.
		if (t instanceof WTValuedMap) {
			WTValuedMap m = (WTValuedMap) t;

			if ( getKeyMask() == m.getKeyMask()) {
				if (getValueMask() == m.getValueMask()) {
					Iterator iterator = m.entrySet().iterator();
					WTEntry entry;
					while (iterator.hasNext()) {
						entry = ( (WTEntry) iterator.next());

						// Same masks, we can just clone them.
						put(ReferenceUtility.clone(entry.getKeyAsReference(), getKeyMask(), false), entry.getValue());
					}
				}
				else {

					try {
						// All source values are inflated in one batch before they are recloned
						// under this map's different value mask.
						m.wtValues().inflate();
					}
					catch (WTException e) {
						// The checked WTException is wrapped, because putAll cannot declare it.
						throw new WTRuntimeException(e);
					}
					WTValuedEntry entry;
					Iterator iterator = m.entrySet().iterator();
					while (iterator.hasNext()) {
						entry = ((WTValuedEntry) iterator.next());

						// Same key masks; values are cloned with this map's value mask.
						put(ReferenceUtility.clone(entry.getKeyAsReference(), getKeyMask(), false),
								ReferenceUtility.clone(entry.getValueAsReference(), getValueMask(), false));
					}
				}
			}
			else {

				// We always need to inflate a key collection.  The only
				// question is if the value is inflated in memory or not.
				if (getValueMask() == m.getValueMask()) {
					try {
						// Keys are inflated in one batch, so getKeyAsPersistable does not resolve
						// them one at a time.
						m.wtKeySet().inflate();

						WTValuedEntry entry;
						Iterator iterator = m.entrySet().iterator();
						while (iterator.hasNext()) {
							entry = (WTValuedEntry) iterator.next();
							put(entry.getKeyAsPersistable(), entry.getValueAsReference());
						}
					}
					catch (WTException e) {
						throw new WTRuntimeException(e);
					}
				}
				else {
					try {
						m.wtKeySet().inflate();
						// When both masks differ, keys and values are inflated before any entry is
						// copied.
						m.wtValues().inflate();

						WTValuedEntry entry;
						Iterator iterator = m.entrySet().iterator();
						while (iterator.hasNext()) {
							entry = (WTValuedEntry) iterator.next();
							put(entry.getKeyAsPersistable(), entry.getValueAsPersistable());
						}
					}
					catch (WTException e) {
						throw new WTRuntimeException(e);
					}
				}
			}
		}
		else {
			super.putAll(t);
		}
	}

    WTValuedEntry valueReferenceRemoved(WTReference reference) {
		// A linear scan over all entries. Only the first entry whose value equals the reference is
		// removed.
		for (Iterator iter = entryIterator(); iter.hasNext(); ) {
			WTValuedEntry entry = (WTValuedEntry) iter.next();
			WTReference valueReference = entry.getValueAsReference();
			if (valueReference != null && valueReference.equals(reference)) {
				// The entry is removed through the superclass methods, so removeEntry in this
				// class does not touch the value index a second time.
				super.removeEntry(entry);
				super.referenceRemoved(entry.getKeyAsReference());
				return entry;
			}
		}
		return null;
    }

    class FilteredValues extends AbstractWTCollection implements Serializable {
		final FilterUtility.Filter filter;
		final boolean includeSubclasses;

		FilteredValues(Class superclass, boolean includeSubclasses) {
			this(FilterUtility.getFilter(superclass), includeSubclasses);
		}

		FilteredValues(FilterUtility.Filter filter, boolean includeSubclasses) {
			this.filter = filter;
			this.includeSubclasses = includeSubclasses;
		}

        Object writeReplace() throws ObjectStreamException {
            // The filtered view is serialized as a WTArrayList snapshot of its current elements,
            // not as a live view.
            WTList r = new WTArrayList(size());
            r.addAll(this);
            return r;
        }

		boolean accept(Class c) {
			// Filter state 0 always accepts, state 1 accepts only when subclasses are included,
			// and any other state rejects.
			switch (filter.getState(c)) {
				case 0:
					return true;
				case 1:
					return includeSubclasses;
			}
			return false;
		}

		public Iterator classIterator() {
			if (includeSubclasses) {
				return valueMap.classIterator(filter, includeSubclasses);
			}

			// Without subclasses, the iterator yields the filter object once. Its remove clears
			// every value that the filter matches.
			return new Iterator() {
				Object next = filter;

				public boolean hasNext() {
					return next != null;
				}

				public Object next() {
					if (next == null) {
						throw new NoSuchElementException();
					}
					Object r = next;
					next = null;
					return r;
				}

				public void remove() {
					// remove is allowed only after next has returned that element.
					if (next != null) {
						throw new IllegalStateException();
					}
					FilteredValues.this.clear();
					next = null;
				}
			};
		}

		public void clear() {
			valueMap.removeAll(filter, includeSubclasses);
		}

		boolean connect(WTReference reference, boolean connect) {
			// Only references whose class passes the filter are connected. The method always
			// returns false.
			if (accept(reference.getReferencedClass())) {
				DefaultWTValuedEntry entry;
				WTReference value;
				Iterator iterator = entryIterator();
				while (iterator.hasNext()) {
					entry = (DefaultWTValuedEntry) iterator.next();

					value = entry.getValueAsReference();
					// Null values and the very same instance are skipped. Only equal but distinct
					// references are swapped.
					if (value == null || value == reference) {
						continue;
					}

					if (value.equals(reference)) {
						// Connect the map entries.
						entry.connectValue(reference);

						// Make sure the value map is kept up to date.
						valueMap.connect(value, reference);
					}
				}
			}
			return false;
		}

		public boolean contains(QueryKey object) {
			Class c;
			try {
				// A class name that cannot be loaded becomes a WTRuntimeException rather than a
				// false result.
				c = Class.forName(object.getClassname());
			}
			catch (Exception e) {
				throw new WTRuntimeException(e);
			}
			if (accept(c)) {
				return super.contains(object);
			}
			else {
				return false;
			}
		}

		public boolean contains(Persistable object) {
			if (accept(object.getClass())) {
				return super.contains(object);
			}
			else {
				return false;
			}
		}

		public boolean contains(WTReference object) {
			if (accept(object.getReferencedClass())) {
				return super.contains(object);
			}
			else {
				return false;
			}
		}

		public boolean containsInstance(Class superclass) {
			Class c;
			Iterator iterator = valueMap.classIterator(filter, true);
			while (iterator.hasNext()) {
				c = (Class) iterator.next();
				if (superclass.isAssignableFrom(c) && accept(c)) {
					return true;
				}
			}
			return false;
		}

		public int getKeyMask() {
			// The view reports the map's value mask as its key mask, because its elements are the
			// map's values.
			return getValueMask();
		}

		public Iterator persistableIterator() throws WTException {
			return valueMap.getReferenceList(filter).persistableIterator(includeSubclasses, getIteratorListener());
		}

		public Iterator persistableIterator(Class superclass, boolean includeSubclasses) throws WTException {
			FilterUtility.Filter filter2 = FilterUtility.getFilter(filter, superclass);
			// A null combined filter means no class can match, so an empty iterator is returned.
			if (filter2 != null) {
				return valueMap.getReferenceList(filter2).persistableIterator(includeSubclasses);
			}
			else {
				return CollectionsHelper.EMPTY_ITERATOR;
			}
		}

		public Iterator queryKeyIterator() {
			return valueMap.getReferenceList(filter).queryKeyIterator(includeSubclasses, getIteratorListener());
		}

		public Iterator queryKeyIterator(Class superclass, boolean includeSubclasses) {
			FilterUtility.Filter filter2 = FilterUtility.getFilter(filter, superclass);
			if (filter2 != null) {
				return valueMap.getReferenceList(filter2).queryKeyIterator(includeSubclasses);
			}
			else {
				return CollectionsHelper.EMPTY_ITERATOR;
			}
		}

		public Iterator referenceIterator() {
			// An empty view returns the shared empty iterator without consulting the value index.
			return (isEmpty())
					? CollectionsHelper.EMPTY_ITERATOR
					: valueMap.getReferenceList(filter).referenceIterator(includeSubclasses, getIteratorListener());
		}

		public Iterator referenceIterator(Class superclass, boolean includeSubclasses) {
			FilterUtility.Filter filter2 = FilterUtility.getFilter(filter, superclass);
			if (filter2 != null) {
				return valueMap.getReferenceList(filter2).referenceIterator(includeSubclasses);
			}
			else {
				return CollectionsHelper.EMPTY_ITERATOR;
			}
		}

		void referenceRemoved(WTReference reference) {
			valueReferenceRemoved(reference);
		}

		public boolean remove(Persistable object) {
			if (accept(object.getClass())) {
				return super.remove(object);
			}
			else {
				return false;
			}
		}

		public boolean remove(WTReference reference) {
			if (accept(reference.getReferencedClass())) {
				return super.remove(reference);
			}
			else {
				return false;
			}
		}

		public boolean remove(QueryKey object) {
			// The QueryKey is removed only if contains accepts its class. That check can throw
			// when the class cannot be loaded.
			if (contains(object)) {
				return super.remove(object);
			}
			else {
				return false;
			}
		}

		public boolean removeAll(Class superclass, boolean includeSubclasses) {
			FilterUtility.Filter filter2 = FilterUtility.getFilter(filter, superclass);
			if (filter2 != null) {
				return valueMap.removeAll(filter2, includeSubclasses);
			}
			else {
				return false;
			}
		}

		public boolean retainAll(Class superclass, boolean includeSubclasses) {
			FilterUtility.Filter filter2 = FilterUtility.getFilter(filter, superclass);
			if (filter2 != null) {
				return valueMap.retainAll(filter2, includeSubclasses);
			}
			else {
				return false;
			}
		}

		public int size() {
			return valueMap.getSize(filter, includeSubclasses);
		}

		public WTCollection subCollection(Class superclass, boolean includeSubclasses) {
			FilterUtility.Filter filter2 = FilterUtility.getFilter(filter, superclass);
			if (filter2 != null) {
				return new FilteredValues(filter2, includeSubclasses);
			}
			else {
				// A superclass that rules out every value yields the shared empty set, not a new
				// view.
				return CollectionsHelper.EMPTY_SET;
			}
		}
    }

    class AllValues extends AbstractWTCollection implements Serializable {
        /**
         * The values view is serialized as a WTArrayList snapshot, not as a live view.
         */
        Object writeReplace() throws ObjectStreamException {
            WTList r = new WTArrayList(size());
            r.addAll(this);
            return r;
        }

		public Iterator classIterator() {
			return valueMap.classIterator();
		}

		public void clear() {
			// Clearing the values view clears the whole map, keys included.
			WTValuedHashMap.this.clear();
		}

		boolean connect(WTReference reference, boolean connect) {
			DefaultWTValuedEntry entry;
			WTReference valueReference;
			Iterator iterator = entryIterator();
			while (iterator.hasNext()) {
				entry = (DefaultWTValuedEntry) iterator.next();

				valueReference = entry.getValueAsReference();
				if (valueReference == null || valueReference == reference) {
					continue;
				}

				if (valueReference.equals(reference)) {
					// Connect the map entries.
					entry.connectValue(reference);

					// Make sure the value map is kept up to date.
					valueMap.connect(valueReference, reference);
				}
			}
			return false;
        }

		public boolean connectAll(WTCollection wtCollection, boolean connect) {
			Map refMap = new HashMap();
			Iterator it = wtCollection.iterator();
			WTReference reference;
			DefaultWTValuedEntry entry;
			WTReference valueReference;
			WTReference oldValueReference;

			while (it.hasNext()) {
				reference = (WTReference) it.next();
				refMap.put(reference.getKey(), reference);
			}
			it = entrySet().iterator();
			while (it.hasNext()) {
				entry = (DefaultWTValuedEntry) it.next();

				valueReference = (WTReference) refMap.get(entry.getValueAsQueryKey());
				if (valueReference != null) {
					oldValueReference = entry.connectValue(valueReference);
					valueMap.connect(oldValueReference, valueReference);
				}
			}
			return false;
		}

		public boolean containsInstance(Class superclass) {
			return valueMap.containsInstance(superclass);
		}

		public int getKeyMask() {
			return WTValuedHashMap.this.getValueMask();
		}

		public Iterator persistableIterator() throws WTException {
			// All values are inflated before iteration, so next can return Persistables without
			// resolving them one at a time.
			inflate();
			return new EntryIterator() {
				public Object next() {
					WTValuedEntry entry = (WTValuedEntry) nextEntry();
					// The reference is recorded before the value is returned, so the collection
					// knows which element was returned last.
					AllValues.this.setLastReturnedReference(entry.getValueAsReference());
					try {
						return entry.getValueAsPersistable();
					}
					catch (WTException e) {
						throw new WTRuntimeException(e);
					}
				}
			};
		}

		public Iterator persistableIterator(Class superclass, boolean includeSubclasses) throws WTException {
			return valueMap.getReferenceList(superclass).persistableIterator(includeSubclasses);
		}

		public Iterator queryKeyIterator() {
			return new EntryIterator() {
				public Object next() {
					WTValuedEntry entry = (WTValuedEntry) nextEntry();
					AllValues.this.setLastReturnedReference(entry.getValueAsReference());
					return entry.getValueAsQueryKey();
				}
			};
		}

		public Iterator queryKeyIterator(Class superclass, boolean includeSubclasses) {
			return valueMap.getReferenceList(superclass).queryKeyIterator(includeSubclasses);
		}

		public Iterator referenceIterator() {
			return new EntryIterator() {
				public Object next() {
					WTValuedEntry entry = (WTValuedEntry) nextEntry();
					AllValues.this.setLastReturnedReference(entry.getValueAsReference());
					return entry.getValueAsReference();
				}
			};
		}

		public Iterator referenceIterator(Class superclass, boolean includeSubclasses) {
			return valueMap.getReferenceList(superclass).referenceIterator(includeSubclasses);
		}

		void referenceRemoved(WTReference reference) {
			valueReferenceRemoved(reference);
		}

		public boolean removeAll(Class superclass, boolean includeSubclasses) {
			return valueMap.removeAll(superclass, includeSubclasses);
		}

		public boolean retainAll(Class superclass, boolean includeSubclasses) {
			return valueMap.retainAll(superclass, includeSubclasses);
		}

		public int size() {
			return WTValuedHashMap.this.size();
		}

		public WTCollection subCollection(Class superclass, boolean includeSubclasses) {
			// Subcollections are live filtered views of this map's values, not copies.
			return new FilteredValues(superclass, includeSubclasses);
		}
    }
}
