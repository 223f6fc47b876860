package wt.fc.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import wt.fc.Persistable;
import wt.fc.QueryKey;
import wt.fc.WTReference;
import wt.introspection.ClassInfo;
import wt.pds.DatabaseInfoUtilities;
import wt.services.ServiceFactory;
import wt.util.WTException;

/**
 * Static helpers and constants for the WT collections: empty singletons, persisted and inflated
 * filtering, synchronized and unmodifiable wrappers, and the array-based addElement forms.
 */
public final class CollectionsHelper {

    
    /**
     * Resource file name.
     */
    private static final String RESOURCE = "wt.fc.collections.collectionsResource";

    
    /**
     * Fully qualified class name.
     */
    private static final String CLASSNAME = CollectionsHelper.class.getName();

    /**
     * Return the OID portion of the object identifier.
     *
     */
    public static final int OBJECT_IDENTIFIER = 1;

    /**
     * Return the version foriegn key portion of the object identifier.
     *
     */
    public static final int VERSION_FOREIGN_KEY = 2;

    /**
     * A singleton WTCollection which its not. Cannot be modified
     * (<code>add()</code>, <code>addAll()</code>, <code>clear()</code>,
     * <code>remove()</code>, and <code>removeAll()</code> are unsupported).
     */
    public static final WTCollection EMPTY_COLLECTION;

    /**
     * A singleton WTList which its not. Cannot be modified
     * (<code>add()</code>, <code>addAll()</code>, <code>clear()</code>,
     * <code>remove()</code>, and <code>removeAll()</code> are unsupported).
     */
    public static final WTList EMPTY_LIST;

    /**
     * A singleton WTSet which its not. Cannot be modified
     * (<code>add()</code>, <code>addAll()</code>, <code>clear()</code>,
     * <code>remove()</code>, and <code>removeAll()</code> are unsupported).
     */
    public static final WTSet EMPTY_SET;

    /**
     * A singleton WTKeyedMap which its not. Cannot be modified
     * (<code>put()</code>, <code>remove()</code>, and
     * <code>clear()</code> are unsupported).
     */
    public static final WTKeyedMap EMPTY_KEYED_MAP;

    /**
     * A singleton WTValuedMap which its not. Cannot be modified
     * (<code>put()</code>, <code>remove()</code>, and
     * <code>clear()</code> are unsupported).
     */
    public static final WTValuedMap EMPTY_VALUED_MAP;

    /**
     * The collections service.
     */
    public static final CollectionsManager manager;

    /**
     * A singleton WTKeyedMap which its not. Cannot be modified
     * (<code>put()</code>, <code>remove()</code>, and
     * <code>clear()</code> are unsupported).
     */
    public static final WTKeyedMap EMPTY_MAP;

    final static Iterator EMPTY_ITERATOR;
    final static ListIterator EMPTY_LIST_ITERATOR;
    static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
    static final long[] EMPTY_LONG_ARRAY= new long[0];

