package wt.build;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import wt.epm.util.log.EPMLogger;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectVector;
import wt.fc.ObjectVectorIfc;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.method.MethodContext;
import wt.occurrence.OccurrenceableLink;
import wt.occurrence.UsesOccurrence;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.vc.config.ConfigSpec;

/**
 * The StandardBuildService class is the service used to build data items.
 * It contains methods for performing build operations.
 */
public class StandardBuildService extends StandardManager implements BuildService, Serializable {
    /**
     * Cache state lives only in the current MethodContext under "StandardBuildService." keys. The
     * service holds no per-call fields, so each context has its own caches.
     */
    private static final EPMLogger logger = EPMLogger.getLogger(StandardBuildService.class);
    
    /**
     * For the given collection of non-bulk BuildableLinks, add each link to the various
     * caches necessary to flag the BuildableLink as nonbuildable.
     * @param nonBulkBuildableLinks WTCollection
     */
    void cacheAsNonBuildableLink(WTCollection nonBulkBuildableLinks) throws WTException {
        if(logger.isTraceEnabled())
            logger.trace(" Entering cacheAsNonBuildableLink with " + nonBulkBuildableLinks);
        
        // All four caches must already be in the current MethodContext. Their values are used
        // without a null check, so a missing one fails when it is first used.
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");
        Hashtable builtLinksCacheParent2Child = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCacheParent2Child");
        Hashtable otherBuildableLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");
        Hashtable otherLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableLinksCache");
        
        // The first pass takes each link out of the built and other-buildable caches. The second
        // pass adds it to the non-buildable cache, so each link ends in only that cache.
        Iterator iterator = nonBulkBuildableLinks.persistableIterator();
        while(iterator.hasNext()) {
            BuildableLink buildableLink = (BuildableLink) iterator.next();
            
            Persistable child = buildableLink.getPersistable();
            Persistable parent = buildableLink.getRoleAObject();
            BuildReference nonBulkItemTarget = buildableLink.getSourceIdentification();
            // Only links with a source identification are keyed in the built cache by parent and
            // reference. Links without one skip the lookup and keep their built mark.
            if(nonBulkItemTarget != null) {
                String cachedLinksKey = getKey(buildableLink.getRoleAObjectId(), nonBulkItemTarget);
                WTHashSet cachedLinks = (WTHashSet) builtLinksCache.get(cachedLinksKey);
                if(cachedLinks != null) {
                    cachedLinks.remove(buildableLink);
                    // Dropping the emptied set keeps the rule that a key in the built cache always
                    // maps to at least one link. getBuiltLink depends on that.
                    if(cachedLinks.isEmpty()) {
                        builtLinksCache.remove(cachedLinksKey);
                    }
                }
                // Clear the built mark on this link.
                BuildHelper.markAsBuilt((BuildableLink)buildableLink, null);
            }
            
            Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
            Long childObjectId  = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
            // The key is the parent's id digits followed directly by the child's id digits, with
            // no separator; parent 12 and child 345 give "12345". getBuiltLinks, getCandidateLinks
            // and getNonBuildableLinks build the same string, so all four must change together.
            String parentChildId = "" + parentObjectId + childObjectId;
            ObjectVectorIfc otherBuildableLinks = (ObjectVectorIfc) otherBuildableLinksCache.get(parentChildId);
            if(otherBuildableLinks != null)
                otherBuildableLinks.removeElement(buildableLink);
            
            // The parent-to-child set is removed once empty, like the set keyed by parent and
            // reference.
            WTCollection builtLinks = (WTHashSet) builtLinksCacheParent2Child.get(parentChildId);
            if(builtLinks != null) {
                builtLinks.remove(buildableLink);
                if(builtLinks.isEmpty()) {
                    builtLinksCacheParent2Child.remove(parentChildId);
                }
            }
        }

        iterator = nonBulkBuildableLinks.persistableIterator();
        while(iterator.hasNext()) {
            BuildableLink buildableLink = (BuildableLink) iterator.next();

            Persistable child = (Persistable) buildableLink.getPersistable();
            Persistable parent = (Persistable) buildableLink.getRoleAObject();

            Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
            Long childObjectId  = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
            String parentChildId = "" + parentObjectId + childObjectId;
            ObjectVectorIfc otherNonBuildableLinks = (ObjectVectorIfc) otherLinksCache.get(parentChildId);
            // The vector is created on first use. Because it is a vector, caching the same link
            // twice stores it twice.
            if(otherNonBuildableLinks == null) {
                otherNonBuildableLinks = new ObjectVector();
                otherLinksCache.put(parentChildId, otherNonBuildableLinks);
            }
            otherNonBuildableLinks.addElement((BuildableLink) buildableLink);
        }

        if(logger.isDebugEnabled()) {
            logger.debug("builtLinksTable = " + builtLinksCache);
            logger.debug("otherLinksTable = " + otherBuildableLinksCache);
            logger.debug("otherNonBuildableLinksTable = " + otherLinksCache);
        }

        if(logger.isTraceEnabled())
            logger.trace("leaving cacheAsNonBuildableLink");
    }
    
