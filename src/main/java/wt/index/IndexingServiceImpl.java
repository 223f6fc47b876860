/*
 * Indexes collections and removes index entries, either running the work at once or, when
 * IndexConstants.USE_QUEUE is set, adding entries to a ProcessingQueue as the administrator
 * principal. A queued entry names a static method that later does the work: updateIndexer and
 * deleteAttachments are reached through StandardIndexPolicyManager, and removeFromIndexer is
 * reached on this class. updateIndexer calls processIndexRequest through
 * IndexPolicyHelper.manager. processIndexRequest gathers the Indexable objects, filters them
 * through the indexing rules and passes the rest to an IndexServiceDelegate. It returns a map with
 * "FailedCollection" and "Exception", which updateIndexer turns into log lines and, for
 * non-refresh requests, a thrown exception.
 */
package wt.index;

import java.beans.PropertyVetoException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import wt.content.ApplicationData;
import wt.content.ContentHelper;
import wt.content.ContentHolder;
import wt.content.ContentServerHelper;
import wt.content.FormatContentHolder;
import wt.fc.ObjectReference;
import wt.fc.Persistable;
import wt.fc.ReferenceFactory;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.RefreshSpec;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.log4j.LogR;
import wt.org.WTPrincipal;
import wt.queue.ProcessingQueue;
import wt.session.SessionContext;
import wt.session.SessionHelper;
import wt.session.SessionServerHelper;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class IndexingServiceImpl {

	private static final String RESOURCE = "wt.index.indexResource";
    private static final Logger indexLogger = LogR.getLogger(IndexingServiceImpl.class.getName());

    /**
     * Static, so instance methods and the static queue targets share one factory; each use asks it
     * for a delegate rather than keeping one.
     */
    private static IndexServiceDelegateFactory delegateFactory = new IndexServiceDelegateFactory();
    /**
     * Administrator principal, resolved once by getPrincipal and then reused by every method that
     * switches the effective principal to add queue entries.
     */
    private WTPrincipal principal ;
    private static ReferenceFactory referenceFactory;
    private IndexingPolicyServiceImpl indexingPolicyService;

    static {
        referenceFactory = new ReferenceFactory();
    }

    public IndexingServiceImpl(IndexingPolicyServiceImpl indexingPolicyService){
    	this.indexingPolicyService = indexingPolicyService;
    }

    /**
     * Resolves the administrator on first use and caches it. If the session manager has none, it
     * throws IndexPolicyException with message key "3" from RESOURCE, so a null principal is never
     * returned.
     */
    public WTPrincipal getPrincipal() throws IndexPolicyException, WTException {
        if(principal == null) {
            principal = SessionHelper.manager.getAdministrator();
            if(principal == null)
                throw new IndexPolicyException(null, RESOURCE, "3", null);
        }
        return principal;
    }

    /**
     * Does nothing while indexing is disabled. With the queue it splits the collection into
     * batches of BULK_INDEX_SIZE. For example, with 250 objects and a batch size of 100, three
     * entries are added for [0,100), [100,200) and [200,250).
     */
    public void index(WTCollection workflowWTCollection, String libraryName, boolean isComplete, boolean refreshCollection) throws WTException {

    	if (IndexConstants.INDEX_ENABLED) {
		    principal = getPrincipal();
		    if (!IndexConstants.USE_QUEUE) {
		        updateIndexer(workflowWTCollection, libraryName, isComplete, refreshCollection);
		    } else {
		        // These types must match the static updateIndexer(WTCollection, String, Boolean,
		        // Boolean) that the queue entry names; the boolean arguments are boxed into the
		        // parameters array to fit.
		        Class[] types = { WTCollection.class, String.class, Boolean.class, Boolean.class };
		        // Entries are added as the administrator. The previous effective principal is
		        // restored in finally, even when adding an entry throws.
		        WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(principal);
		        int start = 0, end, size = workflowWTCollection.size();
		        // Copied into a WTArrayList so that batches can be cut by position with subList.
		        WTArrayList arrayList = new WTArrayList(workflowWTCollection);
		        try {
		            while (start < size) {
		                end = start + IndexConstants.BULK_INDEX_SIZE;
		                // Clamps the last batch so that subList never runs past the end of the
		                // collection.
		                if (end > size)
		                    end = size;
		                WTArrayList subList = new WTArrayList();
		                subList.addAll(arrayList.subList(start, end));
		                start = start + IndexConstants.BULK_INDEX_SIZE;
		                try {
		                    // Each batch is marked to serialize in deflated form before it is
		                    // stored as a queue parameter.
		                    subList.setDeflatedOnSerialization(true);
		                } catch (WTPropertyVetoException e) {
		                    throw new WTException(e);
		                }
		                Object[] parameters = { subList, libraryName, isComplete, refreshCollection };

		                // The queue is chosen from the refreshCollection and isComplete flags, so
		                // requests with different flags can go to different queues.
		                ProcessingQueue indexQueue = IndexQueueController.getQueue(refreshCollection, isComplete);
		                indexQueue.addEntry(principal, "updateIndexer", StandardIndexPolicyManager.class.getName(), types, parameters);
		            }
		        } catch (WTException e) {
		            indexLogger.error("Error processing collection", e);
		            throw e;
		        } finally {
		            SessionContext.setEffectivePrincipal(currentPrincipal);
		        }
		    }
		}
    }

    /**
     * Static so that queue entries can call it by name. It logs the outcome of each reference,
     * using "All" when libraryName is null. When refreshCollection is false and the request
     * reported failures, it throws, wrapping the stored exception if there is one.
     */
    public static void updateIndexer(WTCollection targetCollection, String libraryName, Boolean isComplete, Boolean refreshCollection) throws WTException {

        HashMap hashMap = IndexPolicyHelper.manager.processIndexRequest(targetCollection, libraryName, refreshCollection, isComplete);
        WTCollection failedCollection = (WTCollection) hashMap.get("FailedCollection");
        if (failedCollection.size() > 0) {
            targetCollection.deflate();
            Iterator colIterator = targetCollection.referenceIterator();
            while (colIterator.hasNext()) {
                WTReference objRef = (WTReference) colIterator.next();
                if (failedCollection.contains(objRef))
                    indexLogger.debug("Object " + objRef + " Failed to Index to core '"
                            + (libraryName == null ? "All" : libraryName) + "'");
                else
                    indexLogger.debug("Object " + objRef + " Processed Successfully to core '"
                            + (libraryName == null ? "All" : libraryName) + "'");
            }

        } else {

            Iterator colIterator = targetCollection.referenceIterator();
            while (colIterator.hasNext()) {
                WTReference objRef = (WTReference) colIterator.next();
                indexLogger.debug("Object " + objRef + " Indexed Successfully");
            }
        }
        // Only non-refresh requests turn failures into an exception; refresh requests just log
        // them. For example, if 2 of 10 objects fail, a refresh run logs 2 failures and 8
        // successes and returns normally.
        if (refreshCollection.equals(Boolean.FALSE)) {
            if (failedCollection != null && failedCollection.size() > 0) {
                indexLogger.debug("Found some errors, and the targetCollection size is "
                        + targetCollection.size());
                Exception e = (Exception) hashMap.get("Exception");
                try {
                    targetCollection.setDeflatedOnSerialization(true);
                } catch (WTPropertyVetoException wtpve) {
                    throw new WTException(wtpve);
                }
                if (e != null)
                    throw new WTException(e);
                else
                    throw new WTException("Error processing collection");
            }

        }

    }

    /**
     * Builds the working set from the Indexable members of the target, with ignored types filtered
     * out, plus the Indexable content holders related to the target. Access enforcement is turned
     * off for the whole run. The returned map always holds both keys; "Exception" is null when
     * nothing was caught.
     */
    public HashMap processIndexRequest(WTCollection targetCollection, String libraryName,
        boolean refreshCollection, boolean isComplete) throws WTException {

        WTCollection indexer_collection = new WTArrayList();
        indexer_collection.addAll(targetCollection.subCollection(Indexable.class, true));
        // The ignored-type filter runs before the related content holders are added, so it applies
        // only to the target's own members.
        IndexConstants.filterIgnoredTypes(indexer_collection);

        indexer_collection.addAll(ContentServerHelper.getRelatedContentHolderCollection(targetCollection).subCollection(
                Indexable.class, true));

        HashMap hashMap = new HashMap();
        WTArrayList failed = new WTArrayList();
        Exception e = null; 
        boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
        try {
            // Non-refresh requests reload the collection first; the log message in the empty
            // branch calls this the refresh that removes deletes.
            if (!refreshCollection) {
                RefreshSpec refreshSpec = new RefreshSpec();
                refreshSpec.setDeleteAction(1);
                CollectionsHelper.manager.refresh(indexer_collection, refreshSpec);
            }

            if (indexer_collection.size() > 0) {
                // Despite its name, failed holds the objects that pass the indexing rules. Passing
                // true also removes the objects that have no policy from the index as a side
                // effect.
                failed = (WTArrayList) checkIndexingRule(indexer_collection, libraryName, true);
                IndexServiceDelegate indexServiceDelegate = delegateFactory.getIndexServiceDelegate();
                // isComplete is handed to the delegate as its index-content setting before it
                // indexes.
                indexServiceDelegate.setIndexContent(isComplete);

                if (failed.size() > 0) {
                    indexer_collection = indexServiceDelegate.index(failed, refreshCollection);
                } else {
                    // When no object passes the rules, the empty list becomes the
                    // FailedCollection, so updateIndexer finds size 0 and logs every object as
                    // indexed.
                    indexer_collection = failed;
                    indexLogger.debug("processIndexRequest: no elements in collection after checking indexing rules, completing");
                }
            } else
                indexLogger.debug("processIndexRequest: no elements in collection after refresh to remove deletes, completing");
        } catch (Exception Ex) {
            indexLogger.error("processIndexRequest : IndexingException ", Ex);
            // On an exception, everything that passed the rules (or everything collected, when the
            // rule check was not reached) is reported as failed, together with the caught exception.
            if (failed.size() > 0)
                indexer_collection = failed;
            e = Ex;
        } finally {
            // The finally block restores access enforcement and fills the map on every path, so
            // callers always find both keys.
            SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            hashMap.put("Exception", e);
            hashMap.put("FailedCollection", indexer_collection);
        }
        return hashMap;
    }

    /**
     * The policy service returns a list. Element 0 is the collection that passes the rules, and
     * element 1 is a map from library name to the objects that have no policy there.
     */
    public WTCollection checkIndexingRule(WTCollection targetCollection, String libraryName, boolean removeNoIndexingPolicyObjects)  throws WTException {
        List returnedObjects = indexingPolicyService.checkIndexingRule(targetCollection, libraryName);
        WTCollection indexCollection =  (WTCollection) returnedObjects.get(0);
        if (removeNoIndexingPolicyObjects) {
            processObjectsWithNoIndexingPolicy((Map) returnedObjects.get(1));
        }
		return indexCollection;
    }

    // Objects without an indexing policy are marked and removed from the index, per library
    private void processObjectsWithNoIndexingPolicy(Map<String, List<Persistable>> noPolicyObjects) throws WTException {
        IndexServiceDelegate indexServiceDelegate = delegateFactory.getIndexServiceDelegate();
        for (String libraryName : noPolicyObjects.keySet()) {
            // Each library's no-policy objects are first marked "No Policy" through the delegate
            // and then deleted from that library. For example, three libraries mean three mark
            // calls and three removals.
            indexServiceDelegate.updateIndexerSet(noPolicyObjects.get(libraryName), libraryName, null, "No Policy", null);
            deleteIndex(noPolicyObjects.get(libraryName), libraryName);
        }
    }

    /**
     * Builds one IndexDeleteInfo per object from its reference string and passes the list to
     * removeIndex, which may queue the removal.
     */
    private void deleteIndex(List<Persistable> targetCollection, String libraryName) throws WTException {
        List deleteInfoList = new ArrayList();

        for (int i = 0; i < targetCollection.size(); i++) {
            String referenceString =  referenceFactory.getReferenceString(targetCollection.get(i));
            deleteInfoList.add(new IndexDeleteInfo(referenceString));
        }

        removeIndex(deleteInfoList, libraryName);

    }

    /**
     * Only FormatContentHolder members are handled; without any, an empty list is returned. Each
     * holder yields one entry that carries its object id, plus one entry per content item. For
     * example, two holders with three files each give 8 entries.
     */
    public List<IndexDeleteInfo> getItemsToRemoveIndex(WTCollection targetCollection)
            throws WTException {
        WTCollection formatCollection = targetCollection.subCollection(FormatContentHolder.class);
        List<IndexDeleteInfo> deletedInfoList = new ArrayList<IndexDeleteInfo>();

        if (formatCollection.size() > 0) {

            Iterator formatIterator = formatCollection.persistableIterator();
            // The holders are put into a map keyed 0, 1, 2, ... and passed to getContents in one
            // call. A second pass over the collection then reads each holder's content list.
            HashMap embedded = new HashMap();
            int count = 0;
            // Access enforcement is off while content is read and is restored in finally,
            // including when a PropertyVetoException is rethrown as WTException.
            boolean accessEnforced = SessionServerHelper.manager.setAccessEnforced(false);
            try {
                while (formatIterator.hasNext()) {
                    ContentHolder ch = (ContentHolder) formatIterator.next();
                    embedded.put(count++, ch);
                }
                ContentHelper.service.getContents(embedded);
                formatIterator = formatCollection.persistableIterator();
                while (formatIterator.hasNext()) {
                    Persistable formatHolder = (Persistable) formatIterator.next();
                    String referenceObj = referenceFactory.getReferenceString(formatHolder);
                    IndexDeleteInfo deletedItem = new IndexDeleteInfo(referenceObj, formatHolder.getPersistInfo().getObjectIdentifier().getId());
                    deletedInfoList.add(deletedItem);

                    Vector<ApplicationData> fileInformation = ContentHelper.getContentListAll((ContentHolder) formatHolder);

                    for (ApplicationData appData : fileInformation) {
                        String referenceStr_appData = referenceFactory.getReferenceString(appData);
                        IndexDeleteInfo deletedAppData = new IndexDeleteInfo(referenceStr_appData);
                        deletedInfoList.add(deletedAppData);
                    }
                }
            } catch (PropertyVetoException e) {
                indexLogger.error("error fetching content", e);
                throw new WTException(e);
            } finally {
                SessionServerHelper.manager.setAccessEnforced(accessEnforced);
            }
        }
        return deletedInfoList;
    }
    
    /**
     * Same pattern as index: skipped while indexing is disabled, otherwise runs at once or queues
     * one entry. That entry calls the static removeFromIndexer on this class with the whole list;
     * it is not split into batches.
     */
    public void removeIndex(List<IndexDeleteInfo> referenceVector, String libraryName) throws WTException {

    	if (IndexConstants.INDEX_ENABLED) {
		    principal = getPrincipal();
		    if (IndexConstants.USE_QUEUE == false)
		        removeFromIndexer(referenceVector, libraryName);
		    else {
		        Class[] types = { List.class, String.class };
		        Object[] parameters = { referenceVector, libraryName };
	
		        WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(principal);
		        ProcessingQueue indexQueue = null;
		        try {
		            indexQueue = IndexQueueController.getQueue(false, false);
		            indexQueue.addEntry(principal, "removeFromIndexer", IndexingServiceImpl.class.getName(), types, parameters);
		        } catch (WTException e) {
		            indexLogger.error("Error processing collection", e);
		            throw e;
		        } finally {
		            SessionContext.setEffectivePrincipal(currentPrincipal);
		        }
		    }    	
		}
    }

    /**
     * The queued entry names StandardIndexPolicyManager.deleteAttachments, which forwards to the
     * static deleteAttachments below.
     */
    public void removeAttachments(WTCollection deletedDataCollection,String coreName)
            throws WTException {
    	if (IndexConstants.INDEX_ENABLED) {
		    principal = getPrincipal();
		    if (IndexConstants.USE_QUEUE == false)
		        deleteAttachments(deletedDataCollection, coreName);
		    else {
		        Class[] types = { WTCollection.class , String.class};
		        Object[] parameters = { deletedDataCollection, coreName };
	
		        WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(principal);
		        ProcessingQueue indexQueue = null;
		        try {
		            indexQueue = IndexQueueController.getQueue(false, false);
		            indexQueue.addEntry(principal, "deleteAttachments", StandardIndexPolicyManager.class.getName(), types, parameters);
		        } catch (WTException e) {
		            indexLogger.error("Error processing collection", e);
		            throw e;
		        } finally {
		            SessionContext.setEffectivePrincipal(currentPrincipal);
		        }
		    }
		}
    }

    /**
     * Any exception from the delegate is logged at debug level and rethrown wrapped in a
     * WTException.
     */
    public static void removeFromIndexer(List<IndexDeleteInfo> removeInfoList, String libraryName) throws WTException {

        try {

            IndexServiceDelegate indexServiceDelegate = delegateFactory.getIndexServiceDelegate();
            indexServiceDelegate.delete(removeInfoList, libraryName);

        } catch (Exception Ex) {
            indexLogger.debug(": removeFromIndexer: IndexingException ", Ex);
            throw new WTException(Ex);
        }
    }

    /**
     * Converts each ObjectReference in the collection to a delete entry and deletes them all from
     * coreName in one delegate call.
     */
    public static void deleteAttachments(WTCollection deletedDataCollection, String coreName) throws WTException {

        indexLogger.debug("IndexingServiceImpl: deleteAttachments called for " + deletedDataCollection);
        List<IndexDeleteInfo> deleteInfoList = new ArrayList<IndexDeleteInfo>();
        Iterator reverseIterator = deletedDataCollection.iterator();
        while (reverseIterator.hasNext()) {
            ObjectReference reference = (ObjectReference) reverseIterator.next();
            // Reference strings without a type prefix are prefixed with "OR:"
            String referenceString = reference.toString();
            // For example, "a:b" splits into 2 parts and becomes "OR:a:b", while "x:y:z" has 3
            // parts and stays as it is.
            if(referenceString.split(":").length <3){
            	referenceString = "OR:"+referenceString;
            }
            IndexDeleteInfo indexDeleteInfo = new IndexDeleteInfo(referenceString);
            deleteInfoList.add(indexDeleteInfo);
            
        }

        IndexServiceDelegate indexServiceDelegate = delegateFactory.getIndexServiceDelegate();
        try {

            indexServiceDelegate.delete(deleteInfoList, coreName);

        } catch (Exception Ex) {
            indexLogger.debug(": deleteAttachments: IndexingException ", Ex);
            throw new WTException(Ex);
        }
        indexLogger.debug("IndexingServiceImpl: deleteAttachments completed for "
                + deletedDataCollection);
    }

    /**
     * Removes the given index entries and indexes the given collection,
     * both through the same queue when queuing is enabled.
     */
    public void removeAndIndexInSameQueue(List<IndexDeleteInfo> deletedInfoList, WTCollection workColl) throws WTException {
        // Unlike index and removeIndex, this does not check INDEX_ENABLED. Either list may be null
        // or empty, and then its step is skipped. Without the queue, removal runs before indexing,
        // which uses isComplete true, refreshCollection false and every library.
        principal = getPrincipal();      
    	if (IndexConstants.USE_QUEUE == false) {
            if (deletedInfoList != null && deletedInfoList.size() > 0)
                removeFromIndexer(deletedInfoList, null);
            if (workColl != null && workColl.size() > 0)
                updateIndexer(workColl, null, true, false);
        } else {
            String libraryName = null;
            WTPrincipal currentPrincipal = SessionContext.setEffectivePrincipal(principal);
            ProcessingQueue queue = null;
            try {
                // Both entries go to the queue chosen by (false, false), and the removal entry is
                // added before the index entry.
                queue = IndexQueueController.getQueue(false, false);

                if (deletedInfoList != null && deletedInfoList.size() > 0) {
                    Class[] types = { List.class, String.class };
                    Object[] parameters = { deletedInfoList, libraryName };
                    queue.addEntry(principal, "removeFromIndexer", IndexingServiceImpl.class.getName(), types, parameters);
                }
                if (workColl != null && workColl.size() > 0) {
                    Class[] types = { WTCollection.class, String.class, Boolean.class, Boolean.class };
                    WTArrayList arrayList = new WTArrayList(workColl);
                    try {
                        arrayList.setDeflatedOnSerialization(true);
                    } catch (WTPropertyVetoException e) {
                        throw new WTException(e);
                    }
                    // The collection is queued as a single deflated entry, not in batches, with a
                    // null library, isComplete true and refreshCollection false.
                    Object[] parameters = { arrayList, libraryName, true, false };
                    queue.addEntry(principal, "updateIndexer", StandardIndexPolicyManager.class.getName(), types, parameters);
                }
            } catch (WTException e) {
                indexLogger.error("Error processing collection", e);
                throw e;
            } finally {
                SessionContext.setEffectivePrincipal(currentPrincipal);
            }
        }
    }
}
