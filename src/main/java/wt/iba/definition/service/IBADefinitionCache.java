/*
 * Caches attribute definitions and the tree of organizers that holds them, loading from
 * persistence on demand and serving later lookups from memory. One read-write lock guards all
 * maps: each lookup takes the read lock, and on a miss drops it, takes the write lock, queries and
 * merges, then takes the read lock again before releasing the write lock, because a held read lock
 * cannot be upgraded. Definitions are indexed by object identifier, numeric id and name, and the
 * first definition lookup bulk-loads every definition into all three indexes. A removal or reset
 * empties every map and flushes the descriptor cache.
 */
package wt.iba.definition.service;

import com.ptc.core.meta.descriptor.common.impl.DescriptorCache;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.iba.definition.AbstractAttributeDefinition;
import wt.iba.definition.AttributeDefinition;
import wt.iba.definition.AttributeHierarchyChild;
import wt.iba.definition.AttributeOrganizer;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.pds.StatementSpec;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.util.WTException;
import wt.util.WTProperties;

public class IBADefinitionCache extends CacheManager {
   /**
    * Shared by all instances because every map is static; the write lock is reentrant, so a method
    * holding it can call another method that locks again.
    */
   private static final ReentrantReadWriteLock READ_WRITE_LOCK = new ReentrantReadWriteLock();
   private static final ReentrantReadWriteLock.ReadLock READ_LOCK = READ_WRITE_LOCK.readLock();
   private static final ReentrantReadWriteLock.WriteLock WRITE_LOCK = READ_WRITE_LOCK.writeLock();

   /**
    * Plain HashMaps: organizers maps each organizer's identifier to a CachedObject, and
    * rootOrganizers holds only the top-level ones, so they are read and written only while the
    * lock is held.
    */
   private static final HashMap organizers = new HashMap();
   private static final HashMap rootOrganizers = new HashMap();
   /**
    * The definition indexes are concurrent maps, so each definition lookup can try a lock-free
    * read before falling back to the locked path.
    */
   private static final ConcurrentHashMap attributeDefs = new ConcurrentHashMap();
   private static final ConcurrentHashMap attributeDefsByLong = new ConcurrentHashMap();
   private static final ConcurrentHashMap attributeDefsByName = new ConcurrentHashMap();
   /**
    * Sentinel stored in attributeDefsByName for names with no definition, since a
    * ConcurrentHashMap cannot hold null values; callers never receive it and get null instead.
    */
   private static final Object CACHE_MISS = new Object();

   /**
    * Volatile so the unlocked null check in getIBADefinitionCache sees a fully constructed
    * instance once another thread has published it.
    */
   private static volatile IBADefinitionCache cache = null;
   private static final Logger logger;
   /**
    * Set to true by the first caller of ensureCacheInitialization and back to false by clear and
    * reset, so the next definition lookup repeats the bulk load.
    */
   private static final AtomicBoolean CACHE_INITIALIZED = new AtomicBoolean(false);
   static {
       final String prop = "wt.IBADefinitionCache.verbose";   
       logger = LogR.getLogger(IBADefinitionCache.class.getName()); 
       try {
           // When the local property is true, trace logging is forced on for this class; any
           // failure here is rethrown as ExceptionInInitializerError, so the class cannot be
           // loaded.
           boolean beVerbose = WTProperties.getLocalProperties().getProperty(prop, false);
           if (beVerbose) {
               logger.setLevel(Level.TRACE);
           }
       } catch (Throwable t) {
           logger.error("Error initializing " + IBADefinitionCache.class.getName(), t);
           throw new ExceptionInInitializerError(t);
       }
   }

   private static void acquireReadLock() {
      // Any exception from lock() is only logged, and the caller goes on.
      try {
         READ_LOCK.lock();
      } catch (Exception x) {
         logger.error(x.getLocalizedMessage(), x);
      }
   }

   private static void releaseReadLock() {
      READ_LOCK.unlock();
   }