    /**
     * Query for a collection of BuildableLinks that have not been marked to indicate that they were
     * built by either this application or another.
     * @return A collection of BuildableLinks that have not been built.
     */
    @Override
    public WTCollection getUnusedBuildableLinks() throws WTException {
        if(logger.isTraceEnabled())
            logger.trace("Entering getUnusedBuildableLinks");
        
        // The built-links cache must already exist in the context. Unlike getBuiltLink, there is
        // no null check here.
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");
        Enumeration e = builtLinksCache.elements();
        // A hash set is used, so a link found in both caches is returned only once.
        WTCollection unusedLinks = new WTHashSet();
        while(e.hasMoreElements()) {
            WTHashSet links = (WTHashSet) e.nextElement();
            for(Iterator iterator = links.persistableIterator(); iterator.hasNext(); ) {
                BuildableLink tempLink = (BuildableLink) iterator.next();
                // Links in the built cache are judged by their source identification. Links in the
                // other-buildable cache are judged by their built mark.
                if(!tempLink.getSourceIdentification().isBuiltByApplication())
                    unusedLinks.add(tempLink);
            }
        }
        
        Hashtable otherBuildableLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");
        e = otherBuildableLinksCache.elements();
        while(e.hasMoreElements()) {
            ObjectVector otherLinks = (ObjectVector) e.nextElement();
            
            for(Iterator iterator = otherLinks.getVector().listIterator(); iterator.hasNext(); ) {
                BuildableLink tempLink = (BuildableLink) iterator.next();
                if(!BuildHelper.isMarkedAsBuilt(tempLink))
                    unusedLinks.add(tempLink);
            }
        }
        
        if(logger.isTraceEnabled())
            logger.trace("leaving getUnusedBuildableLinks with unusedLinks = " + unusedLinks);
        
        return unusedLinks;
    }

    /**
     * Query for a collection of BuildableLinks between a parent and a child BuildableObject that
     * have been marked as built.  Only links deemed to be marked as built are returned in the result.
     * @param parent BuildableObject containing the link in the roleA position.
     * @param child BuildableObject containing the link in the roleB position.
     * @return A collection of BuildableLink objects that have been marked as built.
     * @throws WTException
     */
    @Override
    public QueryResult getBuiltLinks(Persistable parent, Persistable child) throws WTException {
        if(logger.isTraceEnabled())
            logger.trace("Entering getBuiltLinks with parent = " + parent + " child = " + child);
        
        Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
        Long childObjectId = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
        String parentChildId = "" + parentObjectId + childObjectId;
        
        ObjectVector result = new ObjectVector();
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCacheParent2Child");
        // This reads the parent-to-child built cache, not the cache keyed by parent and reference.
        // A pair with no entry yields an empty result.
        WTCollection builtLinks = (WTHashSet) builtLinksCache.get(parentChildId);
        
        if(builtLinks != null) {
            Iterator iterator = builtLinks.persistableIterator();
            while(iterator.hasNext()) {
                BuildableLink link = (BuildableLink) iterator.next();
                if(BuildHelper.isMarkedAsBuilt(link))
                    result.addElement(link);
            }
        }
        
        if(logger.isTraceEnabled())
            logger.trace("Leaving getBuiltLinks with result = " + result);
        
        return new QueryResult(result);
    }
    
