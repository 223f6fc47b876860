package wt.access.agreement.cache;

import com.ptc.core.meta.common.TypeIdentifier;

import java.lang.ref.WeakReference;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import wt.access.agreement.AuthorizationAgreement;
import wt.cache.CacheManager;
import wt.fc.ObjectIdentifier;
import wt.fc.PersistenceHelper;
import wt.log4j.LogR;
import wt.method.RemoteMethodServer;
import wt.org.OrganizationServicesHelper;
import wt.org.WTPrincipalReference;
import wt.util.Cache;
import wt.util.WTException;
import wt.util.WTProperties;

/**
 * This is the implementation of the methods to support the AuthorizationAgreement caches.
 */
public class AuthorizationAgreementCache extends CacheManager implements AgreementCache {

    private static final String CLASSNAME = AuthorizationAgreementCache.class.getName();
    private static volatile AuthorizationAgreementCache authorizationAgreementCache = null;
    private static int AGREEMENT_CACHE_SIZE;
    private static int AGREEMENT_OID_CACHE_SIZE;
    private static int AGREEMENT_META_DATA_CACHE_SIZE;
    private static WTProperties properties;
    private static HashMap<TypeIdentifier, ArrayList<WTPrincipalReference>> reverseLookup = null;
    private static Cache parentGroupMap = null;
    private static AuthorizationAgreementOidCache authorizationAgreementOidCache;
    private static AgreementMetaDataCache agreementMetaDataCache;
    private static ReentrantLock lock;
    final static boolean methodServer = wt.method.RemoteMethodServer.ServerFlag;
    private static Logger logger = null;
    private static Logger summaryLogger = null;
    private static int cacheSummaryInterval = 0;
    private boolean invalidatePgm = false;
    private int cacheHits=0;

    static {
        try {
            properties = WTProperties.getLocalProperties();
            AGREEMENT_CACHE_SIZE = properties.getProperty("wt.access.agreement.cache.size", 500);
            // The default oid cache size follows the main size. For example, a size of 500 gives
            // 500 / 8 = 62.
            AGREEMENT_OID_CACHE_SIZE = properties.getProperty("wt.access.agreement.oid.cache.size", AGREEMENT_CACHE_SIZE / 8);
            AGREEMENT_META_DATA_CACHE_SIZE = properties.getProperty("wt.access.agreement.metadata.cache.size", 100);
            lock = new ReentrantLock();
            reverseLookup = new HashMap<>();
            parentGroupMap = new Cache(AGREEMENT_CACHE_SIZE);
            authorizationAgreementOidCache = new AuthorizationAgreementOidCache(AGREEMENT_OID_CACHE_SIZE);
            agreementMetaDataCache = new AgreementMetaDataCache(AGREEMENT_META_DATA_CACHE_SIZE);
            logger = LogR.getLogger(CLASSNAME);
            summaryLogger = LogR.getLogger("wt.cache.server.summary");
            
            cacheSummaryInterval = properties.getProperty("wt.cache.CacheManager.summaryInterval", 0);
            // The global CacheManager interval takes precedence. The class-specific property is
            // read only when the global one is zero or unset.
            if (cacheSummaryInterval == 0) {
                // check for class specific property
                cacheSummaryInterval = properties.getProperty( CLASSNAME + ".summaryInterval", 0);
            }
            
        } catch (Throwable t) {
            System.err.println("Error initializing " + CLASSNAME);
            t.printStackTrace(System.err);
            // Any failure here makes the class unusable. Later attempts to use it fail with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(t);
        }
    }

    public AuthorizationAgreementCache() throws RemoteException {
        super();
        // Each new instance replaces the singleton, so a direct constructor call also changes what
        // getAuthorizationAgreementCache returns.
        authorizationAgreementCache = this;
    }

    public static AuthorizationAgreementCache getAuthorizationAgreementCache() throws RemoteException {
        if (authorizationAgreementCache == null) {
            // The lock is the class-name String constant, which is interned. Other code locking on
            // the same literal shares this monitor.
            synchronized (CLASSNAME) {
                if (authorizationAgreementCache == null) {
                    authorizationAgreementCache = new AuthorizationAgreementCache();
                }
            }
        }
        return authorizationAgreementCache;
    }

    @Override
    public int getDefaultSize() {
        return AGREEMENT_CACHE_SIZE;
    }