   private static void acquireWriteLock(boolean hasRead) {
      try {
         // With hasRead true, the method context's connection is fetched before blocking on the
         // write lock.
         if (hasRead == true) {
            MethodContext.getContext().getConnection();
         }
         WRITE_LOCK.lock();
      } catch (Exception x) {
         logger.error(x.getLocalizedMessage(), x);
      }
   }

   private static void releaseWriteLock() {
      WRITE_LOCK.unlock();
   }

   public IBADefinitionCache() throws RemoteException {
      super();
   }

   static public IBADefinitionCache getIBADefinitionCache() {
      logger.trace("getIBADefinitionCache()");
      // Double-checked creation: the second null check under the write lock ensures only one
      // thread constructs the instance; if the constructor throws RemoteException, the error is
      // logged and null may be returned.
      if (cache == null) { // force singleton
         acquireWriteLock(false);
         try {
            if (cache == null) {
               try {
                  cache = new IBADefinitionCache();
               } catch (RemoteException x) {
                  logger.error(x.getLocalizedMessage(), x);
               }
            }
         } finally {
            releaseWriteLock();
         }
      }
      return cache;
   }

   protected void removeEntry(Object obj) {
      // any removal invalidates the whole cache
      logger.trace("removeEntry - clear IBADefinition Cache");
      acquireWriteLock(false);
      try {
         // reset takes the write lock again, which works because the write lock is reentrant.
         this.reset();
      } catch (RemoteException x) {
         logger.error(x.getLocalizedMessage(), x);
      } finally {
         releaseWriteLock();
      }
   }

   public void putEntry(Object keyObj, Object valObj) {
   }

   public int getDefaultSize() {
      return 0;
   }

   /**
    * Passes "all" to the base class's remove and marks the cache uninitialized, but leaves the
    * local maps untouched; reset is the method that empties them.
    */
   protected void clear() {
      logger.trace("clear()");
      super.remove("all");
      CACHE_INITIALIZED.set(false);
   }

   public void flush() {
      clear();
   }

   public void reset() throws RemoteException {
      logger.trace("reset()");
      // The maps are emptied under the write lock, while the descriptor-cache flush and the base
      // reset run after it is released.
      acquireWriteLock(false);
      try {
         this.organizers.clear();
         this.rootOrganizers.clear();
         this.attributeDefs.clear();
         this.attributeDefsByLong.clear();
         this.attributeDefsByName.clear();
         CACHE_INITIALIZED.set(false);
      } finally {
         releaseWriteLock();
      }

      DescriptorCache.flush();

      super.reset();
   }