    /**
     * Query for a collection of BuildableLinks between a parent and a child that have not been
     * marked as built.
     * @param parent BuildableObject containing the link in the roleA position.
     * @param child BuildableObject containing the link in the roleB position.
     * @return A collection of BuildableLink objects that have not been marked as built.
     * @throws WTException
     */
    @Override
    public QueryResult getCandidateLinks(Persistable parent, Persistable child) throws WTException {
        ObjectVector result = new ObjectVector();
        
        Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
        Long childObjectId = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
        String parentChildId = "" + parentObjectId + childObjectId;
        
        Hashtable otherBuildableLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherBuildableLinksCache");
        // A pair with no entry, or with an empty vector, yields an empty result. Links whose built
        // mark is set are left out.
        ObjectVectorIfc internalResults = (ObjectVectorIfc) otherBuildableLinksCache.get(parentChildId);
        if(internalResults != null) {
            for(Iterator iterator = internalResults.getVector().listIterator(); iterator.hasNext(); ) {
                BuildableLink link = (BuildableLink) iterator.next();
                if(!BuildHelper.isMarkedAsBuilt(link))
                    result.addElement(link);
            }
        }
        
        return new QueryResult(result);
    }

    /**
     * Query for a collection of BuildableLinks between a parent and a child that were cached as
     * non-buildable and have not been marked as built.
     *    
     * @param parent BuildableObject containing the link in the roleA position.
     * @param child BuildableObject containing the link in the roleB position.
     * @return A collection of BuildableLinks that are not for this application.
     * @throws WTException
     */
    @Override
    public QueryResult getNonBuildableLinks(Persistable parent, Persistable child) throws WTException {
        ObjectVector result = new ObjectVector();
        
        Long parentObjectId = new Long(PersistenceHelper.getObjectIdentifier(parent).getId());
        Long childObjectId = new Long(PersistenceHelper.getObjectIdentifier(child).getId());
        String parentChildId = "" + parentObjectId + childObjectId;
        
        Hashtable otherNonBuildableLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableLinksCache");
        // A link cached as non-buildable drops out of this result once it is marked as built, even
        // though it stays in the cache.
        ObjectVectorIfc internalResults = (ObjectVectorIfc) otherNonBuildableLinksCache.get(parentChildId);
        if(internalResults != null) {
            for(Iterator iterator = internalResults.getVector().listIterator(); iterator.hasNext(); ) {
                BuildableLink link = (BuildableLink) iterator.next();
                if(!BuildHelper.isMarkedAsBuilt(link))
                    result.addElement(link);
            }
        }
        
        return new QueryResult(result);
    }
    
    /**
     * Build a collection of BuildTarget objects.
     * @param targets BuildTarget[]
     * @param configSpec The Configuration Specification for which to find applicable rules.
     * @return QueryResult containing results in the same order as input targets
     * @throws NoRulesToBuildException
     * @throws WTException
     */
    @Override
    public QueryResult buildTarget(BuildTarget[] targets, ConfigSpec configSpec) 
                                          throws WTException, NoRulesToBuildException {
        
        // Delegates to the collection form, then rebuilds the array order. A target that appears
        // twice in the array is looked up twice and appears twice in the result.
        WTValuedMap valuedMap = buildTarget(
                        new WTArrayList(Arrays.asList(targets)), configSpec);
        Vector unsortedTargets = new Vector();
        for (int i = 0; i < targets.length; i++) {
            unsortedTargets.addElement(valuedMap.getPersistable(targets[i]));
        }
        
        return new QueryResult(new ObjectVector(unsortedTargets));
    }
    
    /**
     * Build all BuildTargets for the given collection of BuildSource objects.
     * @param sources BuildSource[]
     * @param configSpec The Configuration Specification for which to find applicable rules.
     * @return QueryResult containing BuildTargets that are built using input sources.
     * @throws NoRulesToBuildException
     * @throws WTException
     */
    @Override
    public QueryResult buildTargetsForSource(BuildSource[] sources, ConfigSpec configSpec) 
                                          throws WTException, NoRulesToBuildException {
        
        // The set merges duplicate sources, and the result order is not tied to the order of the
        // array.
        WTSet sourceSetOfBuildSource = new WTHashSet(Arrays.asList(sources));
        return buildTargetsForSource(sourceSetOfBuildSource, configSpec);
    }
    