    /**
     * reset local and distributed cache
     */
    @Override
    public void reset() throws RemoteException {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.reset() called");
        }
        super.reset();
        clearAllLocalCaches();
    }
    
    private void clearAllLocalCaches() {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.clearAllLocalCaches() reset local caches");
        }
        
        try {
            // lock global cache lock so that only one method at a time is operating on these variables
            lock.lock();
            
            parentGroupMap.clear();
            authorizationAgreementOidCache.clear();
            reverseLookup.clear();
            agreementMetaDataCache.clear();
        } finally {
            lock.unlock();
        }
    }    

    /**
     * Overridden to add summary logging of the oid and meta data caches based on the cache hit count.
     */
    @Override
    public Object get(Object key) {
        Object entry = super.get(key);
        
        // add cache summary logging based on hit counts
        if (cacheSummaryInterval > 0 && ++cacheHits % cacheSummaryInterval == 0) {
            summaryLogger.info(authorizationAgreementOidCache.getShortName() + " cache: " + authorizationAgreementOidCache);
            summaryLogger.info(agreementMetaDataCache.getShortName() + " cache: " + agreementMetaDataCache);
        }
         
        return entry;
    }
    
    /**
     * Put the key, value pair into the cache.  
     * 
     * A principal key is cached with its HashMap of agreement types as the value.
     * String keys are treated as commands.
     */
    @Override
    protected void putEntry(Object key, Object value) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.putEntry(" + key + ", " + value + ") called");
        }

        // Reverse lookup entries are added before the entry is stored. This way every type in a
        // cached principal map can be found through reverseLookup when the type is later removed.
        if (key instanceof WTPrincipalReference) {
            // add the reverse lookup entries, value must be an agreement type Map
            addAllTypePrincipal((WTPrincipalReference) key, (HashMap<TypeIdentifier, Object>) value);
            super.putEntry(key, value);
        } else if ( key instanceof String ) {
            // String keys are control commands and are never stored. "invalidatePgm" is accepted
            // only through a put, not through removeEntry.
            String command = (String)key;
            // check for integrity check and show cache valued keys
            if (command.equals("doIntegrityCheck") ) doIntegrityCheck();
            if (command.equals("showCache") ) showCache();
           // forces the next parent group map validation to fail so the cache entry is reloaded
            if ( command.equals("invalidatePgm") ) invalidatePgm = true;
        }
    }
    
    /**
     * Remove the entry identified by the key from the cache.  The key can be -
     *   1 - a principal, which is the way the caching of the agreement types is keyed
     *   2 - a type identifier, where every principal referenced in the entry is affected
     *   3 - a ReservedObjectKey, which references a principal and a single agreement type
     *   4 - a AgreementTypeMasterKey, which contains a set of agreement types and a set of
     *       victim masters. 
     *   5 - a null - which is the signal to clear all of the caches.
     *   6 - the string commands doIntegrityCheck and showCache
     * 
     */
    @Override
    protected void removeEntry(Object entryKey) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeEntry (" + entryKey + ") called");
        }
        
        if ( entryKey instanceof WTPrincipalReference) {
            clearPrincipal((WTPrincipalReference)entryKey);
            // The principal's side data is cleared first, while its type map is still cached.
            // removePrincipalFromTypeLookup needs that map to find the reverse lookup entries it
            // has to drop.
            super.removeEntry(entryKey);
        } else if ( entryKey instanceof TypeIdentifier) {
            // remove the agreement type from all principals that reference it
            removeAgreementTypeFromCache((TypeIdentifier) entryKey);
        } else if ( entryKey instanceof ReservedObjectKey ) {
            ReservedObjectKey personTypePair = (ReservedObjectKey)entryKey;
            removeAgreementTypeForPrincipal( 
                personTypePair.getPrincipalReference(), personTypePair.getTypeIdentifier());
        } else if ( entryKey instanceof AgreementTypeMasterKey ) {
            AgreementTypeMasterKey typeAndMasterKey = (AgreementTypeMasterKey)entryKey;
            removeAgreementTypesFromCache( typeAndMasterKey.getTypesToRemove() );
            removeAgreementMetaDataForMasters( typeAndMasterKey.getMasterIdsToRemove() );
        } else if ( entryKey == null ) {
            clearAllLocalCaches();
        } else if ( entryKey instanceof String ) {
            String command = (String)entryKey;
            // Check for integrity check and show cache keys
            if (command.equals("doIntegrityCheck") ) doIntegrityCheck();
            if (command.equals("showCache") ) showCache();
        } else {
            if ( logger.isDebugEnabled() ) {
                logger.debug(">> AuthorizationAgreementCache.removeEntry: unsupported key type");
            }
        }
    }
    
    private void removePrincipalFromTypeLookup( WTPrincipalReference principal ) {
        // get types from cache for principal
        HashMap<TypeIdentifier, Object> types = getLocalCachedPrincipalTypeMap(principal);
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removePrincipalTypeLookup ("+ 
                principal + "), principal type " + (types == null ? "map is null" : "map found"));   
        }
        if ( types == null ) {
            // the principal is not cached
            return;
        }
        
        // remove reference to this principal from each type
        Iterator<TypeIdentifier> itr = types.keySet().iterator();
        while (itr.hasNext()) {
            TypeIdentifier type = itr.next();
            ArrayList<WTPrincipalReference> warriorRev = reverseLookup.get(type);
            if (warriorRev == null) {
                reverseLookup.remove(type);
                continue;
            }
            // remove the principal from the type entry
            warriorRev.remove(principal);   
            if (warriorRev.size() == 0) {
                // drop the reverse lookup entry once no principal references the type
                reverseLookup.remove(type);
            }    
        }
    }
    
    /**
     * Return a copy of the HashMap passed in filtered by the types or entry values. 
     * @param typeMap - the types and values to filter
     * @param types - list of TypeIdentifier objects to retrieve. If null and includeObjects, then the typeMap itself is returned.
     * @param includeObjects - controls if non-Boolean values can be returned.
     * @return - a map of TypeIdentifiers and their values. 
     */
    private Map<TypeIdentifier, Object> filteredTypes( HashMap<TypeIdentifier, Object> typeMap,
        List<TypeIdentifier> types, boolean includeObjects) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.filteredTypes ( HashMap<TypeIdentifier, Object>, " + 
                ( types == null ? "null " : "List<TypeIdentifier> ") + ")" + " called");   
        }
        Object typeEntry = null;
        // The cached map itself is returned, not a copy. Changes by the caller would change the
        // cache directly.
        if ( types == null && includeObjects ) {
            return typeMap;
        }
        Map<TypeIdentifier, Object> result = new HashMap<>();
        List<TypeIdentifier> typeList = types; 
        // if no type list at all, use the keys from the cached map as type list
        if (typeList == null) typeList = new ArrayList<TypeIdentifier>(typeMap.keySet());
        for ( TypeIdentifier type : typeList) {
            typeEntry = typeMap.get(type);
            // Null values are always skipped. Non-Boolean values, such as reservation tokens, are
            // returned only when includeObjects is true.
            if ( typeEntry != null && (includeObjects || typeEntry instanceof Boolean ) ) {
                result.put( type, typeEntry);
            }
        }
        return result;
    }

    /**
     * Return a map of TypeIdentifiers to cached values.  Boolean values represent whether any authorizing
     * agreements are associated with the principal for the given type.
     * If the types list is null, then this returns a map with every cached TypeIdentifier. 
     * @param userPrinciple - the principal to get a type result set for
     * @param types - the list of type to be considered
     * @param includeReservations - if true, reserved agreement types are included in the result
     * with their reservation object as the value
     * @return - a map of TypeIdentifiers and their values. 
     */
    private Map<TypeIdentifier, Object> getHasAuthorizingAgreementType(
        WTPrincipalReference userPrinciple, List<TypeIdentifier> types, boolean includeReservations) throws WTException {

        if ( userPrinciple == null ) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.getHasAuthorizingAgreementType ("+ 
                userPrinciple + ", List<TypeIdentifier> types, " + includeReservations + ") called");   
        }

        HashMap<TypeIdentifier, Object> result = new HashMap<>();
        // The lock is taken around all reads and writes of the shared static maps. The public
        // lock() and unlock() expose the same ReentrantLock to callers that need several calls to
        // run as one unit.
        try {
            // lock global cache lock so that only one method at a time is operating on these variables
            lock.lock();
            HashMap<TypeIdentifier, Object> principalTypeMap = getLocalCachedPrincipalTypeMap(userPrinciple);
            if (principalTypeMap == null) {
                return result;
            }
            
            // check if the parent group map still exists
            WeakReference<Map> parentGroupMapRef = getCachedParentGroupMap(userPrinciple);
            // A type map with no parent group map cannot be validated, so the whole principal
            // entry is dropped.
            if (parentGroupMapRef == null) {
                removeEntry(userPrinciple);
                return result;
            }
            
            if (validateParentGroupMap(userPrinciple, parentGroupMapRef)) {
                // Weak reference is still valid so we can return the cached type list
                if ( logger.isDebugEnabled() ) {
                    logger.debug(">> AuthorizationAgreementCache.getHasAuthorizingAgreementType parent group map is valid");              
                }
                // This cast holds only because filteredTypes always returns a HashMap: either the
                // cached map or a new HashMap.
                result = (HashMap<TypeIdentifier, Object>)filteredTypes( principalTypeMap, types, includeReservations);
                return result;
            }
            if ( logger.isDebugEnabled() ) {
                logger.debug(">> AuthorizationAgreementCache.getHasAuthorizingAgreementType parent group map is NO longer valid");  
            }
        } finally {
            lock.unlock();
        }
        // the cached entry was invalid, return an empty map
        return result;
    }
    
    /**
     * @see wt.access.agreement.cache.AgreementCache getHasAuthorizingAgreementType(PrincipalReference, List<TypeIdentifier>)
     * @throws WTException
     */
    @Override
    public Map<TypeIdentifier, Boolean> getHasAuthorizingAgreementType(WTPrincipalReference userPrinciple, List<TypeIdentifier> types) throws WTException {

        if ( userPrinciple == null ) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.getHasAuthorizingAgreementType ("+ 
                userPrinciple + ", List<TypeIdentifier> types )" + " called");   
        }
        
        Map<TypeIdentifier, Object> map = getHasAuthorizingAgreementType(userPrinciple, types, false);
        // copy map to a new map and only return mapped results that are Booleans
        Map<TypeIdentifier, Boolean> booleans = new HashMap<TypeIdentifier, Boolean>( map.size() );
        for (Map.Entry<TypeIdentifier, Object> entry : map.entrySet()) { 
            // The cast is safe because the internal call passed includeReservations as false, so
            // only Boolean values reach this point.
            booleans.put(entry.getKey(), (Boolean)entry.getValue());
        }
        return booleans;
    }

    /**
     * @see wt.access.agreement.cache.AgreementCache getHasAuthorizingAgreementType(PrincipalReference)
     * @throws WTException
     */    
    @Override
    public Map<TypeIdentifier, Boolean> getHasAuthorizingAgreementType(WTPrincipalReference userPrinciple) throws WTException {

        if ( userPrinciple == null ) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.getHasAuthorizingAgreementType ("+ 
                userPrinciple + ")" + " called");   
        }
        
        
        
        return getHasAuthorizingAgreementType(userPrinciple, null);
    }
    
    /**
     * Return the HashMap of TypeIdentifier mapped to values (Boolean, Object, null), from the cache for the current principal.
     */
    private HashMap<TypeIdentifier, Object> getLocalCachedPrincipalTypeMap(WTPrincipalReference prn) {
        // the base/top retrieval of the user's Map of Types
        HashMap<TypeIdentifier, Object> types = null;
        boolean hasLocal = false;
        try {
            lock.lock();
            hasLocal = hasLocal(prn);
            if (hasLocal) {
                types = (HashMap<TypeIdentifier, Object>) get(prn);
            }
        } finally { 
            lock.unlock();
        }
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.get-*LOCAL*-CachedPrincipalTypeMap("+ 
                prn + ") hasLocal is " + hasLocal);   
        }
        return types;
    }

    /**
     * Returns the List<WTPrincipalReference> that is in the reverse lookup mapped to a specific type.
     * If no ArrayList is found for the type, then a blank list is cached in the map and also returned.
     */
    private ArrayList<WTPrincipalReference> getReverseLookupPrincipals( TypeIdentifier type ) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.getReverseLookupPrincipals("+ 
                type + ") called");   
        }        
        ArrayList<WTPrincipalReference> warriorRev = reverseLookup.get(type);
        if (warriorRev == null) {
            // no principal is registered for this type yet
            warriorRev = new ArrayList<>();
            reverseLookup.put(type, warriorRev);
        }
        return warriorRev;
    }
    
    /**
     * Add a principal to the reverse lookup for the current type.
     */
    private void addTypePrincipal(WTPrincipalReference prn, TypeIdentifier type) {
       if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.addTypePrincipal("+ 
                prn + ", " + type + ") called");   
        }        
        ArrayList<WTPrincipalReference> warriorRev = getReverseLookupPrincipals(type);
        // The contains check keeps each principal at most once per type, so repeated puts cannot
        // add duplicates. The check is a linear search of the list.
        if (!warriorRev.contains(prn))
            warriorRev.add(prn);


    }
    
    /**
     * Add all of the types associated with the principal reference to the reverse lookup.
     */
    private void addAllTypePrincipal(WTPrincipalReference prn, HashMap<TypeIdentifier, Object> types) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.addAllTypePrincipal("+ 
                prn + ", HashMap<TypeIdentifier, Object>) called");   
        }         
        Iterator<?> itr = types.keySet().iterator();
        while (itr.hasNext()) {
            TypeIdentifier type = (TypeIdentifier) itr.next();
            addTypePrincipal(prn, type);
        }
    }
    
    /**
     * @see wt.access.agreement.cache.AgreementCache#reserveAuthorizingAgreementTypes(PrincipalReference, Map, List<TypeIdentifier>)
     */
    @Override
    public Object reserveAuthorizingAgreementTypes(WTPrincipalReference userPrinciple, Map computedAuthorizationAgreements, 
            List<TypeIdentifier> rolloverAgreementTypes) throws WTException {
        
        if ( (userPrinciple == null) || (computedAuthorizationAgreements == null) || (rolloverAgreementTypes == null) ) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.reserveAuthorizingAgreementTypes("+ 
                userPrinciple + ", " + computedAuthorizationAgreements + ", " + rolloverAgreementTypes + ") called");   
        }         
        Object token = null;
        
        if (!rolloverAgreementTypes.isEmpty()) {
        	// There are types that need to be added to the cache - create a token
            token = new Object();
            // add the rollover agreement types to the users cache as OBJECTS
            // these are NOT determined boolean values...
            Map<TypeIdentifier, Object> typeTokens = new HashMap<TypeIdentifier, Object>( rolloverAgreementTypes.size() );
            for (Iterator<TypeIdentifier> rollAgreementItr=rolloverAgreementTypes.iterator(); rollAgreementItr.hasNext();) {
                TypeIdentifier type = rollAgreementItr.next();
                typeTokens.put( type, token );
            }
            putAuthorizingAgreementTypes( userPrinciple, computedAuthorizationAgreements, (HashMap<TypeIdentifier, Object>)typeTokens );
        }
        return token;
    }
    
    /**
     * @see wt.access.agreement.cache.AgreementCache#verifyReservedAuthorizingAgreementTypes(PrincipalReference, List<TypeIdentifier>, Object)
     * @param reservationToken object from the AuthorizationAgreementCache as a reservation
     * 
     * verify that the cached entries are our reserved entries for this principal.
     */
    @Override
    public List<TypeIdentifier> verifyReservedAuthorizingAgreementTypes(WTPrincipalReference userPrinciple,
    	List<TypeIdentifier> rolloverAgreementTypes, Object reservationToken) throws WTException {
        
        if ( (userPrinciple == null) || (rolloverAgreementTypes == null) || (reservationToken == null) ) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.verifyReservedAuthorizingAgreementTypes("+ 
                userPrinciple + ", " + rolloverAgreementTypes + ", " + reservationToken + ") called");   
        }         
        List<TypeIdentifier> validTypes = new ArrayList<TypeIdentifier>(rolloverAgreementTypes.size());
        Map<TypeIdentifier, Object> result;
        try {
            // lock global cache lock so that only one method at a time is operating on these variables
            lock.lock();
            // The reservation tokens are read with includeReservations set to true. With false,
            // filteredTypes would drop the non-Boolean token values, and no type would ever
            // verify.
            result = getHasAuthorizingAgreementType(userPrinciple, rolloverAgreementTypes, true);
            // Iterate of the reserved types and check cache for this thread's reservation
            for (Iterator<TypeIdentifier> rolloverIter = rolloverAgreementTypes.iterator(); rolloverIter.hasNext();) {
                TypeIdentifier type = rolloverIter.next();
                // check if this type holds this thread's reservation object
                if (reservationToken.equals(result.get(type))) {
                    validTypes.add(type);
                }
            }
        } finally {
            lock.unlock();
        }
        return validTypes;
    }
    
    /**
     * @see wt.access.agreement.cache.AgreementCache#removeReservedAuthorizingAgreementTypes(PrincipalReference, List<TypeIdentifier>, Object)
     */
    @Override
    public void removeReservedAuthorizingAgreementTypes(WTPrincipalReference userPrinciple, List<TypeIdentifier> rolloverAgreementTypes, 
        Object reservationToken) throws WTException {
        
        if ( (userPrinciple == null) || (rolloverAgreementTypes == null) || (reservationToken == null) ) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeReservedAuthorizingAgreementTypes("+ 
                userPrinciple + ", " + rolloverAgreementTypes + ", " + reservationToken + ") called");   
        }         
        try {
            // lock global cache lock so that only one method at a time is operating on these variables
            lock.lock();
            // Removal is limited to the verified types. This keeps it from deleting entries that
            // other callers have overwritten since the reservation was made.
            List<TypeIdentifier> removalTypes = verifyReservedAuthorizingAgreementTypes(userPrinciple, rolloverAgreementTypes, reservationToken);
            // remove the cache entries associated with the reserved types
            for (Iterator<TypeIdentifier> rolloverIter = removalTypes.iterator(); rolloverIter.hasNext();) {
                // This goes through removeEntry with a ReservedObjectKey, which clears only this
                // one principal and type pair. Going through remove(type) would clear the type for
                // every principal.
                removeEntry(new ReservedObjectKey(userPrinciple, (TypeIdentifier) rolloverIter.next()));
            }
        } finally {
            lock.unlock();
        }
        
    }
    
    /**
     * @see wt.access.agreement.cache.AgreementCache putAuthorizingAgreementTypes(PrincipalReference, Map, HashMap)
     */
    @Override
    public void putAuthorizingAgreementTypes(WTPrincipalReference userPrinciple, Map computedAuthorizationAgreements, HashMap<TypeIdentifier, Object> agreementTypeMap) throws WTException {
        putAuthorizingAgreementTypesAndOids(userPrinciple, computedAuthorizationAgreements, agreementTypeMap, (HashMap) null);
    }    
    
    /**
     * Write the parent group map, the agreement types and the agreement oids to the cache.  
     * @param userPrinciple
     * @param computedParentGroups
     * @param agreementTypeMap
     * @param authAgreemeentTypeOidMap
     * @throws WTException 
     */
    @Override
    public void putAuthorizingAgreementTypesAndOids(WTPrincipalReference userPrinciple, Map computedParentGroups,  
        HashMap<TypeIdentifier, Object> agreementTypeMap, HashMap<TypeIdentifier, ArrayList<ObjectIdentifier>> authAgreemeentTypeOidMap) throws WTException {
        
        if ( (userPrinciple == null) || (computedParentGroups == null) || (agreementTypeMap == null)) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.putAuthorizingAgreementTypesAndOids("+ 
                userPrinciple + ", " + computedParentGroups + "agreementTypeMap, agreementOidMap" );   
        }         
        try {
            // lock global cache lock so that only one method at a time is operating on these variables
            lock.lock();
            
            WeakReference<Map> parentGroupMapRef = getCachedParentGroupMap(userPrinciple);
            if (parentGroupMapRef == null) {
                // Only a WeakReference to the caller's map is stored. The cached types stay valid
                // only while something else keeps computedParentGroups strongly reachable.
                cacheParentGroupMap(userPrinciple, new WeakReference<>(computedParentGroups));
                addPrincipalTypes(userPrinciple, agreementTypeMap);
                if (authAgreemeentTypeOidMap != null) {
                    authorizationAgreementOidCache.putPrincipalAgreements(userPrinciple, authAgreemeentTypeOidMap);
                }
                return;
            }

            if (validateParentGroupMap(userPrinciple, parentGroupMapRef)) {
                // the weak reference is still valid so we can write the additional types to the cache
                addPrincipalTypes(userPrinciple, agreementTypeMap);
                if (authAgreemeentTypeOidMap != null) {
                    authorizationAgreementOidCache.putPrincipalAgreements(userPrinciple, authAgreemeentTypeOidMap);
                }
                return;
            }
            // the parent group map was no longer valid and the principal's entry has been removed,
            // so start over with the freshly computed parent group map
            putAuthorizingAgreementTypesAndOids(userPrinciple, computedParentGroups,  agreementTypeMap, authAgreemeentTypeOidMap);
        } finally {
            // The lock is a ReentrantLock, so this recursive call can take it again while it is
            // already held. The recursion ends because validateParentGroupMap has already removed
            // the principal's entry, including its cached parent group map. The next pass
            // therefore takes the null-reference branch and returns.
            lock.unlock();
        }     
    }
    
    private void addPrincipalTypes(WTPrincipalReference userPrinciple, HashMap<TypeIdentifier, Object> agreementTypeMap) {

        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.addPrincipalTypes("+ 
                userPrinciple + ", HashMap<TypeIdentifier, Object>)" + " called");   
        } 

        // iterate over the computed agreement types
        Iterator<TypeIdentifier> typeItr = agreementTypeMap.keySet().iterator();
        // retrieve the current 'cached' agreement types for this user
        HashMap<TypeIdentifier, Object> types = getLocalCachedPrincipalTypeMap(userPrinciple);
        // user wasn't previously cached, so create to HashMap for the new entry
        if ( types == null ) {
            types = new HashMap<>();
        }
        
        // Merge the computed agreement types into the cached types HashMap
        while (typeItr.hasNext()) {
            TypeIdentifier typeID = (TypeIdentifier) typeItr.next();

            // New values replace existing values for the same type, and types not given here are
            // kept. For example, {A=true} merged with {B=token} gives {A=true, B=token}.
            types.put(typeID, agreementTypeMap.get(typeID));
        }
        // The map is stored with putEntry, not put. This also updates reverseLookup for every
        // type, including types that were already present.
        putEntry(userPrinciple, types);
        
    }
    
    /**
     * @see wt.access.agreement.cache.AgreementCache#removeAgreementType(TypeIdentifier)
     */
    @Override
    public void removeAgreementType(TypeIdentifier victimType) {
        if ( victimType == null ) {
            throw new IllegalArgumentException("null argument passed");
        }
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeAgreementType("+ 
                victimType + ") called");   
        } 
        Set<TypeIdentifier> types = new HashSet<>();
        types.add(victimType);
        removeAgreementType( types );
    }
    
    
    /**
     * @see wt.access.agreement.cache.AgreementCache#removeAgreementType(Set<TypeIdentifier>)
     */
    @Override
    public void removeAgreementType(Set<TypeIdentifier> victimTypes) {
       
        if ( victimTypes == null ) {
            throw new IllegalArgumentException("null argument passed");
        } 
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeAgreementType(Set<TypeIdentifier>)" + " called");   
        }
        try {
            lock.lock();
            // remove each type from the cache, which removes it from every principal that references it
            for (TypeIdentifier victimType : victimTypes) {
                remove(victimType);
            }
        } finally {
            lock.unlock();
        }
    }    
    
    /**
     * @see wt.access.agreement.cache.AgreementCache#removeAgreementTypesAndMasters(Set<TypeIdentifier>, Set<Long>)
     */
    @Override
    public void removeAgreementTypesAndMasters(Set<TypeIdentifier> victimTypes, Set<Long> victimMasters) {
        if ( victimTypes == null || victimMasters == null) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeAgreementTypesAndMasters(Set<TypeIdentifier>)" + " called");   
        }
        try {
            lock.lock();
            // Tell the cache that these type ids and masters need to be removed.
            remove(new AgreementTypeMasterKey( victimTypes, victimMasters));
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Remove the agreement type  from cache. This is done indexing the principal list 
     * from the reverse lookup by the type and then performing clearPrincipalType.
     * @param type The TypeIdentifier to remove.
     */
    private void removeAgreementTypeFromCache(TypeIdentifier type) {

        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeAgreementTypeFromCache("+
                type + ") called");    
        }
        
        try {
            lock.lock();
            ArrayList<WTPrincipalReference> prs = getReverseLookupPrincipals(type);
	       if ( logger.isDebugEnabled() ) {
	            logger.debug(">> AuthorizationAgreementCache.removeAgreementTypeFromCache(" +
	                type + ") number of principals associated with this type " + 
	                prs.size());    
	       }               
            // This calls clearPrincipalType for every principal using the type
            if ( prs.size() > 0 ) {
                // clearPrincipalType may call removeEntry(principal), which edits this same list
                // through removePrincipalFromTypeLookup. Iterating and removing from the list in
                // the same loop can throw ConcurrentModificationException.
                for (WTPrincipalReference pr : prs) {
                    clearPrincipalType( pr, type );
                }
            }

            // drop the reverse lookup entry for the type
            reverseLookup.remove(type);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Remove the agreement types listed in the set from the local cache.
     * @param typesToRemove Set of type identifiers to remove.
     */
    private void removeAgreementTypesFromCache(Set<TypeIdentifier> typesToRemove) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeAgreementTypesFromCache("+
                typesToRemove + ") called");    
        } 
        try {
            lock.lock();
            for (TypeIdentifier type : typesToRemove) {
                removeAgreementTypeFromCache( type );
            }
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Remove the agreement type from the PR's cached set and then remove the PR from the reverse lookup.
     * @param pr
     * @param agreementType 
     */
    private void removeAgreementTypeForPrincipal(WTPrincipalReference pr, TypeIdentifier agreementType) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeAgreementTypeForPrincipal("+ 
                pr + ", " + agreementType + ") called");        
        }
        try {
            // lock the global cache lock so that one thread at a time can mutate these variables
            lock.lock();
            clearPrincipalType( pr, agreementType );
            
            ArrayList<WTPrincipalReference> prs = reverseLookup.get(agreementType);
            if (prs != null) {
                prs.remove(pr);
                if (prs.isEmpty()) {
                    reverseLookup.remove(agreementType);
                }
            }
        } finally {
            lock.unlock();
        }
    
    }
    
    /**
     * Compute the current parent group map for the principal.
     * @param userPrinciple - the principal
     * @return the parent group map, or null if it could not be computed
     */
    private Map getParentGroupMap(WTPrincipalReference userPrinciple) {
        Map map = null;
        try {
            // Any failure is printed and turned into null. validateParentGroupMap then treats the
            // cached entry as invalid.
            map = OrganizationServicesHelper.manager.parentGroupMap(userPrinciple.getPrincipal());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }
    
    /**
     * Push the parentMap to the parent group map cache.
     * @param userPrinciple - key to the cache
     * @param mapWeakRef - WeakReference<parent group HashMap>
     */
    private void cacheParentGroupMap(WTPrincipalReference userPrinciple, WeakReference<Map> mapWeakRef) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.cacheParentGroupMap ("+ 
                userPrinciple + ") called");        
        }        
        parentGroupMap.put(userPrinciple, mapWeakRef);
    }
    
    /**
     * Returns the parentMap from the cache for the PrincipalReference or null if the entry does not exist.
     * @param userPrinciple
     * @return 
     */
    @SuppressWarnings("unchecked")
    private WeakReference<Map> getCachedParentGroupMap(WTPrincipalReference userPrinciple) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.getCachedParentGroupMap ("+ 
                userPrinciple + ") called");        
        }
        return (WeakReference<Map>) parentGroupMap.get(userPrinciple);
    }
    
    /**
     * Remove the parent group map from the cache.
     * @param userPrinciple 
     */
    private void removeCachedParentGroupMap(WTPrincipalReference userPrinciple) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeCachedParentGroupMap ("+ 
                userPrinciple + ") called");        
        }
        parentGroupMap.remove(userPrinciple);
    }
    
    /**
     * Check to see if the parent group map has changed, if it has then we need to invalidate
     * the cache for this principal reference.     
     */
    private boolean validateParentGroupMap(WTPrincipalReference userPrinciple, WeakReference<Map> mapWeakRef) {

        if (logger.isDebugEnabled()) {
            logger.debug(">> AuthorizationAgreementCache.validateParentGroupMap (" + userPrinciple 
                            + ", WeakRef<Map> " + (mapWeakRef == null ? "null map " : "non-null map ") + ") called, force invalidation: " + invalidatePgm);
        }
        boolean isValid = true;
        // The "invalidatePgm" command sets this flag once. It fails exactly one validation,
        // whichever principal is checked next, and is then cleared.
        if ( invalidatePgm ) {
            isValid = false;
            invalidatePgm = false;
        }
        Map oldParentGroupMap = null;
        Map newParentGroupMap = null;
        
        // need non-null Weak reference and non-garbage collected object 
        if ( mapWeakRef != null ) {
            oldParentGroupMap = mapWeakRef.get();
        }
        // The parent group map is cached only through a WeakReference. Once the garbage collector
        // reclaims the map, the principal's cached types count as stale even if the groups never
        // changed.
        if ( oldParentGroupMap == null ) {
            isValid = false;
        }
        
        // only compare against the current parent group map if still valid
        if ( isValid ) {
            newParentGroupMap = getParentGroupMap(userPrinciple);
            // The comparison uses Map.equals. Any change in the principal's group membership
            // therefore invalidates the entry. A null from getParentGroupMap also counts as a
            // change, for example when the lookup threw an exception.
            if ( !oldParentGroupMap.equals(newParentGroupMap) ) {
                isValid = false;
            }
        }

        if (isValid) {
            // all is good - return
            if (logger.isDebugEnabled()) {
                logger.debug(">> AuthorizationAgreementCache.validateParentGroupMap returning (" + isValid + ")");
            }
            return true;
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.validateParentGroupMap is *NOT* valid call removeEntry(" + 
                userPrinciple + ")");          
        }
        // Cache is invalid so remove the entry
        removeEntry(userPrinciple);
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.validateParentGroupMap returning (" + isValid + ")");
        }  
        return false;
    }

    /**
     * Remove the principal reference from the parent group cache, the oid cache and the reverse lookup.
     * @param principal 
     */
    private void clearPrincipal(WTPrincipalReference principal) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.clearPrincipal ("+ 
                principal + ")");   
        } 
        try {
            lock.lock();
            // remove parent group cache entry
            removeCachedParentGroupMap(principal);
            // remove oid cache entry
            removePrincipalAgreements(principal);
            // remove principal from type lookup cache
            removePrincipalFromTypeLookup(principal);
        } finally {
            lock.unlock();
        }
    }
    
    /**
     * Remove the Authorization agreement entry for this principal reference and type from cache
     */
    private void clearPrincipalType(WTPrincipalReference principal, TypeIdentifier type) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.clearPrincipalType ("+ 
                principal + ", type " + type + ")");    
        }
        HashMap<TypeIdentifier, Object> types = getLocalCachedPrincipalTypeMap(principal);
        // clear the entry in the HashMap for the type
        if ( types != null ) {
            types.remove(type);
            // once the principal has no types left, remove the principal's entry
            if ( types.size() == 0 ) {
                removeEntry(principal);
            }
        }
        // clear the type's AuthorizationAgreementOid Map entry
        clearPrincipalTypeOids(principal, type);
    }
    
    /**
     * Remove the AuthorizationAgreementOid list for this principal and type
     */
    private void clearPrincipalTypeOids(WTPrincipalReference principal, TypeIdentifier type) {
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.clearPrincipalTypeOids (" + principal + ", " + type + ")");
        }

        // lookup the oid map for this principal
        Map<TypeIdentifier, List<ObjectIdentifier>> oids = authorizationAgreementOidCache.getPrincipalAgreements(principal);
        if (oids != null) {
            // remove the oid list for this type
            oids.remove(type);
            // if the oid map is now empty then delete it
            if (oids.size() == 0) {
                removePrincipalAgreements(principal);
            }
        }
    }
    
    private void checkParentGroupMap(WTPrincipalReference userPrinciple) {
        // check that each principal has a parent group map attached to it
        WeakReference<Map> parentGroupMapRef = getCachedParentGroupMap(userPrinciple);
        System.err.println("------ doIntegrityCheck: check that parent group map");
        if (parentGroupMapRef == null) {
            System.err.println("      *ERROR* parent group map is null!");
            return;
        }
        System.err.println("      Found non-null parent group map");
    }
    
    private void checkTypeOidCache(WTPrincipalReference userPrinciple) {
        HashMap<TypeIdentifier, Object> principalTypeMap = getLocalCachedPrincipalTypeMap(userPrinciple);
        System.err.println("------ doIntegrityCheck: check for type Oid map");
        
        Map<TypeIdentifier, List<ObjectIdentifier>> oidMap = getPrincipalAgreements(userPrinciple);
        if (oidMap == null) {
            System.err.println("      Oid map is null");
            return;
        }
        // principalTypeMap is assumed non-null because the key came from getKeys. This holds only
        // if no entry was evicted in the meantime.
        Iterator<TypeIdentifier> typeItr = principalTypeMap.keySet().iterator();
        List<ObjectIdentifier> oidList = null;
        while (typeItr.hasNext()) {
            TypeIdentifier typeId = typeItr.next();
            oidList = oidMap.get(typeId);
            if (oidList == null) {
                System.err.println("      Did not find oid map for type " + typeId);
            } else {
                System.err.println("      Found oid map for type " + typeId);
            }
        }
    }
    
    /**
     * Check that this principal reference is in the reverse lookup list.
     * @param userPrinciple
     */
    private void checkReverseLookup(WTPrincipalReference userPrinciple) {
        HashMap<TypeIdentifier, Object> principalTypeMap = getLocalCachedPrincipalTypeMap(userPrinciple);
        System.err.println("------ doIntegrityCheck: check reverse lookup");
        if (principalTypeMap == null) {
            System.err.println("      Principal type map is null");
            return;
        }
        Iterator<TypeIdentifier> typeItr = principalTypeMap.keySet().iterator();
        List<WTPrincipalReference> principals = null;
        while (typeItr.hasNext()) {
            TypeIdentifier typeId = typeItr.next();
            principals = reverseLookup.get(typeId);

            // This assumes a reverse lookup list exists for every cached type, and it throws
            // NullPointerException when one is missing.
            if (principals.contains(userPrinciple)) {
                System.err.println("      Found principal reference in reverse lookup for type " + typeId);
            } else {
                System.err.println("      *ERROR* did Not find principal reference in reverse lookup for type " + typeId);
            }
        }
    }

    /**
     * Do integrity check on the current  principals in the method server cache.
     */
    private void doIntegrityCheck() {
        // The check runs only in a method server. It assumes every key in the cache is a
        // WTPrincipalReference.
        if ( RemoteMethodServer.ServerFlag){
            Iterator itr = getKeys();
            while (itr.hasNext()) {
                WTPrincipalReference key = (WTPrincipalReference) itr.next();
                System.err.println("---------------- doIntegrityCheck: for principal ("+key+")--------------");
                // check parent group map
                checkParentGroupMap(key);  
                // check Oid for all types
                checkTypeOidCache(key);
                // check reverse lookup table
                checkReverseLookup(key);
            }   
        }
    }

    /**
     * Prints the cache and the ReverseLookup
     */
    @Override
    protected void showCache() {
        try {
            System.out.println("--------------------------- Cache content -------------------------------------");
            super.showCache();
            System.out.println("--------------------------- ReverseLookup content ----------------------------------");
            Iterator<TypeIdentifier> keys = reverseLookup.keySet().iterator();
            while (keys.hasNext()) {
                TypeIdentifier type = keys.next();
                System.out.println("   TypeIdentifier: " + type + ", has the following associated principals");
                ArrayList<WTPrincipalReference> principals = reverseLookup.get(type);
                Iterator<?> itr = principals.iterator();
                WTPrincipalReference reference = null;
                while (itr.hasNext()) {
                    reference = (WTPrincipalReference) itr.next();
                    System.out.println("   ---- " + reference + ", 'cached' parent group " + 
                        (parentGroupMap.get(reference)==null?"not found":"found"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }    
    
    /**
     * @see wt.access.agreement.cache.AgreementCache#setLogLevel
     */
    @Override
    public void setLogLevel(Level logLevel) {
        logger.setLevel(logLevel);
        authorizationAgreementOidCache.setLogLevel(logLevel);
        agreementMetaDataCache.setLogLevel(logLevel);
    }    

    /**
     * Get all AuthorizationAgreement OIDs associated with this PrincipalReference.
     */
    @Override
    public Map<TypeIdentifier, List<ObjectIdentifier>> getPrincipalAgreements(WTPrincipalReference principal) {
        if (principal == null) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.getPrincipalAgreements("+ 
                principal + ") called");   
        }   
        
        try {
            lock.lock();
            // The oid map is returned only while the parent group map is unchanged. Otherwise the
            // principal is removed and an empty map is returned, never null.
            if (validateParentGroupMap(principal, getCachedParentGroupMap(principal))) {
                // only return the cached oids while the parent group map for this principal has not changed
                return authorizationAgreementOidCache.getPrincipalAgreements(principal);
            }
        } finally {
            lock.unlock();
        }

        // return empty map
        return new HashMap<TypeIdentifier, List<ObjectIdentifier>>();
    }

    /**
     * Get all AuthorizationAgreement OIDs associated with this PrincipalReference limited by the types passed in the List.
     */
    @Override
    public Map<TypeIdentifier, List<ObjectIdentifier>> getPrincipalAgreements(WTPrincipalReference principal,
        List<TypeIdentifier> types) {
        if ( principal == null || types == null ) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.getPrincipalAgreements("+ 
                principal + ", List<TypeIdentifier>) called");   
        }
        
        try {
            lock.lock();
            if (validateParentGroupMap(principal, getCachedParentGroupMap(principal))) {
                return authorizationAgreementOidCache.getPrincipalAgreements(principal, types);
            }
        } finally {
            lock.unlock();
        }
         return new HashMap<TypeIdentifier, List<ObjectIdentifier>>();
    }  
    
    /**
     * Remove all AuthorizationAgreement ObjectIdentifiers for this principal
     */
    @Override
    public void removePrincipalAgreements(WTPrincipalReference principal) {
        if ( principal == null ) {
            throw new IllegalArgumentException("null argument passed");
        }
        
        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removePrincipalAgreements("+ 
                principal + ") called");   
        }
        try {
            lock.lock();
            authorizationAgreementOidCache.removePrincipalAgreements(principal);
        } finally {
            lock.unlock();
        }
    }
   
    /**
     * Return the agreement meta data entry for the passed AuthorizationAgreementId.
     */
    @Override
    public AgreementMetaDataCacheEntry getAgreementMetaData( ObjectIdentifier id) {
        if ( id == null ) {
            throw new IllegalArgumentException("null argument passed");
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.getAgreementMetaData("+ 
                id + ") called");   
        }
        try {
            lock.lock();
            return agreementMetaDataCache.getAgreementMetaData(id);
        } finally {
            lock.unlock();
        }
    } 
    
    /**
     * Put a AgreementMetaDataCacheEntry to the cache. 
     */
    @Override
    public void putAgreementMetaData(ObjectIdentifier agreementOid, AgreementMetaDataCacheEntry agreementMetaData) throws WTException {
        if ( agreementOid == null || agreementMetaData == null) {
            throw new IllegalArgumentException("null argument passed");
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.putAgreementMetaData("+ 
                agreementOid + ", " + agreementMetaData +") called");   
        }
        try {
            lock.lock();
            agreementMetaDataCache.putAgreementMetaData( agreementOid, agreementMetaData);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Build an AgreementMetaDataCacheEntry for the agreement and put it to the cache.
     */
    public void putAgreementMetaData(AuthorizationAgreement authAgree, Map<Long,AgreementMetaDataCacheAuthVersionRange> masterToAuthVersionIdMap) throws WTException {
        if ( authAgree == null || masterToAuthVersionIdMap == null) {
            throw new IllegalArgumentException("null argument passed");
        }

        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.putAgreementMetaData("+ 
                authAgree + ", Map<Long, AgreementMetaDataCacheAuthVersionRange>) called");
        }    

        // The oid is taken before the lock is acquired, so the persistence lookup runs outside the
        // critical section.
        ObjectIdentifier agreementOid = PersistenceHelper.getObjectIdentifier(authAgree);

        AgreementMetaDataCacheEntry agreementMetaData = new AgreementMetaDataCacheEntry( authAgree, masterToAuthVersionIdMap );

        try {
            lock.lock();
            agreementMetaDataCache.putAgreementMetaData( agreementOid, agreementMetaData);
        } finally {
            lock.unlock();
        }
    }
    
    private void removeAgreementMetaDataForMasters( Set<Long> masters ) {
        if ( masters == null ) {
            throw new IllegalArgumentException("null argument passed");
        }                

        if ( logger.isDebugEnabled() ) {
            logger.debug(">> AuthorizationAgreementCache.removeAgreementMetaDataForMasters("+ 
                masters + ") called");  
        }

        try {
            lock.lock();
            agreementMetaDataCache.removeAgreementMetaDataForMasters( masters );
        } finally {
            lock.unlock();
        }
    }
    
    @Override
    public void lock() {
        // The caller must pair this with unlock() on the same thread. A ReentrantLock held by
        // another thread throws IllegalMonitorStateException on unlock.
        lock.lock();
    }
    
    @Override
    public void unlock() throws IllegalMonitorStateException {
        lock.unlock();
    }    
}
