package wt.events.eventNotificationDelegates;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import wt.events.KeyedEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

/**
 * Class that encapsulates the header and supporting data collections for a
 * standard event notification delegate.
 **/
public class EventNotificationDelegateCollection implements Externalizable {
	private static final String RESOURCE = "wt.events.eventNotificationDelegates.eventNotificationDelegatesResource";
	private static final String CLASSNAME = EventNotificationDelegateCollection.class.getName();


	/**
	 * Map of event notification delegates keyed on their event targets
	 **/
	private HashMap<Object, StandardEventNotificationDelegate> eventNotificationDelegates;

	/**
	 * HashMap of delegate data cache
	 **/
	private HashMap<Object, Object> delegateDataCache;

	/**
	 * The cache object for StandardEventNotificationDelegateHeader
	 **/
	private StandardEventNotificationDelegateHeader cachedStandardEventNotificationDelegateHeader;

	/** Members used when performing bulk operations on delegate objects **/
	private DelegateObjectAttributeValuesCache delegateObjectAttributeValuesCache;
	/**
	 * This key is compared by identity, never by equals. The header it selects lives in its own
	 * field, not in delegateDataCache.
	 */
	public static final Object STANDARD_EVENT_DELEGATE_HDR_KEY = new Object();
	
	static final long serialVersionUID = 1L;
	public static final long EXTERNALIZATION_VERSION_UID = 3272998156923113602L;

	/**
	 * This method serializes the input and output. Only selected declared fields
	 * within this object are able to be serialized.
	 * 
	 * @param output
	 *            the output to be serialized which represents the persistent
	 *            version of this object
	 * @exception java.io.IOException
	 **/
	public void writeExternal(ObjectOutput output) throws IOException {
		// Field order must match readExternal exactly.
		output.writeLong(EXTERNALIZATION_VERSION_UID);
		// begin persistent field output
		output.writeObject(this.cachedStandardEventNotificationDelegateHeader);
		output.writeObject(this.delegateDataCache);
		output.writeObject(this.delegateObjectAttributeValuesCache);
		output.writeObject(this.eventNotificationDelegates);
		// end persistent field output
	}