    /**
     * For the specified targetParent and buildReference, retrieve the specified BuildableLink.
     * @param targetParent BuildTarget
     * @param buildReference BuildReference
     * @return BuildableLink 
     */
    @Override
    public BuildableLink getBuiltLink(BuildTarget targetParent, BuildReference buildReference) 
                                                                       throws WTException {
        if(logger.isTraceEnabled())
            logger.trace("Entering getBuiltLink with targetParent = " + targetParent +
                            " buildReference = " + buildReference);
        
        BuildableLink result = null;
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");
        
        // When no built-links cache is in the current context, this returns null instead of
        // failing.
        if(builtLinksCache != null) {
            ObjectIdentifier targetParentId = PersistenceHelper.getObjectIdentifier(targetParent);
            String cachedLinksKey = getKey(targetParentId, buildReference);
            WTHashSet cachedLinks = (WTHashSet) builtLinksCache.get(cachedLinksKey);
            
            if(logger.isDebugEnabled())
                logger.debug("builtLinks = " + cachedLinks);
            
            if(cachedLinks != null) {
                // Sets under this key are never left empty by cacheAsNonBuildableLink. An empty
                // set here would reach the final fallback, which calls next() on an empty
                // iterator.
                if(cachedLinks.size() == 1) 
                    result = (BuildableLink) cachedLinks.persistableIterator().next();
                else {
                    // More than one link is cached; prefer one not built by the application.
                    
                    // First, see if there are any without an occurrence.
                    for(Iterator iterator = cachedLinks.persistableIterator(); iterator.hasNext(); ) {
                        // The preference is: first a link not built by the application that has no
                        // built occurrences, then any link not built by the application, then
                        // whatever comes first. Given L1 built by the application, L2 not built
                        // but with occurrences, and L3 not built without occurrences, L3 is
                        // returned.
                        BuildableLink tempLink = (BuildableLink) iterator.next();
                        if(!BuildHelper.isBuiltByApplication(tempLink)) {
                            // Every cached link must also be an OccurrenceableLink, or this cast
                            // fails.
                            if(getBuiltOccurrences((OccurrenceableLink) tempLink).isEmpty()) {
                                result = tempLink;
                                break;
                            }
                        }
                    }
                    
                    // If this fails, take any link not built by the application.
                    if(result == null) {
                        for(Iterator iterator = cachedLinks.persistableIterator(); iterator.hasNext(); ) {
                            BuildableLink tempLink = (BuildableLink) iterator.next();
                            if(!BuildHelper.isBuiltByApplication(tempLink)) {
                                result = tempLink;
                                break;
                            }
                        }
                    }
                    
                    // Otherwise fall back to the first cached link.
                    if(result == null)
                        result = (BuildableLink) cachedLinks.persistableIterator().next();
                }
            }
        }
        if(logger.isTraceEnabled())
            logger.trace("Leaving getBuiltLink with buildableLink = " + result);
            
        return result;
    }
    
    /**
     * For the specified targetParent and buildReference, retrieve the BuildableLink that is or is not
     * for a bulk association.
     * @param targetParent BuildTarget
     * @param buildReference BuildReference
     * @param isBulkAssociation boolean - true means to get the link for bulk association.
     * @return BuildableLink 
     */
    @Override
    public BuildableLink getBuiltLink(BuildTarget targetParent, BuildReference buildReference,
                                             boolean isBulkAssociation) throws WTException {

        if(logger.isTraceEnabled())
            logger.trace("Entering getBuiltLink with targetParent = " + targetParent +
                            " buildReference = " + buildReference + " bulkItem = " + isBulkAssociation);
        
        WTCollection cachedLinks;
        BuildableLink result = null;
        Hashtable builtLinksCache = (Hashtable) MethodContext.getContext().get("StandardBuildService.BuiltLinksCache");
        
        if(builtLinksCache != null) {
            ObjectIdentifier targetParentId = PersistenceHelper.getObjectIdentifier(targetParent);
            String cachedLinksKey = getKey(targetParentId, buildReference);
            cachedLinks = (WTHashSet) builtLinksCache.get(cachedLinksKey);
            if(logger.isDebugEnabled())
                logger.debug("key = " + cachedLinksKey + " builtLinks = " + cachedLinks);
            
            if(cachedLinks != null) {
                // Returns the first link whose bulk flag matches the request, with no preference
                // for how it was built. Returns null when none matches.
                for(Iterator iterator = cachedLinks.persistableIterator(); iterator.hasNext(); ) {
                    // Every cached link must be an OccurrenceableLink for this cast to succeed.
                    OccurrenceableLink tempLink = (OccurrenceableLink) iterator.next();
                    if(isBulkAssociation) {
                        if(BuildServiceUtility.isLinkForBulkItem(tempLink)) {
                            result = (BuildableLink) tempLink;
                            break;
                        }
                    } else {
                        if(!BuildServiceUtility.isLinkForBulkItem(tempLink)) {
                            result = (BuildableLink) tempLink;
                            break;
                        }
                    }
                }
            }
        }

        if(logger.isTraceEnabled())
            logger.trace("Leaving getBuiltLink with buildableLink = " + result);
        
        return result;
    }
    
