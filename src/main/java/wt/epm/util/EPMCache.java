/*
 * Keeps three in-memory caches: plain objects by ObjectIdentifier, iterations together with their
 * masters, and iterations by VersionForeignKey. Each find method answers hits from its map, loads
 * the misses with batch queries and adds them to the cache, so repeated lookups stay in memory.
 * IterationCache is layered on an ObjectCache and a map from master keys to iteration keys. A
 * master whose iteration is outside the config spec is mapped to itself. No method removes
 * entries.
 */
package wt.epm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wt.fc.ObjectIdentifier;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;
import wt.vc.VersionControlHelper;
import wt.vc.VersionForeignKey;
import wt.vc.config.ConfigSpec;

/**
 * Internal Use Only.
 * <br>
 * Caching utility classes.
 */
public class EPMCache {
    /**
     * Generic object cache.  Note that this class does not lookup masters.
     */
    public static class ObjectCache {
        /**
         * Maps ObjectIdentifier to Persistable; adding a second object with the same identifier
         * replaces the first.
         */
        private HashMap cache = new HashMap();

        public ObjectCache() {
        }

        public ObjectCache(Collection cache) {
            add(cache);
        }

        /** Returns the null reference if the provided Object Identifier is not cached. */
        public Persistable get(ObjectIdentifier key) {
            // Looks only in memory and never queries, unlike find.
            return (Persistable) cache.get(key);
        }

        public void add(Persistable object) {
            cache.put(PersistenceHelper.getObjectIdentifier(object), object);
        }

        public void add(Collection objects) {
            Iterator iterator = EPMHelper.getIterator(objects);
            while (iterator.hasNext()) {
                add((Persistable) iterator.next());
            }
        }

        /**
         * Cached hits are added first, in key order, then loaded objects in query order, so
         * results need not follow the order of keys. Keys the query does not return are simply
         * absent. Example: keys A, B, C with only B cached gives B first, then whichever of A and
         * C the single query returns.
         */
        public List find(Collection keys) throws WTException {
            List results = new ArrayList();
            List notFound = new ArrayList();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                ObjectIdentifier key = (ObjectIdentifier) iterator.next();
                Persistable object = get(key);
                if (object != null) {
                    results.add(object);
                }
                else {
                    notFound.add(key);
                }
            }
            // The query runs only when at least one key missed.
            if (notFound.size() > 0) {
                ObjectIdentifier[] keyArray = (ObjectIdentifier[]) notFound.toArray(
                        new ObjectIdentifier[notFound.size()]);
                QueryResult qr = EPMQueryHelper.findObjects(keyArray);
                while (qr.hasMoreElements()) {
                    Persistable object = (Persistable) qr.nextElement();
                    // Caching each loaded object lets a repeat find with the same keys skip the
                    // query.
                    add(object);
                    results.add(object);
                }
            }
            return results;
        }

        public Collection objects() {
            // Read-only view backed by the map, so it reflects later adds.
            return Collections.unmodifiableCollection(cache.values());
        }

        public boolean isEmpty() {
            return cache.isEmpty();
        }

        public boolean contains(Persistable object) {
            return cache.containsKey(
                    PersistenceHelper.getObjectIdentifier(object));
        }