   public AttributeOrganizer[] getAttributeOrganizerRoots() throws WTException {
      logger.trace("getAttributeOrganizerRoots()");
      AttributeOrganizer aorgs[];
      Object obj;
      acquireReadLock();
      // The read lock stays held across the array build below, so no reset can empty
      // rootOrganizers while it is being copied.
      try {
         // build the cache if organizerRoots is empty it needs to be built
         if (rootOrganizers.size() == 0) {
            // Dropped before taking the write lock, because a thread holding the read lock would
            // block forever waiting for the write lock.
            releaseReadLock();
            try {
               acquireWriteLock(true);
               logger.trace("getAttributeOrganizerRoots() - cache Miss");
               // build and fill a HashMap with the CachedObject keyed by its id
               HashMap hmOrganizer = null;
               HashMap hmroot = null;
               QuerySpec qs = new QuerySpec(AttributeOrganizer.class);
               // Restricts the query through a condition on the parent reference's class name;
               // every match is stored in both organizers and rootOrganizers under its identifier.
               qs.appendSearchCondition(new SearchCondition(AttributeOrganizer.class, "organizerParentReference.key.classname", true));
               qs.appendOrderBy(AttributeOrganizer.class, "name", false);
               QueryResult qr = PersistenceServerHelper.manager.query(qs);
               hmOrganizer = new HashMap();
               hmroot = new HashMap();
               while (qr != null && qr.hasMoreElements()) {
                  obj = qr.nextElement();
                  AttributeOrganizer ao = (AttributeOrganizer)obj;
                  CachedObject cachedobj = new CachedObject(ao);
                  ObjectIdentifier objectId = ao.getPersistInfo().getObjectIdentifier();
                  hmOrganizer.put(objectId, cachedobj);
                  hmroot.put(objectId, cachedobj);
               }
               // sync cache, unless another thread filled the roots meanwhile
               if (rootOrganizers.size() == 0) {
                  organizers.putAll(hmOrganizer);
                  rootOrganizers.putAll(hmroot);
               }
            } finally {
               try {
                  // The read lock is taken before the write lock is released, a downgrade, so the
                  // code after this block reads the maps without another writer getting in
                  // between.
                  acquireReadLock();
               } finally {
                  releaseWriteLock();
               }
            }
         } else {
            logger.trace("getAttributeOrganizerRoots() - cache Hit");
         }
         // build array of organizers
         aorgs = new AttributeOrganizer[rootOrganizers.size()];
         int i = 0;
         for (Iterator iterator = rootOrganizers.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry)iterator.next();
            aorgs[i++] = (AttributeOrganizer)((CachedObject)entry.getValue()).getObject();
         }
      } finally {
         releaseReadLock();
      }
      return aorgs;
   }

   public AttributeHierarchyChild[] getAttributeChildren(ObjectIdentifier childId) throws WTException {
      logger.trace("getAttributeChildren()");
      CachedObject co;
      ArrayList children = new ArrayList();
      try {
         co = null;
         // Loads the organizer into organizers if it is missing; if childId is not an organizer,
         // nothing is stored and null is returned just below.
         getAttributeOrganizer(childId);
         acquireReadLock();
         co = (CachedObject)organizers.get(childId);
         // The finally block still releases the read lock on this early return.
         if (co == null)
            return null;
         // build the cache if this object does not yet have children found
         if (co.areChildrenCached() == false) {
            releaseReadLock();
            try {
               acquireWriteLock(true);
               logger.trace("getAttributeChildren() - Cache Miss");
               HashMap hmOrganizers = new HashMap();
               HashMap hmAttributeDefs = new HashMap();
               // find all children of this object
               QuerySpec qspec = new QuerySpec(AttributeOrganizer.class);
               qspec.appendSearchCondition(new SearchCondition(AttributeOrganizer.class, "organizerParentReference.key", "=", childId));
               QueryResult qres = PersistenceHelper.manager.find(qspec);
               while (qres != null && qres.hasMoreElements()) {
                  AttributeOrganizer ao = (AttributeOrganizer)qres.nextElement();
                  hmOrganizers.put(ao.getPersistInfo().getObjectIdentifier(), new CachedObject(ao));
               }
               QuerySpec qs = new QuerySpec(AbstractAttributeDefinition.class);
               qs.appendSearchCondition(new SearchCondition(AbstractAttributeDefinition.class, "definitionParentReference.key", "=", childId));
               QueryResult qr = PersistenceHelper.manager.find(qs);
               while (qr != null && qr.hasMoreElements()) {
                  AbstractAttributeDefinition ar = (AbstractAttributeDefinition)qr.nextElement();
                  hmAttributeDefs.put(ar.getPersistInfo().getObjectIdentifier(), ar);
               }
               // sync cache
               organizers.putAll(hmOrganizers); // children found for org
               attributeDefs.putAll(hmAttributeDefs); // children found for
                                                          // ar
               ((CachedObject)organizers.get(childId)).setChildrenCached(true);
            } finally {
               try {
                  acquireReadLock();
               } finally {
                  releaseWriteLock();
               }
            }
         } else {
            logger.trace("getAttributeChildren() - cache Hit");
         }
         // find children of childId in organizers cache
         for (Iterator iterator = organizers.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry e = (Map.Entry)iterator.next();
            AttributeOrganizer ao = (AttributeOrganizer)((CachedObject)e.getValue()).getObject();
            ObjectReference orParent = (ObjectReference)ao.getOrganizerParentReference();
            ObjectIdentifier oiParent = (orParent == null) ? null : (ObjectIdentifier)orParent.getObjectId();
            if (oiParent != null && oiParent.equals(childId))
               children.add(ao);
         }
         // find children of childId in attributeDefs cache
         for (Iterator iterator = attributeDefs.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry e = (Map.Entry)iterator.next();
            AbstractAttributeDefinition aar = (AbstractAttributeDefinition)e.getValue();
            ObjectReference orParent = (ObjectReference)aar.getDefinitionParentReference();
            ObjectIdentifier oiParent = (orParent == null) ? null : (ObjectIdentifier)orParent.getObjectId();
            if (oiParent != null && oiParent.equals(childId))
               children.add(aar);
         }
      } finally {
         releaseReadLock();
      }
      return (AttributeHierarchyChild[])children.toArray(new AttributeHierarchyChild[children.size()]);
   }

   /**
    * Returns null for a null id or for an id that does not refer to an AttributeOrganizer.
    */
   public AttributeOrganizer getAttributeOrganizer(ObjectIdentifier objectId) throws WTException {
      logger.trace("getAttributeOrganizer()");
      if (objectId == null) return null;
      CachedObject co;
      try {
         acquireReadLock();
         if (organizers.get(objectId) == null) {
            // the cached object was not found.
            releaseReadLock();
            try {
               acquireWriteLock(true);
               logger.trace("getAttributeOrganizer() - Cache Miss");
               try {
                  // refresh loads the object by identifier; if it is not an AttributeOrganizer,
                  // the cast throws ClassCastException, which is caught below so nothing is cached
                  // and null is returned.
                  AttributeOrganizer attributeOrganizer = (AttributeOrganizer)PersistenceHelper.manager.refresh(objectId);
                  // a root organizer also loads all the roots
                  if (attributeOrganizer.getOrganizerParentReference() == null) {
                     // Runs while holding the write lock; the nested read and write acquisitions
                     // succeed because the lock is reentrant and allows a writer to take the read
                     // lock.
                     getAttributeOrganizerRoots();
                  }
                  co = new CachedObject(attributeOrganizer);
                  // Stores a new CachedObject with its children flag false, replacing any entry
                  // the roots load put under the same id.
                  organizers.put(objectId, co);
               } catch (ClassCastException x) { // object is not an
                                                   // AttributeOrganizer
                  if (logger.isTraceEnabled())
                     logger.trace(x.getLocalizedMessage(), x);
               }
            } finally {
               try {
                  acquireReadLock();
               } finally {
                  releaseWriteLock();
               }
            }
         } else {
            logger.trace("getAttributeOrganizer() - Cache Hit");
         }
         co = (CachedObject)organizers.get(objectId);
         return co == null ? null : (AttributeOrganizer)co.getObject();
      } finally {
         releaseReadLock();
      }
   }

   public AttributeDefinition getAttributeDefinition(ObjectIdentifier objectId) throws WTException {
      logger.trace("getAttributeDefinition()");
      if (objectId == null) return null;
      // Runs the bulk load once, so for most ids the lock-free get below hits and no lock is
      // taken.
      ensureCacheInitialization();
      Object cachedResult = attributeDefs.get(objectId);
      if( cachedResult != null ) {
         return (AttributeDefinition) cachedResult;
      }
      AttributeDefinition actual;
      try {
         acquireReadLock();
         if (attributeDefs.get(objectId) == null) {
            // the cached object was not found.
            releaseReadLock();
            try {
               acquireWriteLock(true);
               logger.trace("getAttributeDefinition() - Cache Miss");
               try {
                  actual = (AttributeDefinition)PersistenceHelper.manager.refresh(objectId);
                  attributeDefs.put(objectId, actual);
                  // Also indexed by numeric id, so an identifier whose getId() is 1234 is later
                  // found by getAttributeDefinition(Long 1234) without a query.
                  attributeDefsByLong.put(new Long(objectId.getId()),actual);
               } catch (ClassCastException x) { // object is not an AttributeDefinition
                  if (logger.isTraceEnabled())
                     logger.trace(x.getLocalizedMessage(), x);
               }
            } finally {
               try {
                  acquireReadLock();
               } finally {
                  releaseWriteLock();
               }
            }
         } else {
            logger.trace("getAttributeDefinition() - Cache Hit");
         }
         return (AttributeDefinition)attributeDefs.get(objectId);
      } finally {
         releaseReadLock();
      }
   }

   public AttributeDefinition getAttributeDefinition(Long objectIdLong) throws WTException {
      logger.trace("getAttributeDefinition()");
      if (objectIdLong == null)
         return null;
      ensureCacheInitialization();
      Object cachedResult = attributeDefsByLong.get(objectIdLong);
      if ( cachedResult != null ) {
         return (AttributeDefinition) cachedResult;
      }
      AbstractAttributeDefinition ar;
      ObjectIdentifier objectId;
      try {
         acquireReadLock();
         if (attributeDefsByLong.get(objectIdLong) == null) {
            // the cached object was not found.
            releaseReadLock();
            try {
               acquireWriteLock(true);
               logger.trace("getAttributeDefinition() - Cache Miss");
               try {
                  QuerySpec qs = new QuerySpec(AbstractAttributeDefinition.class);
                  qs.appendSearchCondition(new SearchCondition(AbstractAttributeDefinition.class, "thePersistInfo.theObjectIdentifier.id", "=", objectIdLong.longValue()));
                  QueryResult qr = PersistenceHelper.manager.find(qs);
                  // Caches only when exactly one row matches; with zero rows (or more than one),
                  // nothing is stored and the get below returns null, so the query repeats on the
                  // next call.
                  if (qr.size() == 1) {
                     ar = (AbstractAttributeDefinition)qr.nextElement();
                     objectId = ar.getPersistInfo().getObjectIdentifier();
                     attributeDefs.put(objectId, ar);
                     attributeDefsByLong.put(objectIdLong, ar);
                  }
               } catch (ClassCastException x) { // object is not an AttributeDefinition
                  if (logger.isTraceEnabled())
                     logger.trace(x.getLocalizedMessage(), x);
               }
            } finally {
               try {
                  acquireReadLock();
               } finally {
                  releaseWriteLock();
               }
            }
         } else {
            logger.trace("getAttributeDefinition() - Cache Hit");
         }
         return (AttributeDefinition)attributeDefsByLong.get(objectIdLong);
      } finally {
         releaseReadLock();
      }
   }


   private void ensureCacheInitialization() throws WTException {

      // Only the thread that flips the flag from false to true runs the bulk load; others return
      // at once and fall through to the per-key lookups.
      if (CACHE_INITIALIZED.compareAndSet(false, true)) {
         // cache has not been initialized yet lock the cache and add all of the values.
         if (logger.isDebugEnabled()) {
            logger.debug("begining initial cache population with all attributes...");
         }
         // this should add the values to attributeDefsByName the cache.
         Collection retCol = getAllAttributeDefinitions();
         if (logger.isDebugEnabled()) {
            logger.debug("finished initial cache population with all attributes: " + retCol.size());
         }
      }
   }

   public AttributeDefinition getAttributeDefinition(String pName) throws WTException {
      logger.trace("getAttributeDefinition(String)");
      if (pName == null) return null;

      ensureCacheInitialization();

      Object cachedObject = attributeDefsByName.get(pName);
      // A name already known to have no definition returns null at once, without locking or
      // querying.
      if (cachedObject == CACHE_MISS) {
         return null;
      }

      if    (cachedObject != null) {
         return (AttributeDefinition) cachedObject;
      }

      AttributeDefinition ad = null;
      try {
         acquireReadLock();
         if (attributeDefsByName.get(pName) == null) {
            // the cached object was not found.
            releaseReadLock();
            try {
               acquireWriteLock(true);
               logger.trace("getAttributeDefinition(String) - Cache Miss");

               Object objToCache = CACHE_MISS;
               QuerySpec qs = new QuerySpec(AbstractAttributeDefinition.class);
               qs.appendSearchCondition(new SearchCondition(AbstractAttributeDefinition.class, "name", "=", pName));
               QueryResult qr = PersistenceHelper.manager.find(qs);
               // With no match the sentinel is cached, so a repeat lookup of an unknown name skips
               // the query; with several matches the first row returned is kept.
               if(qr.size() != 0) {
                  objToCache = qr.nextElement();
               }
               attributeDefsByName.put(pName, objToCache);
            } finally {
               try {
                  acquireReadLock();
               } finally {
                  releaseWriteLock();
               }
            }
         } else {
            logger.trace("getAttributeDefinition(String) - Cache Hit");
         }
         cachedObject = attributeDefsByName.get(pName);
         // The sentinel becomes a null result; ad starts as null for that reason.
         if (cachedObject != CACHE_MISS) {
            ad = (AttributeDefinition) cachedObject;
         }
      } finally {
         releaseReadLock();
      }
      return ad;
   }

   public Collection<AttributeDefinition> getAllAttributeDefinitions() throws WTException {
      Collection<AttributeDefinition> retCol;
      logger.trace("entering getAllAttributeDefinitions()");
      try {
         // Holds the write lock for the whole query and fill, so no lookup reads the indexes
         // halfway through the load.
         acquireWriteLock(true);
         QuerySpec qs = new QuerySpec(AbstractAttributeDefinition.class);
         QueryResult qr = PersistenceHelper.manager.find((StatementSpec) qs);
         int numIBAs=qr.size();
         if(logger.isDebugEnabled()){
             logger.debug("found " + numIBAs + " iba definitions.");
         }
         // No definitions yields Collections.emptyList(), which cannot be modified; otherwise a
         // HashSet sized to the row count is returned.
         if( numIBAs == 0 ) {
           retCol = Collections.<AttributeDefinition>emptyList();
         } else {
            retCol =   new HashSet<AttributeDefinition>(numIBAs);
            for(int i=0; i < numIBAs; i++) {
               AbstractAttributeDefinition def = (AbstractAttributeDefinition) qr.nextElement();
               retCol.add(def);
               // Names are unique keys here, so if two definitions share a name, the one read
               // later overwrites the earlier.
               attributeDefsByName.put(def.getName(),def);
                  
               ObjectIdentifier objOID = def.getPersistInfo().getObjectIdentifier();
               // getId() returns a long that autoboxes to Long, matching the keys used by
               // getAttributeDefinition(Long): id 1234 is stored under Long 1234.
               attributeDefsByLong.put(objOID.getId(), def);  // shouldn't be necessary but for completeness
               attributeDefs.put(objOID, def); // shouldn't be necessary but for completeness
            }
         }
      } finally {
         releaseWriteLock();
      }
      logger.trace("exiting getAllAttributeDefinitions()");
      return retCol;
   }

   /**
    * Wraps a cached organizer with a flag recording whether its direct children have been loaded
    * by getAttributeChildren.
    */
   private class CachedObject {
      Object object;
      boolean childrenCached;

      public CachedObject(Object object) {
         this.object = object;
         childrenCached = false;
      }

      public void setChildrenCached(boolean yn) {
         childrenCached = yn;
      }

      public Object getObject() {
         return object;
      }

      public boolean areChildrenCached() {
         return childrenCached;
      }
   }
}
