/*
 * Links object ids found in an export file to the objects created for them during import. Export
 * writes each persistable's object id image under ObjectID/localId. For collaboration intent it
 * also writes persist counters and stamps, plus master data for iterated objects. Import stores
 * the old id against an ImportObjectInfo in a cache, and the lookup methods turn old ids into new
 * objects or "is new" flags. The cache is taken from the importer's executor when there is one,
 * else from the current shared transaction's map, else from an instance field. A single static
 * lock guards every cache access. finalizeImport then releases entries in the ownership lock map,
 * keyed by the hash code of each cached object's id.
 */
package wt.ixb.handlers.forattributes;

import com.ptc.windchill.annotations.handlerAutomationMetadata.ExportableType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import wt.facade.ixb.IxbElement;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.ixb.parallelImport.ImportObjectInfo;
import wt.ixb.publicforapps.Exporter;
import wt.ixb.publicforapps.ImportExecutor;
import wt.ixb.publicforapps.Importer;
import wt.ixb.publicforapps.contextData.IXFidelity;
import wt.ixb.publicforhandlers.IxbHndHelper;
import wt.ixb.publicforhandlers.LogHelper;
import wt.ixb.util.IXBOwnershipHelper;
import wt.pom.Transaction;
import wt.util.WTException;
import wt.vc.Iterated;
import wt.vc.Mastered;