    static {
        // Any failure, including the service lookup, turns into ExceptionInInitializerError, so
        // the class cannot load without the collections service.
        try {
            manager = (CollectionsManager) ServiceFactory.getService(CollectionsManager.class);
            EMPTY_ITERATOR = new EmptyCollections.EmptyIterator();
            EMPTY_LIST_ITERATOR = new EmptyCollections.EmptyListIterator();
            EMPTY_COLLECTION = new EmptyCollections.EmptyCollection();
            EMPTY_LIST = new EmptyCollections.EmptyList();
            EMPTY_SET = new EmptyCollections.EmptySet();
            EMPTY_MAP = new EmptyCollections.EmptyKeyedMap();
            // EMPTY_KEYED_MAP and EMPTY_MAP are the same instance.
            EMPTY_KEYED_MAP = EMPTY_MAP;
            EMPTY_VALUED_MAP = new EmptyCollections.EmptyValuedMap();
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Returns a list containing the business classes for the persistable classes
     * that belong to a hierachy rooted at the specified base class for which
     * there are no existing instances present in the specified collection.
     * <BR><B>Note:</B> You would use this method if you had a collection
     * that contains instances of various subclasses of the specified class
     * and wanted to find out which remaining subclasses have no representatives
     * in this collection.
     * <BR><B>Note:</B> The resulting list may be empty, never null. An empty
     * list is returned if an instance of each relevant subclass is found in
     * the collection.
     *
     * @param collection The sequence to be searched for instances.
     * @param baseClass The root of the hierarchy to be scanned for subclasses
     * with no representative in the specified collection.
     * @return The list of subclasses for which there are no instances
     * in <CODE>collection</CODE>.
     * @throws WTException Thrown if a problem occurs accessing the data
     * dictionary.
     */
    public static List getExcludedClasses(WTCollection collection, Class baseClass)
            throws WTException {
        // One business class per valid subclass entry. The result keeps that order and holds no
        // nulls.
        final List classInfos = DatabaseInfoUtilities.getValidSubClassInfos(baseClass);
        final List retVal = new ArrayList(classInfos.size());
        for (Iterator itr = classInfos.iterator(); itr.hasNext();) {
            final Class candidate = ((ClassInfo) itr.next()).getBusinessClass();
            if (!collection.containsInstance(candidate)) {
                retVal.add(candidate);
            }
        }
        return retVal;
    }

    /**
     * Creates and returns a <code>WTSet</code> containing the non-persisted
     * instances contained in the argument <code>collection</code>.
     * @param collection the collection to be searched
     * @param references specifies whether the returned set holds the
     * <code>WTReference</code> instances rather than the referenced objects
     * @return the non-persisted instances contained in <code>collection</code>
     */
    public static WTSet getNonPersistedSubSet(WTCollection collection, boolean references) {
        WTSet retval = null;
        for (Iterator i = collection.referenceIterator(); i.hasNext();) {
            final WTReference ref = (WTReference) i.next();
            // A reference with no query key has never been persisted. Null references are skipped.
            if (ref != null && ReferenceUtility.getQueryKey(ref) == null) {
                // The set is created only when needed. Otherwise the shared, unmodifiable
                // EMPTY_SET is returned, so callers must not add to the result.
                if (retval == null) {
                    // The result uses the source's key mask, so identity is judged the same way as
                    // in the source.
                    retval = new WTHashSet(5, collection.getKeyMask());
                }
                if (references) {
                    retval.add(ref);
                }
                else {
                    retval.add(ref.getObject());
                }
            }
        }
        return retval == null ? EMPTY_SET : retval;
    }

    /**
     * Creates and returns a <code>WTSet</code> containing the persisted
     * instances contained in the argument <code>collection</code>.
     * @param collection the collection to be searched
     * @param references specifies whether the returned set holds the
     * <code>WTReference</code> instances rather than the referenced objects
     * @return the persisted instances contained in <code>collection</code>
     */
    public static WTSet getPersistedSubSet(WTCollection collection, boolean references) {
        WTSet retval = null;
        for (Iterator i = collection.referenceIterator(); i.hasNext();) {
            final WTReference ref = (WTReference) i.next();
            if (ref != null) {
                final QueryKey queryKey = ReferenceUtility.getQueryKey(ref);
                if (queryKey != null) {
                    if (retval == null) {
                        retval = new WTHashSet(5, collection.getKeyMask());
                    }
                    if (references) {
                        retval.add(ref);
                    }
                    else {
                        // The object itself is added when it is loaded. If not, its query key
                        // stands in for it, so the result can mix objects and keys.
                        final Persistable p = ReferenceUtility.getPersistable(ref);
                        if (p != null) {
                            retval.add(p);
                        }
                        else {
                            retval.add(queryKey);
                        }
                    }
                }
            }
        }
        return retval == null ? EMPTY_SET : retval;
    }

    /**
     * Inflates the specified collection.
     * @param collection the collection to be inflated
     * @throws WTException a general exception thrown if service interface
     * not be invoked
     */
    public static void inflate(WTCollection collection)
            throws WTException {
        collection.inflate();
    }

    /**
     * Inflates the specified map.
     * @param map the map to be inflated
     * @throws WTException a general exception thrown if service interface
     * not be invoked
     */
    public static void inflate(WTKeyedMap map)
            throws WTException {
        map.wtKeySet().inflate();
        if (map instanceof WTValuedMap) {
            ((WTValuedMap) map).wtValues().inflate();
        }
    }

    /**
     * Inflates the specified collection.
     * @param collection the collection to be inflated
     * @param rs a <code>RefreshSpec</code> instance specifying which links to follow
     * @throws WTException if there is a problem inflating the collection
     */
    public static void inflate(WTCollection collection, RefreshSpec rs) throws WTException {
        final int linkAction = rs.getLinkAction();
        // these link actions are handled by a refresh through the collections service
        if (linkAction == 64
                || linkAction == 128
                || linkAction == 256) {
            manager.refresh(collection, rs);
        }
        else {
            ReferenceUtility.inflate(collection, null, rs);
        }
    }

    /**
     * Inflates the specified map.
     * @param map the map to be inflated
     * @throws WTException if there is a problem inflating the map
     */
    public static void inflate(WTKeyedMap map, RefreshSpec rs) throws WTException {
        inflate(map.wtKeySet(), rs);
        if (map instanceof WTValuedMap) {
            inflate(((WTValuedMap) map).wtValues(), rs);
        }
    }

    /**
     * Determines if all <code>Persistable</code>s referenced in the argument
     * collection are loaded.
     * @return <code>true</code> if all <code>Persistable</code> references
     * in the argument collection are loaded; <code>false</code> otherwise
     */
    public static boolean isInflated(WTCollection collection) {
        // Stops at the first reference that is not null and has no loaded object. An empty
        // collection counts as inflated.
        for (Iterator i = collection.referenceIterator(); i.hasNext();) {
            final WTReference ref = (WTReference) i.next();
            if (ref != null && ReferenceUtility.getPersistable(ref) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Prevents concurrent modification to the specified ordered collection.
     * @param collection the collection to be synchronized
     * @return a synchronized view of the specified collection.
     */
    public static WTCollection synchronizedWTCollection(WTCollection collection) {
        // A collection that is already wrapped is returned as is, so repeated calls do not stack
        // wrappers.
        if (collection instanceof SynchronizedCollections.SynchronizedWTCollection) {
            return collection;
        }
        return new SynchronizedCollections.SynchronizedWTCollection(collection);
    }

    /**
     * Prevents concurrent modification to the specified keyed map.
     * @param map the map to be synchronized
     * @return a synchronized view of the specified map.
     */
    public static WTKeyedMap synchronizedWTKeyedMap(WTKeyedMap map) {
        if (map instanceof SynchronizedCollections.SynchronizedKeyedMap) {
            return map;
        }
        return new SynchronizedCollections.SynchronizedKeyedMap(map);
    }

    /**
     * Prevents concurrent modification to the specified ordered collection.
     * @param collection the collection to be synchronized
     * @return a synchronized view of the specified collection.
     */
    public static WTList synchronizedWTList(WTList collection) {
        if (collection instanceof SynchronizedCollections.SynchronizedWTList) {
            return collection;
        }
        return new SynchronizedCollections.SynchronizedWTList(collection);
    }

    /**
     * Prevents concurrent modification to the specified collection.
     * @param collection the collection to be synchronized
     * @return a synchronized view of the specified collection.
     */
    public static WTSet synchronizedWTSet(WTSet collection) {
        if (collection instanceof SynchronizedCollections.SynchronizedWTSet) {
            return collection;
        }
        return new SynchronizedCollections.SynchronizedWTSet(collection);
    }

    /**
     * Prevents concurrent modification to the specified valued map.
     * @param map the map to be synchronized
     * @return a synchronized view of the specified map.
     */
    public static WTValuedMap synchronizedWTValuedMap(WTValuedMap map) {
        if (map instanceof SynchronizedCollections.SynchronizedValuedMap) {
            return map;
        }
        return new SynchronizedCollections.SynchronizedValuedMap(map);
    }

    /**
     * Prevents modification to the argument collection.
     * @param collection the collection to be made unmodifiable
     * @return an unmodifiable view of the specified collection.
     */
    public static WTCollection unmodifiableWTCollection(WTCollection collection) {
        if (collection instanceof UnmodifiableCollections.UnmodifiableCollection) {
            return collection;
        }
        return new UnmodifiableCollections.UnmodifiableCollection(collection);
    }

    /**
     * Prevents modification to the argument map.
     * @param map the map to be made unmodifiable
     * @return an unmodifiable view of the specified collection.
     */
    public static WTKeyedMap unmodifiableWTKeyedMap(WTKeyedMap map) {
        if (map instanceof UnmodifiableCollections.UnmodifiableKeyedMap) {
            return map;
        }
        return new UnmodifiableCollections.UnmodifiableKeyedMap(map);
    }

    /**
     * Prevents modification to the argument collection.
     * @param collection the ordered collection to be made unmodifiable
     * @return an unmodifiable view of the specified collection.
     */
    public static WTList unmodifiableWTList(WTList collection) {
        if (collection instanceof UnmodifiableCollections.UnmodifiableList) {
            return collection;
        }
        return new UnmodifiableCollections.UnmodifiableList(collection);
    }

    /**
     * Prevents modification to the argument collection.
     * @param collection the collection to be made unmodifiable
     * @return an unmodifiable view of the specified collection.
     */
    public static WTSet unmodifiableWTSet(WTSet collection) {
        if (collection instanceof UnmodifiableCollections.UnmodifiableSet) {
            return collection;
        }
        return new UnmodifiableCollections.UnmodifiableSet(collection);
    }

    /**
     * Prevents modification to the argument map.
     * @param map the map to be made unmodifiable
     * @return an unmodifiable view of the specified map.
     */
    public static WTValuedMap unmodifiableWTValuedMap(WTValuedMap map) {
        if (map instanceof UnmodifiableCollections.UnmodifiableValuedMap) {
            return map;
        }
        return new UnmodifiableCollections.UnmodifiableValuedMap(map);
    }

    /**
     * Asserts that every element in the collection is assignment compatible
     * with the specified filter class.
     * @param collection the collection to be validated
     * @param filter the class to validate each element of the collection
     * @exception ClassCastException if the collection contains an element
     * that is not assignment compatible with the filter class
     */
    public static void validate(WTCollection collection, Class filter) {
        if (!collection.containsOnly(filter)) {
            throw new ClassCastException("Filter: " + filter.getName() +
                    " Collection: " + collection);
        }
    }

    /**
     * Creates and returns a <code>WTHashSet</code> containing the loaded
     * instances contained in the argument <code>collection</code>.
     * @param collection the collection to be searched
     * @param connect specifies if the <CODE>WTHashSet</CODE>
     * should be connected to the <CODE>Collection</CODE>
     * @return the loaded instances contained in <code>collection</code>
     *
     **/
    public static WTSet getInflatedSubSet(WTCollection collection,
            boolean connect) {

        // Sized from the source, and always a new set, even when it ends up empty.
        WTHashSet retSet = new WTHashSet(WTHashSet.getInitialCapacity(collection.size()),
                collection.getKeyMask());

        for (Iterator it = collection.referenceIterator(); it.hasNext();) {
            WTReference ref = (WTReference) it.next();
            if (ReferenceUtility.isInflated(ref)) {
                if (connect) {
                    // The connected form ties the set to the source collection instead of taking a
                    // plain copy.
                    retSet.connect(ref, collection);
                }
                else {
                    retSet.add(ref);
                }

            }
        }

        return retSet;
    }

    /**
     * Add an element to the specified collection. If the element is an
     * array holding a class name and an id, the element is added as
     * a <CODE>QueryKey</CODE>.
     * @param collection the collection to add the element to
     * @param element the element
     *
     **/
    static
    void addElement(WTCollection collection, Object element) {

        // Anything that is not an Object[] is added unchanged.
        if (!(element instanceof Object[])) {
            collection.add(element);
            return;
        }
        Object[] elements = (Object[]) element;
        switch (elements.length) {
            case 0:
                throw new IllegalArgumentException("Unexpected zero length array");

            case 1:
                collection.add(elements[0]);
                break;

            // Two or more entries are read as {class name, id}. Anything after the second entry is
            // ignored, and wrong types throw ClassCastException.
            default:
                String classname = (String) elements[0];
                long id = ((Number) elements[1]).longValue();
                collection.add(ReferenceUtility.createQueryKey(collection.getKeyMask(), classname, id));
        }

    }

    /**
     * Add an element(s) to the specified keyed map.
     * @param map the map to add the element to
     * @param element the element
     *
     **/
    static
    void addElement(WTKeyedMap map, Object element) {

        // A single key is stored with a null value.
        if (!(element instanceof Object[])) {
            map.put(element, null);
            return;
        }
        Object[] elements = (Object[]) element;
        switch (elements.length) {
            case 0:
                throw new IllegalArgumentException("Unexpected zero length array");

            case 1:
                map.put(elements[0], null);
                break;

            // {Persistable, value} puts a real key and value. {class name, id} instead becomes a
            // query-key key with a null value.
            case 2:
                if (elements[0] instanceof Persistable) {
                    map.put(elements[0], elements[1]);
                }
                else {
                    String classname = (String) elements[0];
                    long id = ((Number) elements[1]).longValue();
                    map.put(ReferenceUtility.createQueryKey(map.getKeyMask(), classname, id), null);
                }
                break;

            // {Persistable, class name, id} gives a query-key value. {class name, id, value} gives
            // a query-key key with the value.
            case 3:
                if (elements[0] instanceof Persistable) {
                    String classname = (String) elements[1];
                    long id = ((Number) elements[2]).longValue();
                    map.put((Persistable) elements[0], ReferenceUtility.createQueryKey(map.getKeyMask(), classname, id));
                }
                else {
                    String classname = (String) elements[0];
                    long id = ((Number) elements[1]).longValue();
                    map.put(ReferenceUtility.createQueryKey(map.getKeyMask(), classname, id), elements[2]);
                }
                break;

            // Four or more entries mean {key class, key id, value class, value id}, both turned
            // into query keys. Extra entries are ignored.
            case 4:
            default:
                String classname = (String) elements[0];
                long id = ((Number) elements[1]).longValue();
                QueryKey queryKey =
                        ReferenceUtility.createQueryKey(map.getKeyMask(), classname, id);
                String refClassname = (String) elements[2];
                long refId = ((Number) elements[3]).longValue();
                QueryKey refQueryKey =
                        ReferenceUtility.createQueryKey(map.getKeyMask(), refClassname, refId);
                map.put(queryKey, refQueryKey);
        }

    }

    /**
     * A factory method for returning a wrapped WTSet containing the one specified
     * element.
     * @return the wrapped WTSet.
     */
    public static WTSet singletonWTSet(Object o) {
        WTSet set = new WTHashSet();
        set.add(o);
        // The set is built first and then wrapped, so the returned view cannot be modified.
        return (WTSet) CollectionsHelper.unmodifiableWTSet(set);
    }

    /**
     * A factory method for returning a wrapped WTList containing the one specified
     * element.
     * @return the wrapped WTList.
     */
    public static WTList singletonWTList(Object o) {
        WTList set = new WTArrayList();
        set.add(o);
        return (WTList) CollectionsHelper.unmodifiableWTList(set);
    }

    /**
     * A factory method for returning a wrapped WTKeyedMap containing the one
     * specified key/value pair.
     * @return the wrapped WTKeyedMap.
     */
    public static WTKeyedMap singletonWTKeyedMap(Object key, Object value) {
        WTKeyedMap map = new WTKeyedHashMap();
        map.put(key, value);
        return (WTKeyedMap) CollectionsHelper.unmodifiableWTKeyedMap(map);
    }

    /**
     * A factory method for returning a wrapped WTValuedMap containing the one
     * specified key/value pair.
     * @return the wrapped WTValuedMap.
     */
    public static WTValuedMap singletonWTValuedMap(Object key, Object value) {
        WTValuedMap map = new WTValuedHashMap();
        map.put(key, value);
        return (WTValuedMap) CollectionsHelper.unmodifiableWTValuedMap(map);
    }


}