    /**
     * Moves an occurrence into the built cache and records its data for saving. It always returns
     * a result holding just the given occurrence.
     */
    @Override
    public QueryResult saveUsesOccurrenceAndData(UsesOccurrence occ, WTCollection occData) throws WTException {
        if(logger.isTraceEnabled())
            logger.trace("Entering saveUsesOccurrenceAndData with occurrence = " + occ +
                            " occurrenceData = " + occData);
        
        HashMap builtOccsMap = (HashMap) MethodContext.getContext().get("StandardBuildService.BuiltCache");
        HashMap otherBuildableOccsMap = (HashMap) MethodContext.getContext().get("StandardBuildService.OtherBuildableOccsCache");
        HashMap otherNonBuildableOccsMap = (HashMap) MethodContext.getContext().get("StandardBuildService.OtherNonBuildableOccsCache");
        
        if(logger.isDebugEnabled()) {
            logger.debug("builtOccurrences = " + builtOccsMap);
            logger.debug("otherBuildableOccurrences = " + otherBuildableOccsMap);
            logger.debug("otherNonBuildableOccurrences = " + otherNonBuildableOccsMap);
        }
        
        // First, put a non-persistent occurrence in the builtOccurrences.
        if(!PersistenceHelper.isPersistent(occ) && occ instanceof BuildableOccurrence) {
            // A non-persistent occurrence has no link id yet, so it is filed under the id of its
            // context reference key. That key must be an ObjectIdentifier.
            Long proxyId = new Long(((ObjectIdentifier) occ.getContextReference().getKey()).getId());
            WTCollection builtOccurrences = (WTCollection) builtOccsMap.get(proxyId);
            if(builtOccurrences == null) {
                builtOccurrences = new WTHashSet();
                builtOccsMap.put(proxyId, builtOccurrences);
            }
            builtOccurrences.add(occ);
            
            if(logger.isDebugEnabled())
	        logger.debug("parentId = " + proxyId + " occs = " + builtOccurrences);
        }
        
        // Now, remove the occurrence from the otherBuildableOccurrences, if it's there.
        boolean found = false;
        if(logger.isDebugEnabled())
            logger.debug("removing occurrence from OTHERBUILDABLEOCCSCACHE");
            
        if(PersistenceHelper.isPersistent(occ) && occ instanceof BuildableOccurrence) {
            // Persistent occurrences are filed in the other caches under their link's id, not
            // their own id.
            Long oid = new Long(PersistenceHelper.getObjectIdentifier(occ.getLink()).getId());
            ObjectVectorIfc occurrencesVector = (ObjectVectorIfc) otherBuildableOccsMap.get(oid);
            
            if(logger.isDebugEnabled())
                logger.debug("oid = " + oid);
            
            if(occurrencesVector != null) {
                if(logger.isDebugEnabled())
                    logger.debug(" occurrencesVector = " + occurrencesVector.getVector());
                
                for(Iterator iterator = occurrencesVector.getVector().listIterator(); iterator.hasNext();) {
                    BuildableOccurrence bo = (BuildableOccurrence) iterator.next();
                    
                    if(logger.isDebugEnabled())
                        logger.debug("bo = " + bo);
                    
                    if(PersistenceHelper.isEquivalent(bo, occ)) {
                        // Removing through the iterator keeps the traversal valid. The break means
                        // only the first equivalent occurrence is removed.
                        iterator.remove();
                        found = true;
                        break;
                    }
                }
                
                
                // If we found the occurrence, then put it in the builtCache.
                if(found) {
                    // A persistent occurrence enters the built cache only if it was found in one
                    // of the other caches. One found in neither is not added here.
                    Long proxyId = new Long(((ObjectIdentifier) occ.getContextReference().getKey()).getId());
                    WTCollection builtOccurrences = (WTCollection) builtOccsMap.get(proxyId);
                    if(builtOccurrences == null) {
                        builtOccurrences = new WTHashSet();
                        builtOccsMap.put(proxyId, builtOccurrences);
                    }
                    builtOccurrences.add(occ);
                    
                    if(logger.isDebugEnabled())
                        logger.debug("parentId = " + proxyId + " occs = " + builtOccurrences);
                }
            } 
        }
        
        // Now, remove the occurrence from the otherNonBuildableOccurrences, if it's there.
        found = false;
        // This search does not depend on the previous one. An occurrence found in both caches is
        // added to the same built set twice, which keeps it once.
        if(logger.isDebugEnabled())
            logger.debug("removing occurrence from OTHERNONBUILDABLEOCCSCACHE");
            
        if(PersistenceHelper.isPersistent(occ) && occ instanceof BuildableOccurrence) {
            Long oid = new Long(PersistenceHelper.getObjectIdentifier(occ.getLink()).getId());
            // In this cache the values are hash sets, while in the other-buildable cache they are
            // vectors.
            WTCollection subsumableOccurrences = (WTHashSet) otherNonBuildableOccsMap.get(oid);
            if(logger.isDebugEnabled())
                logger.debug("oid = " + oid + " subsumableOccurrences = " + subsumableOccurrences);
            
            if(subsumableOccurrences != null) {
                for(Iterator iterator = subsumableOccurrences.persistableIterator(); iterator.hasNext();) {
                    BuildableOccurrence bo = (BuildableOccurrence) iterator.next();
                    
                    if(logger.isDebugEnabled())
                        logger.debug("bo = " + bo);
                    
                    if(PersistenceHelper.isEquivalent(bo, occ)) {
                        iterator.remove();
                        found = true;
                        break;
                    }
                }
                
                // If we found the occurrence, then put it in the builtCache.
                if(found) {
                    Long proxyId = new Long(((ObjectIdentifier) occ.getContextReference().getKey()).getId());
                    WTCollection builtOccurrences = (WTCollection) builtOccsMap.get(proxyId);
                    if(builtOccurrences == null) {
                        builtOccurrences = new WTHashSet();
                        builtOccsMap.put(proxyId, builtOccurrences);
                    }
                    builtOccurrences.add(occ);
                    
                    if(logger.isDebugEnabled())
                        logger.debug("parentId = " + proxyId + " occs = " + builtOccurrences);
                }
            }
        }

        // Now, remove the occurrence from the occurrencesToSave (if it's there) and add it in again with new data.
        WTKeyedHashMap occurrencesToSaveMap = (WTKeyedHashMap) MethodContext.getContext().get("StandardBuildService.OccurrencesToSave");
        // Removing first and then putting means a repeated call replaces the earlier data. Both
        // maps stay keyed by the same occurrence and hold the same data.
        occurrencesToSaveMap.remove(occ);
        WTKeyedHashMap usesOccurrencesDataMap = (WTKeyedHashMap) MethodContext.getContext().get("StandardBuildService.UsesOccurrencesData");
        usesOccurrencesDataMap.remove(occ);
        
        // The save map holds the occurrence together with its data, so a later save pass has both
        // from one entry.
        Object pair[] = new Object[] {occ, occData};
        occurrencesToSaveMap.put(occ, pair);
        usesOccurrencesDataMap.put(occ, occData);
        
        if(logger.isDebugEnabled())
            logger.debug("occurrencesToSave = " + occurrencesToSaveMap);
        
        QueryResult qr = new QueryResult();
        qr.getObjectVectorIfc().addElement(occ);
        return qr;
    }
    
    /**
     * Get the WTCollection of data objects that corresponds to a UsesOccurrence.
     * @param occ UsesOccurrence
     */
    @Override
    public WTCollection getUsesOccurrenceData(UsesOccurrence occ) throws WTException {
        WTKeyedHashMap occurrencesDataToSave = (WTKeyedHashMap) MethodContext.getContext().get("StandardBuildService.UsesOccurrencesData");
        // Returns the data from the most recent save of this occurrence in the current context.
        return (WTCollection) occurrencesDataToSave.get(occ);
    }
}