	/**
	 * This method deserializes the input and output. Only selected declared fields
	 * within this object are able to be deserialized.
	 * 
	 * @param input
	 *            the input to be deserialized which represents the persistent
	 *            version of this object
	 * @exception java.io.IOException
	 * @exception java.lang.ClassNotFoundException
	 **/
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		long readLong = input.readLong();
		// Only the current version is accepted; older layouts have no fallback.
		if (readLong == EXTERNALIZATION_VERSION_UID) {
			this.cachedStandardEventNotificationDelegateHeader = (StandardEventNotificationDelegateHeader) input.readObject();
			this.delegateDataCache = (HashMap<Object, Object>) input.readObject();
			this.delegateObjectAttributeValuesCache = (DelegateObjectAttributeValuesCache) input.readObject();
			this.eventNotificationDelegates = (HashMap<Object, StandardEventNotificationDelegate>) input.readObject();
		} else {
			throw new InvalidClassException(CLASSNAME, "Local class not compatible: stream classdesc externalizationVersionUID="
					+ readLong + " local class externalizationVersionUID=" + EXTERNALIZATION_VERSION_UID);
		}
	}

	DelegateObjectAttributeValuesCache getDelegateObjectAttributeValuesCache() {
		return this.delegateObjectAttributeValuesCache;
	}

	void setDelegateObjectAttributeValuesCache(DelegateObjectAttributeValuesCache valuesCache) {
		this.delegateObjectAttributeValuesCache = valuesCache;
	}

	/**
	 * The header starts null, while the maps and the attribute cache start empty and non-null.
	 */
	public EventNotificationDelegateCollection() {
		eventNotificationDelegates = new HashMap<>();
		delegateDataCache = new HashMap<>();

		// initialize cache objects that is cached per event.
		cachedStandardEventNotificationDelegateHeader = null;
		delegateObjectAttributeValuesCache = new DelegateObjectAttributeValuesCache();
	}

	/**
	 * Gets the delegate for the KeyedEvent and the event's target, initializing
	 * it for the given operation if needed.
	 * 
	 * @param keyedEvent the event
	 * @param object     the target object contained in the event
	 * @param event      the initialize operation, or null to skip initialization
	 * 
	 * @return the StandardEventNotificationDelegate that corresponds to the
	 *         keyedEvent and the object passed in
	 * 
	 * @exception wt.util.WTException
	 */
	public StandardEventNotificationDelegate getDelegate(KeyedEvent keyedEvent, Object object,
			StandardEventNotificationDelegate.DelegateInitializeOperation event) throws WTException {
		StandardEventNotificationDelegate delegate = null;

		// A null event returns null and creates no delegate.
		if (keyedEvent == null) {
			return null;
		}

		String key = keyedEvent.getEventKey();
		// Delegates are cached per target only. The event key matters only when the delegate is
		// first created, so later calls on the same target with another key reuse it.
		delegate = _getEventDelegate(key, object);
		// Initialization is skipped when no operation is given or the delegate is already
		// initialized for it.
		if (delegate != null && event != null && !delegate.isAttributesInitialized(event)) {
			delegate.initialize(keyedEvent, object, event);
		}

		return delegate;
	}

	@SuppressWarnings("unchecked")
	public WTKeyedMap getDelegates(KeyedEvent keyedEvent, WTCollection ctx,
			StandardEventNotificationDelegate.DelegateInitializeOperation delegateinitoperation) throws WTException {
		// Null or empty input yields null, not an empty map.
		if (keyedEvent == null || ctx == null || ctx.isEmpty()) {
			return null;
		}
		boolean initDelegate = delegateinitoperation != null;
		StandardEventNotificationDelegate eventDelegate = null;
		Persistable targetObject = null;
		WTKeyedMap map = new WTKeyedHashMap();
		PendingDelegateInitializationMap pending = new PendingDelegateInitializationMap(keyedEvent, delegateinitoperation);

		String key = keyedEvent.getEventKey();
		for (Iterator iterator = ctx.persistableIterator(); iterator.hasNext();) {
			targetObject = (Persistable) iterator.next();

			eventDelegate = _getEventDelegate(key, targetObject);

			// Uninitialized delegates are deferred so that attribute values for the whole batch
			// are cached before any delegate initializes.
			if (initDelegate && eventDelegate != null
					&& !eventDelegate.isAttributesInitialized(delegateinitoperation)) {
				pending.put(targetObject, eventDelegate);
			}
			// Every persistable is mapped, whether or not its delegate needed initialization.
			map.put(targetObject, eventDelegate);
		}
		if (initDelegate && !pending.isEmpty()) {
			pending.initializeDelegates();
		}
		return map;
	}

	public Collection<StandardEventNotificationDelegate> getAllDelegates() throws WTException {
		// This returns a live view of the internal map, so later additions show through it.
		return eventNotificationDelegates.values();
	}

	public Object getDelegateData(Object key) {
		Object result = null;

		// A null key returns null; the header key reads the header field.
		if (key == STANDARD_EVENT_DELEGATE_HDR_KEY) {
			result = this.cachedStandardEventNotificationDelegateHeader;
		} else if (key != null) {
			result = delegateDataCache.get(key);
		}

		return result;
	}

	public void putDelegateData(Object key, Object value) throws WTException {
		if (key == STANDARD_EVENT_DELEGATE_HDR_KEY) {
			// Null is allowed and clears the header; any other type is rejected. A null key is
			// ignored.
			if (!(value instanceof StandardEventNotificationDelegateHeader) && value != null) {
				throw new WTException("Inavalid class for the attribute parameter. Expecting "
						+ StandardEventNotificationDelegateHeader.class.getName() + " found " + value.getClass().getName());
			}

			this.cachedStandardEventNotificationDelegateHeader = (StandardEventNotificationDelegateHeader) value;
		} else if (key != null) {
			delegateDataCache.put(key, value);
		}
	}

	/**
	 * Accesses the EventNotificationDelegates collection that stores standard event
	 * notification delegates keyed on the event target. Obtains a delegate from
	 * the EventNotificationDelegateFactory if none is stored yet.
	 * 
	 * @param eventKey The event key used to find the delegate
	 * @param object   The event target
	 * @return the StandardEventNotificationDelegate.
	 * 
	 * @exception wt.util.WTException
	 */
	public StandardEventNotificationDelegate _getEventDelegate(final String eventKey, final Object object)
			throws WTException {

		Object eventKeyForDelegatesMap = _genEventDelegateHashMapKey(object);
		StandardEventNotificationDelegate standardEventNotificationDelegate = (StandardEventNotificationDelegate) eventNotificationDelegates
				.get(eventKeyForDelegatesMap);
		// The factory is called only on a cache miss. Any failure, including an unchecked one, is
		// wrapped in WTException and nothing is cached.
		if (standardEventNotificationDelegate == null) {
			try {
				standardEventNotificationDelegate = EventNotificationDelegateFactory.getInstance()
						.getEventNotificationDelegate(eventKey, object);

				eventNotificationDelegates.put(eventKeyForDelegatesMap, standardEventNotificationDelegate);
			} catch (Exception e) {
				throw new WTException(e);
			}
		}
		return standardEventNotificationDelegate;
	}

	private enum NullTargetKey { INSTANCE }

	private static final Object NULL_TARGET_KEY = NullTargetKey.INSTANCE;

	/**
	 * Identifiers, references and persistables are all keyed by an ObjectIdentifier rather than by
	 * the object passed in. Other non-null objects key as themselves, and every null target shares
	 * NULL_TARGET_KEY, which is serializable and reads back as the same constant.
	 */
	private Object _genEventDelegateHashMapKey(Object object) {
		Object result = null;

		if (object instanceof ObjectIdentifier) {
			result = (ObjectIdentifier) object;
		} else if (object instanceof ObjectReference) {
			result = (ObjectIdentifier) ((ObjectReference) object).getKey();
		} else if (object instanceof Persistable) {
			result = PersistenceHelper.getObjectIdentifier((Persistable) object);
		} else if (object != null) {
			result = object;
		} else {
			result = NULL_TARGET_KEY;
		}
		return result;
	}
	
	
	/**
	 * Collects the delegates that need initialization and the objects whose attribute values are
	 * still uncached, grouped by the class that caches them.
	 */
	private class PendingDelegateInitializationMap {
		WTKeyedMap delegatesToInitializeMap = new WTKeyedHashMap();
		WTCollection standardDelegatesObjectList = new WTArrayList();
		HashMap<Class, WTCollection> delegatesToObjectsListMap = new HashMap<>();
		DelegateObjectAttributeValuesCache delegatesObjectAttrValuesCache = null;
		KeyedEvent event = null;
		StandardEventNotificationDelegate.DelegateInitializeOperation initializeOperation = null;

		@SuppressWarnings("unused")
		private PendingDelegateInitializationMap() {
			// This form leaves event and initializeOperation null.
			this.delegatesObjectAttrValuesCache = getDelegateObjectAttributeValuesCache();
		}

		PendingDelegateInitializationMap(KeyedEvent event,
				StandardEventNotificationDelegate.DelegateInitializeOperation delegateinitoperation) {
			this.event = event;
			this.initializeOperation = delegateinitoperation;
			this.delegatesObjectAttrValuesCache = getDelegateObjectAttributeValuesCache();
		}

		boolean isEmpty() {
			return this.delegatesToInitializeMap.isEmpty();
		}

		void put(Persistable persistable, StandardEventNotificationDelegate delegate) {
			// The delegate is recorded before the cache check, so it is initialized even when its
			// values are already cached.
			this.delegatesToInitializeMap.put(persistable, delegate);

			WTCollection delegateObjects = null;
			Class delegateClass = null;

			// Delegates that do not cache their own values share the standard delegate's cache
			// slot.
			if (delegate.isCachingObjectAttributeValues()) {
				delegateClass = delegate.getClass();
			} else {
				delegateClass = StandardEventNotificationDelegate.class;
			}

			// Objects already in the cache for that class are not collected again.
			HashMap cachedObjects = delegatesObjectAttrValuesCache.get(delegateClass);
			if (cachedObjects != null
					&& cachedObjects.containsKey(PersistenceHelper.getObjectIdentifier(persistable))) {
				// no need to add this entry
				return;
			}

			// Every uncached object goes to the standard list. Objects of self-caching delegates
			// are also listed under their own class.
			standardDelegatesObjectList.add(persistable);

			if (delegate.isCachingObjectAttributeValues()) {
				delegateObjects = delegatesToObjectsListMap.get(delegateClass);
				if (delegateObjects == null) {
					delegateObjects = new WTArrayList();
					delegatesToObjectsListMap.put(delegateClass, delegateObjects);
				}
				delegateObjects.add(persistable);
			}
		}

		void initializeDelegates() throws WTException {
			if (!this.delegatesToInitializeMap.isEmpty()) {
				// first cache object attribute values for standardDelegate objects
				if (!standardDelegatesObjectList.isEmpty()) {
					StandardEventNotificationDelegate.cacheObjectAttributeValuesForStandardDelegate(this.event,
							standardDelegatesObjectList, this.delegatesObjectAttrValuesCache);
				}

				if (!delegatesToObjectsListMap.isEmpty()) {
					for (Map.Entry<Class, WTCollection> entry : delegatesToObjectsListMap.entrySet()) {
						Class delegateClass = entry.getKey();
						WTCollection objects = entry.getValue();
						StandardEventNotificationDelegate delegate = null;
						try {
							// A separate instance per class is created only to fill the cache.
							// Each such class therefore needs an accessible no-argument
							// constructor.
							delegate = (StandardEventNotificationDelegate) delegateClass.newInstance();
						} catch (Exception e) {
							throw new WTException(e);
						}
						delegate.cacheObjectAttributeValuesForDelegate(objects, delegatesObjectAttrValuesCache);
					}
				}

				// now initialize the delegates
				for (final Iterator<WTKeyedMap.WTEntry> iterator = this.delegatesToInitializeMap.entrySet().iterator(); iterator
						.hasNext();) {
					WTKeyedMap.WTEntry entry = iterator.next();
					Persistable persistable = entry.getKeyAsPersistable();
					StandardEventNotificationDelegate delegate = (StandardEventNotificationDelegate) entry.getValue();
					delegate.initialize(this.event, persistable, this.initializeOperation,
							this.delegatesObjectAttrValuesCache);
				}
			}
		}
	}
}