        public boolean contains(ObjectIdentifier key) {
            return cache.containsKey(key);
        }
    }

    /**
     * Cache of iterations of objects of class Iterated.
     */
    public static class IterationCache {
        /**
         * Holds both iterations and their masters, all keyed by their own identifiers.
         */
        private ObjectCache objectCache;
        /**
         * Master key to iteration key, or master key to itself when no iteration was found for it.
         */
        private HashMap masterToIteration;
        /**
         * Chooses which iteration of each master the find query returns.
         */
        private ConfigSpec configSpec;

        public IterationCache(ConfigSpec configSpec) {
            this.configSpec = configSpec;
            objectCache = new ObjectCache();
            masterToIteration = new HashMap();
        }

        public IterationCache(ConfigSpec configSpec, Collection iterations) {
            this(configSpec);
            add(iterations);
        }

        /** Get iteration of an iterated or a master.  Returns the null reference if the iteration
         *  has not been loaded.
         **/
        public Persistable getIteration(ObjectIdentifier key) {
            // Resolves only keys present in masterToIteration, which are master keys; an
            // iteration's own key yields null here and needs getObject instead.
            ObjectIdentifier iteratedKey = getIterationId(key);
            return iteratedKey != null ? objectCache.get(iteratedKey) : null;
        }

        /** Get an object.  Returns the null reference if the iteration is not cached.
         **/
        public Persistable getObject(ObjectIdentifier key) {
            return objectCache.get(key);
        }

        public ObjectIdentifier getIterationId(ObjectIdentifier key) {
            return (ObjectIdentifier) masterToIteration.get(key);
        }

        public void add(Iterated iterated) {
            // A later add of another iteration of the same master overwrites that master's
            // mapping.
            objectCache.add(iterated);
            Mastered master = (Mastered) iterated.getMaster();
            // Caching the master too lets getObject return it without a query.
            objectCache.add(master);

            //Map the master's key to the key of this iteration.
            masterToIteration.put(
                    PersistenceHelper.getObjectIdentifier(master),
                    PersistenceHelper.getObjectIdentifier(iterated));
        }

        public void add(Collection iterations) {
            Iterator iterator = EPMHelper.getIterator(iterations);
            while (iterator.hasNext()) {
                add((Iterated) iterator.next());
            }
        }

        /**
         * With latestObject false, a cached master mapped to itself is skipped because it is not
         * Iterated; with true it is returned as the result for that key. Misses are resolved
         * against configSpec, and masters left unresolved are loaded and cached so the next call
         * hits.
         */
        public List find(Collection keys, boolean latestObject) throws WTException {
            List results = new ArrayList();
            List notFound = new ArrayList();
            for (Iterator iterator=keys.iterator(); iterator.hasNext(); ) {
                ObjectIdentifier key = (ObjectIdentifier) iterator.next();
                Persistable iteration = getIteration(key);
                if (iteration != null) {
                    if (latestObject || iteration instanceof Iterated) {
                        results.add(iteration);
                    }
                }
                else {
                    notFound.add(key);
                }
            }
            if (notFound.size() > 0) {
                //Find iterated objects.
                QueryResult qr = EPMQueryUtility.findIterationsOf(notFound, configSpec);
                while (qr.hasMoreElements()) {
                    Iterated iteration = (Iterated) qr.nextElement();
                    add(iteration);
                    results.add(iteration);
                }
                //If not enough iterations found, then the remaining keys are
                //masters whose iterations were not in the config spec.
                if (qr.size() < notFound.size()) {
                    List remainingKeys = new ArrayList();
                    for (int i=0; i<notFound.size(); i++) {
                        if (!masterToIteration.containsKey(notFound.get(i))) {
                            remainingKeys.add(notFound.get(i));
                        }
                    }
                    // Loads the leftover keys as plain objects through the ObjectCache, which also
                    // caches them.
                    List masters = objectCache.find(remainingKeys);
                    for (int i=0; i<masters.size(); i++) {
                        // Registers each as a master mapped to itself, so later getIteration calls
                        // return the master.
                        add((Mastered) masters.get(i));
                    }
                    // The masters have been cached either way, but are returned only when
                    // latestObject is true.
                    if (latestObject) {
                        results.addAll(masters);
                    }
                }
            }
            return results;
        }

        public Collection objects() {
            // Includes masters as well as iterations.
            return objectCache.objects();
        }

        public boolean isEmpty() {
            return objectCache.isEmpty();
        }

        protected void add(Mastered master) {
            //Cache the master by itself.
            objectCache.add((Persistable) master);
            ObjectIdentifier key = PersistenceHelper.getObjectIdentifier(master);
            // Self-mapping marks a master that has no iteration in the config spec.
            masterToIteration.put(key, key);
        }
    }

    public static class VersionCache {
        /**
         * Key is the class plus branch identifier, so one iteration per version branch is kept and
         * adding another iteration of that branch replaces it.
         */
        private HashMap cache = new HashMap();

        public VersionCache() {
        }

        public VersionCache(Collection cache) throws WTException {
            add(cache);
        }

        /** Returns the null reference if the provided Object Identifier is not cached. */
        public Iterated get(VersionForeignKey key) {
            return (Iterated) cache.get(key);
        }

        public void add(Iterated object) throws WTException {
            // Must build the key exactly as contains(Iterated) does, or lookups would not match
            // stored entries.
            VersionForeignKey key =
                    VersionForeignKey.newVersionForeignKey(object.getClass(),
                            VersionControlHelper.getBranchIdentifier(object));
            cache.put(key, object);
        }

        public void add(Collection objects) throws WTException {
            Iterator iterator = EPMHelper.getIterator(objects);
            while (iterator.hasNext()) {
                add((Iterated) iterator.next());
            }
        }

        /**
         * Same hit-then-batch pattern as ObjectCache.find, but misses resolve to the latest
         * iteration on each branch.
         */
        public List find(Collection keys) throws WTException {
            List results = new ArrayList();
            List notFound = new ArrayList();
            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                VersionForeignKey key = (VersionForeignKey) iterator.next();
                Iterated object = get(key);
                if (object != null) {
                    results.add(object);
                }
                else {
                    notFound.add(key);
                }
            }
            if (notFound.size() > 0) {
                // Loaded objects are cached under their own branch key, so a repeat find for the
                // same keys hits the map.
                List objects = findObjects(notFound);
                for (int i=0; i<objects.size(); i++) {
                    Iterated object = (Iterated) objects.get(i);
                    add(object);
                    results.add(object);
                }
            }
            return results;
        }

        public Collection objects() {
            return Collections.unmodifiableCollection(cache.values());
        }

        public boolean isEmpty() {
            return cache.isEmpty();
        }

        public boolean contains(Iterated object) throws WTException {
            VersionForeignKey key =
                    VersionForeignKey.newVersionForeignKey(object.getClass(),
                            VersionControlHelper.getBranchIdentifier(object));
            return cache.containsKey(key);
        }

        public boolean contains(VersionForeignKey key) {
            return cache.containsKey(key);
        }

        /**
         * Groups the keys by class name, runs one branch-id query per class restricted to latest
         * iterations, then loads every returned identifier in one findObjects call.
         */
        private List findObjects(Collection keys) throws WTException {
            // Avoids both queries when there is nothing to look up.
            if (keys.size() == 0) {
                return new ArrayList();
            }
            List branchIds = new ArrayList();
            try {
                Map keysByClass = EPMHelper.sortByClass(keys);
                Iterator iterator = keysByClass.keySet().iterator();
                while (iterator.hasNext()) {
                    String classname = (String) iterator.next();
                    List values = (List) keysByClass.get(classname);
                    // Each class name taken from the keys must be loadable here; otherwise the
                    // ClassNotFoundException is rethrown as WTException.
                    Class objectClass = Class.forName(classname);
                    long[] ids = EPMQueryHelper.extractBranchIds(values);
                    ObjectQuery query = new ObjectQuery(objectClass,
                            "iterationInfo.branchId", ids);
                    // Restricting to the latest iteration yields one object per branch.
                    query.appendWhere("iterationInfo.latest", PLSQLQuery.IS_TRUE);
                    // The list is converted to ObjectIdentifier[] below, so every value added here
                    // must be an ObjectIdentifier or the conversion fails.
                    branchIds.addAll(EPMQueryUtility.query(query));
                }
            }
            catch (ClassNotFoundException ex) {
                // Keeps the method's only checked exception WTException.
                throw new WTException(ex);
            }
            return EPMQueryHelper.findObjects((ObjectIdentifier[])
                    branchIds.toArray(new ObjectIdentifier[branchIds.size()]))
                    .getObjectVectorIfc().getVector();
        }
    }
}
