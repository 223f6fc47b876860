package wt.facade.persistedcollection;

import java.io.Serializable;
import java.util.Iterator;

import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.util.WTException;

/**
 * Holds a read-only map of collection holders to their current members.
 * 
 */
public final class PersistedCollectionDelegateData implements Serializable {
	private static final long serialVersionUID = 1;

	private WTKeyedMap holderToObjsMap;
	
	/**
	 * Construct a PersistedCollectionDelegateData object with the specified collection map. The
	 * map must contain keys that implement PersistedCollectionHolder, and values that 
	 * implement WTSet.
	 */
	public PersistedCollectionDelegateData(final WTKeyedMap map) throws WTException {
		super();
		initialize( map );
	}

	/**
	 * Construct a new PersistedCollectionDelegateData object for the specified root collection
	 * holder and set of current members.
	 */
	public PersistedCollectionDelegateData(final PersistedCollectionHolder holder,
										   final WTSet objs)
	        throws WTException {
		super();
		// Capacity 1 fits the single root holder entry.
		WTKeyedMap map = new WTKeyedHashMap(1);
		map.put(holder, objs);

		initialize( map );
	}

	/**
	 * The map is validated in full before it is stored, so a rejected map never becomes visible
	 * through getCollectionMap. An empty map passes validation.
	 */
	private void initialize(final WTKeyedMap map) throws WTException {
		Iterator it = map.entrySet().iterator();
		// validate types
		while(it.hasNext()) {
			WTKeyedMap.WTEntry ent = (WTKeyedMap.WTEntry)it.next();
			// Membership is checked on the key's reference class, which means the key object does
			// not need to be inflated.
			if (!PersistedCollectionHelper.isPersistedCollectionHolder(ent.getKeyAsReference())) {
				throw new WTException("wt.fc.fcResource",
						"35",
						new Object[] {"collectionMap.key",
										PersistedCollectionHolder.class.getName()});
			}
			if (!(ent.getValue() instanceof WTSet)) {
				throw new WTException("wt.fc.fcResource",
						"35",
						new Object[] {"collectionMap.value",
										WTSet.class.getName()});
			}
		}

		// Only a read-only view is kept. Whether later changes to the caller's map show through
		// depends on CollectionsHelper.
		holderToObjsMap = CollectionsHelper.unmodifiableWTKeyedMap(map);
	}

	/**
	 * Get a read-only collection map mapping a collection holder to its current members.
	 * 
	 * @return an unmodifiable map of collection holders and members
	 */
	public WTKeyedMap getCollectionMap() {
		return holderToObjsMap;
	}

}