@ExportableType(handlerType="Attribute", className=Persistable.class, generateCode=false)
public class ExpImpForLocalIdAttr 
extends _ExpImpForLocalIdAttr {

    /**
     * Static, so one lock serializes cache access across all handler instances. A ReentrantLock is
     * needed because putInCache takes it and then calls getCache, which takes it again on the same
     * thread.
     */
    private static final Lock threadLock = new ReentrantLock();
    private static final String CACHE_KEY_NAME = "wt.ixb.cacheSize";
    /**
     * Used only as the initial capacity of each HashMap created for the cache, not as a limit on
     * the number of entries.
     */
    private static int MAX_CACHE_SIZE = 3000;
    
    static {
        try {
            // If reading the wt.ixb.cacheSize property throws, the exception is ignored and the
            // default of 3000 stays.
            MAX_CACHE_SIZE = IxbHndHelper.getIxbProperty(ExpImpForLocalIdAttr.CACHE_KEY_NAME,MAX_CACHE_SIZE);
        } catch (WTException exc) {
        }        
    }

    /**
     * Rebound to the executor's cache whenever an executor is present; otherwise it is created
     * lazily as the fallback cache when there is no shared transaction.
     */
    private Map cache = null;

    //---------------------------------------------------------------
    //
    // Private utilities to access object info cached on importer
    // and fill cache when generating an importer
    // All calls will need to be synchronized using threadlock in order
    // To assure thread safety
    
    private Map getCache(Importer imp) throws WTException
    {
    	Map tmpCache = null; // fwd
    	threadLock.lock();
    	try{    		
    		// Lookup goes through getCacheForMultipleObjs under the lock, because that method may
    		// assign the cache field or insert a new map into the transaction's shared map.
    		tmpCache = getCacheForMultipleObjs(imp);
    	}finally{
    		threadLock.unlock();
    	}
    	return tmpCache;
    }

    private ImportObjectInfo getInfoFromCache(String oldObjectId, Importer imp) 
    throws WTException
    {
        	ImportObjectInfo res = null; // fwd
        	Object o = getCache(imp).get(oldObjectId);
        	
        	// Values that are not ImportObjectInfo, such as plain strings, give null here, as an
        	// unknown id does.
        	if (o != null && o instanceof ImportObjectInfo) {
            	res = (ImportObjectInfo)o;
        	}
        	
        return res;
    }
    
    /**
     * Synchronized on the instance and also taking the static lock. A null reference is rejected
     * before any locking, so the cache never receives an entry without a reference.
     */
    private synchronized void putInCache(Object key, ImportObjectInfo obj,Importer imp) throws WTException {
		if(obj.getObjectRefrence() == null){
			throw new WTException("ObjectReferece is null");
		}   
    	threadLock.lock();
		try{
	    	Map cache = getCache(imp);
	    	ImportExecutor impExecutor = imp.getImportExecutor();
	    	/**
	    	 * If number of objects to be imported is more than batch size
	    	 * it is memory intensive to keep all the objects in cache. So the ObjectReference is deflated.
	    	 */
	    	if(imp.getNoOfobjectsToImport() > imp.getBatchSize() && obj.getObjectRefrence() != null && obj.getObjectRefrence().getKey() != null ){
	    		// Deflating keeps large imports from holding every object in memory. For example,
	    		// with 5000 objects and a batch size of 1000 the reference is deflated; with 500
	    		// objects it stays inflated. Only references with a key are deflated.
	    		obj.getObjectRefrence().deflate();
	    	}
			cache.put(key, obj);            	
			// The old-to-new mapping is also handed to the executor, but only when an executor
			// exists and the reference has a key.
			if(imp.getImportExecutor() != null && obj.getObjectRefrence() != null && obj.getObjectRefrence().getKey() != null){
              	impExecutor.setOldNewObject(imp, key, obj.getObjectRefrence());
			}
    	}finally{
    		threadLock.unlock();
    	}
    }
            
    // The incoming importer, if not null and executor exists will return a shared map else the global list is returned or
    // a new list is constructed
    private Map getCacheForMultipleObjs(Importer imp) throws WTException
    {
    	Map tmpCache = null;
    	// An importer with an executor takes precedence. The executor's map is also stored in the
    	// instance field, so later calls without an importer still reach it unless a shared
    	// transaction is active.
    	if((imp) != null &&  imp.getImportExecutor() != null){
    		cache = imp.getImportExecutor().getCache();
    		tmpCache = cache ;
    	}else{
    		Transaction transaction = Transaction.getCurrentTransaction();
    		// Inside a shared transaction, the map is stored in the transaction's shared map under
    		// the same string as the property key. Every handler in that transaction then uses one
    		// cache.
    		if(transaction != null && transaction.isShared()){
    			Map map = Transaction.getSharedMap();
    			HashMap tempCache = (HashMap) map.get(CACHE_KEY_NAME);
    			if(tempCache == null){
    				tempCache = new HashMap(MAX_CACHE_SIZE);
    				map.put(CACHE_KEY_NAME, tempCache);
    			}
    			tmpCache = tempCache;
    		}else{
	    		// Fallback when there is neither an executor nor a shared transaction: a
	    		// per-instance map created on first use.
	    		if(null == cache ){
	    			cache = new HashMap(MAX_CACHE_SIZE);
	    		}
	    		tmpCache = cache;
    		}    		
    	}
    	return tmpCache;
    }
    
    /**
     * Get Collection of Object references in the cache from the List of old object Ids
     */
    private WTCollection getInfoFromCache(List<String> oldObjectIds, Importer imp) 
    throws WTException
    {
    	// A hash set, so duplicate old ids in the list resolve to a single reference.
    	WTCollection collRefrences = new WTHashSet(); // fwd
    	Map tmpCache = null;
    	try{
    		threadLock.lock();
        	tmpCache = getCacheForMultipleObjs(imp);
        	for (int i = 0; i < oldObjectIds.size(); i++) {
        		Object o = tmpCache.get(oldObjectIds.get(i));
	        	if (o != null && o instanceof ImportObjectInfo) {
	            	ImportObjectInfo impObj = (ImportObjectInfo)o;
	            	if(impObj != null){
	            		// Only references that have a key and are not currently inflated are
	            		// collected. These are the entries deflated earlier, and the caller
	            		// re-inflates them.
	            		if(impObj.getObjectRefrence().getKey() != null){
		            		if(!impObj.getObjectRefrence().isObjectInflated()){
			            		PP("Got a valid object Reference for : "+oldObjectIds.get(i));
			            		collRefrences.add(impObj.getObjectRefrence());
		            		}
	            		}
	            	}
	        	}
			}
    	}finally{
    		threadLock.unlock();
    	}
    	return collRefrences;
    }
    
	public void inflateObjsInCache(List<String> oldObjectIds, Importer imp) throws WTException {
		// Gathers the deflated references for the given old ids. They are then inflated in one
		// bulk call instead of one at a time.
		WTCollection objectsToBeInflated = getInfoFromCache(oldObjectIds, imp);
		if (objectsToBeInflated.size() > 0) {
			PP("Inflating " + objectsToBeInflated.size() + " objects");
			CollectionsServerHelper.inflate(objectsToBeInflated);
		}
		
	}
    
    
	/**
	 * Deflates every thing that is there in the cache for object references
	 * @param imp
	 * @throws WTException
	 */
	public void deflateObjsInCache(Importer imp)throws WTException {
    	// Returns early only when the import count is strictly below the batch size. For example,
    	// 1000 objects with a batch size of 1000 are deflated here, although putInCache keeps them
    	// inflated because it needs a strictly larger count.
    	if(imp.getNoOfobjectsToImport() < imp.getBatchSize()){
			return; //dont deflate objects
		}
    	try{
    		Map tmpCache = null;
    		threadLock.lock(); 
    		tmpCache = getCacheForMultipleObjs(imp);
    		// The entries are typed as String to ImportObjectInfo, and each value is cast to
    		// ImportObjectInfo.
    		Set<Map.Entry<String, ImportObjectInfo>> entries = tmpCache.entrySet();
    		for (Map.Entry<String, ImportObjectInfo> entry : entries) {
    			ImportObjectInfo impObj = (ImportObjectInfo) entry.getValue();
    			if(impObj != null){
    				if(impObj.getObjectRefrence() != null && impObj.getObjectRefrence().getKey() != null ){
    					impObj.getObjectRefrence().deflate();
    				}
    			}
    		}
    	}finally{
    		threadLock.unlock();
    	}
	}
    
    /**
     * Records the reference to the new object, and whether it was really created, under the old id
     * image. A null object is only logged and nothing is stored.
     */
    public void rememberNewObjectInfoForOldObjectId(Persistable ob, 
                                                    boolean objectIsReallyNew, 
                                                    String oldObjectIdImage,
                                                    Importer imp) 
    throws WTException
    {
        PP("rememberNewObjectInfoForOldObjectId oldObjectId=<" + oldObjectIdImage + ">, objectIsReallyNew=" + objectIsReallyNew);
        if (ob == null) {
            PP("rememberNewObjectInfoForOldObjectId oldObjectId=<" + oldObjectIdImage + ">, newObjectId=null");
        }

        // Called for its side effect: the cache is created or bound even when nothing is stored
        // afterwards.
        getCache(imp);

        if (ob != null) {
            putInCache(oldObjectIdImage, new ImportObjectInfo(ObjectReference.newObjectReference(ob), objectIsReallyNew), imp);
        }
    }


    //---------------------------------------------------------------
    // Function to determine if an object is new in the new object system
    public Boolean getObjectIsNewByOldObjectId(String oldObjectIdImage) 
    throws WTException
    {
    	// With a null importer, the cache comes from the shared transaction map or the instance
    	// field.
    	return getObjectIsNewByOldObjectId(oldObjectIdImage, null);	
    }
    
    //---------------------------------------------------------------
    // Function to determine if an object is new in the new object system
    public Boolean getObjectIsNewByOldObjectId(String oldObjectIdImage, Importer imp) 
    throws WTException
    {   
        if (oldObjectIdImage == null) {
            // A null id gives null rather than false. An id with no cached ImportObjectInfo also
            // gives null, so callers can tell "unknown" apart from "not new".
            return null;
        }
        Boolean objIsNew = null;
        ImportObjectInfo oi = getInfoFromCache(oldObjectIdImage, imp);
        if (oi != null) {
            objIsNew =  new Boolean(oi.isNew());
        }

        PP("getObjectIsNewByOldObjectId oldLocalId=<" + oldObjectIdImage + "> res=" + objIsNew);
        return objIsNew;
    }



    //---------------------------------------------------------------
    // Function to retrieve the new object value quickly

    public Persistable getNewObjectByOldObjectId(String oldObjectIdImage) throws WTException {
    	return getNewObjectByOldObjectId(oldObjectIdImage, null);
    }
    
    
    public Persistable getNewObjectByOldObjectId(String oldObjectIdImage, Importer imp) throws WTException {
    	
        if (oldObjectIdImage == null) {
            // Null is returned for a null id, for an id not in the cache, and for an entry without
            // a reference.
            return null;
        }

        Persistable newObj = null;
        ImportObjectInfo oi = getInfoFromCache(oldObjectIdImage, imp);
        if (oi != null && oi.getObjectRefrence() != null) {
            newObj = (Persistable)oi.getObjectRefrence().getObject();
        }
        PP("getNewObjectByOldObjectId oldLocalId=<" + oldObjectIdImage + "> res=" + newObj);
        return newObj;
    }

    //---------------------------------------------------------------
    @Override
    public void exportAttribute(Object ob, IxbElement element,
                                Exporter exporter) throws WTException {
        // All export work sits inside one try. Any exception is logged and swallowed, so the
        // element may be left partly filled and export carries on.
        try {
            Persistable pob = (Persistable)ob;
            String oid = IxbHndHelper.getObjectIdImage(pob);
            element.addValue("ObjectID/localId", oid);

            String className = IxbHndHelper.getClassName(pob);
            if (className != null) {
                // The class name is stored once as a common attribute keyed by this handler's
                // class name, not inside the element.
                exporter.addCommonAttribute(this.getClass().getName(), "ClassName", className);
            }

            // Collaboration intent adds ObjectID/FederationInfo/additionalPersistInfo. Update
            // counts are always written; create and modify stamps are written only at high
            // fidelity.
            if (IxbHndHelper.isCollaborationIntent(exporter)) {
                IxbElement ae = element.addElement("ObjectID/FederationInfo").addElement("additionalPersistInfo");
                boolean isFidelityHigh = IXFidelity.HIGH.equals(exporter.getContextData().getIXFidelity());
                if (isFidelityHigh) {
                    ae.addValue("createStamp", Long.toString(pob.getPersistInfo().getCreateStamp().getTime()));
                    ae.addValue("modifyStamp", Long.toString(pob.getPersistInfo().getModifyStamp().getTime()));
                }
                ae.addValue("updateCount", Long.toString(pob.getPersistInfo().getUpdateCount()));
                // For iterated objects, the master's id image and persist data are written as
                // well, following the same fidelity rule.
                if (pob instanceof Iterated) {
                    Mastered masteredOb = ((Iterated)pob).getMaster();
                    ae.addValue("master/localId", IxbHndHelper.getObjectIdImage(masteredOb));
                    if (isFidelityHigh) {
                        ae.addValue("master/createStamp", Long.toString(masteredOb.getPersistInfo().getCreateStamp().getTime()));
                        ae.addValue("master/modifyStamp", Long.toString(masteredOb.getPersistInfo().getModifyStamp().getTime()));
                    }
                    ae.addValue("master/updateCount", Long.toString(masteredOb.getPersistInfo().getUpdateCount()));
                }
            }
        } catch (Exception ex) {
            LogHelper.devExc(ex, "Exception in exportAttribute, ob=<" + ob + ">");
        }
    }

    @Override
    public Object importAttribute(Object ob, IxbElement element,
                                  Importer importer) throws WTException {
        String oldObjectId = element.getValue("ObjectID/localId");
        // With no old id in the element, the object is returned unchanged and nothing is cached.
        if (oldObjectId == null) {
            return ob;
        }

        try {
            String oidStr = IxbHndHelper.getObjectIdImage((Persistable)ob);
            // The cached reference is built from the object's id image, not from the object
            // instance, so it holds an identifier rather than the loaded object.
            ObjectReference objectRef = ObjectReference.newObjectReference(ObjectIdentifier.newObjectIdentifier(oidStr));
            putInCache(oldObjectId, new ImportObjectInfo(objectRef), importer);
            return ob;
        } catch (Exception ex) {
            LogHelper.devExc(ex, "Exception in importAttribute, ob=<" + ob + ">");
            // Unlike the success path, a failure returns null instead of the passed object.
            return null;
        }
    }

    //
    //---------------------------------------------------------------

    private static void PP(String str) {
        LogHelper.devLog("ExpImpForLocalIdAttr: " + str);
    }





	/** 
	 * removeObjectIdLocks
	 * Remove the locks on imported old objects identified by their localIds.
	 */
    public void removeObjectIdLocks(Map<Integer,? extends Lock> lockMap) throws WTException {
    	removeObjectIdLocks(lockMap,null);
    }
    
    /**
     * Walks every cache entry and releases the matching entry in the given lock map. It runs after
     * the import, from finalizeImport.
     */
    public void removeObjectIdLocks(Map<Integer,? extends Lock> lockMap, Importer imp) throws WTException {

		// The cache is fetched before the static lock is taken here; getCache takes and releases
		// the lock on its own.
		Map cache = getCache(imp);
		threadLock.lock();
		try{
			/**
			 * Iterate over all the localIds in the cache
			 */
	    	for (Object key : cache.keySet()){
	    		Object value =  cache.get(key);
	    		String localId = null;
	    		
	    		// Values can be ImportObjectInfo or plain strings. For an ImportObjectInfo, the id
	    		// used is the string value of its reference's object identifier, not the cache
	    		// key.
	    		if(value instanceof wt.ixb.parallelImport.ImportObjectInfo) {
 	    			ImportObjectInfo impObj =(ImportObjectInfo) value;
		    			if(impObj != null){
		    				if(impObj.getObjectRefrence() != null){
		    		            ObjectIdentifier oid = impObj.getObjectRefrence().getObjectId();
		    		            if (oid != null) {
		    		                localId = oid.getStringValue();
		    		            }
		    				}		    		    	
		    			} 
				}else
				{
					// Any value that is not an ImportObjectInfo is cast to String.
					localId = (String) value; // object as persisted to cache
				}
	    		
	            if (localId == null) {
	                continue;  // next one
	            }

	            /**
	             * Try to get the lock so it can be released and removed from the map.
	             */
	            synchronized (lockMap) {
					// The lock map is keyed by the hash code of the id string. The map's monitor
					// is held across lookup, tryLock, unlock and remove.
					Lock lock = lockMap.get(localId.hashCode());
					if (lock != null) {
						// A lock is removed only if tryLock succeeds, meaning no other thread
						// holds it; the unlock that follows releases that acquisition. A lock held
						// elsewhere stays in the map.
						if (lock.tryLock()) {
							lock.unlock();
							lockMap.remove(localId.hashCode());
						}
					}
						
				}
			}
	    }finally{
			threadLock.unlock();
		}
	
	}



    /**
     * finalizeImport
     * Removes the locks that were set on the old objects.
     */
    @Override
    public void finalizeImport(Importer importer) throws WTException
    {
        super.finalizeImport(importer);
        // The superclass finalization runs first. The global ownership lock map is then cleaned
        // using this importer's cache.
        removeObjectIdLocks(IXBOwnershipHelper.getLockMap(),importer);
    }
}
