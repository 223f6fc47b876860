package wt.content;

import java.beans.PropertyVetoException;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import org.apache.log4j.Logger;
import wt.events.summary.ModifyContentSummaryEvent;
import wt.fc.ObjectIdentifier;
import wt.fc.ObjectReference;
import wt.fc.PersistInfo;
import wt.fc.Persistable;
import wt.fc.PersistenceHelper;
import wt.fc.PersistenceServerHelper;
import wt.fc.QueryResult;
import wt.fc.WTReference;
import wt.fc.collections.CollectionsHelper;
import wt.fc.collections.CollectionsServerHelper;
import wt.fc.collections.WTArrayList;
import wt.fc.collections.WTCollection;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedHashMap;
import wt.fc.collections.WTKeyedMap;
import wt.fc.collections.WTSet;
import wt.fc.collections.WTValuedMap;
import wt.log4j.LogR;
import wt.method.MethodContext;
import wt.notify.Notifiable;
import wt.pds.QuerySpecStatementBuilder;
import wt.pds.SourceIdJoinCondition;
import wt.pom.DeadlockDetectedException;
import wt.pom.Transaction;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.StandardManager;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.vc.VersionControlHelper;
import wt.vc.baseline.BaselineMember;
import wt.vc.wip.WorkInProgressHelper;
import wt.vc.wip.Workable;

public class StandardContentService
        extends StandardManager implements ContentServiceSvr, ContentService, Serializable {
    public static String WORKSPACE_KEY_IN_METHOD_CONTEXT_CACHE = "@jsmith$";
    private static Logger logger = LogR.getLogger("wt.content");

    /**
     * This private object identity is the only key for the list of holders being deleted in the
     * current transaction context.
     */
    private static final Object CONTENT_HOLDERS_BEING_DELETED_KEY = new Object();

    /**
     * Maximum number of ids placed in one query's id list.
     */
    private int JOINIDS_CHUNKSIZE = 50;


    protected void processCleanupLinkMultiObjectEvent(WTKeyedMap deletedHolders) throws WTException {
        logger.debug("processCleanupLinkMultiObjectEvent: Entering");
        WTSet set = new WTHashSet();
        WTHashSet itemsThatCanBeDeleted = new WTHashSet();
        WTHashSet contentItemSet = new WTHashSet();
        WTHashSet contentHolderSet = new WTHashSet();


        WTKeyedHashMap contentHolder2ItemSetMap = new WTKeyedHashMap();
        ModifyContentSummaryEvent summaryEvent = ModifyContentSummaryEvent.getSummaryEvent();
        Class contentHolderClass = null;
        WTHashSet deletedLinks = new WTHashSet();

        try {
            contentHolderClass = Class.forName("wt.content.ContentHolder");
        } catch (Exception e) {

            throw new WTException((Throwable) e);
        }
        Iterator mapEntries = deletedHolders.entrySet().iterator();
        while (mapEntries.hasNext()) {
            Map.Entry entry = (Map.Entry) mapEntries.next();
            logger.debug("processCleanupLinkMultiObjectEvent: key is instance of " + ((ObjectReference) entry.getKey()).getReferencedClass().getName());
            // Only link collections whose key references a ContentHolder, or a subtype of it, are
            // cleaned up. Links of other deleted objects are ignored.
            if (contentHolderClass.isAssignableFrom(((ObjectReference) entry.getKey()).getReferencedClass())) {
                deletedLinks.addAll((WTCollection) entry.getValue());
            }

        }

        Iterator opIter = deletedLinks.persistableIterator(OpLink.class, true);
        while (opIter.hasNext()) {
            logger.debug("processCleanupLinkMultiObjectEvent: link object is instance of " + OpLink.class.getName());
            OpLink objLink = (OpLink) opIter.next();
            ObjectReference objRef = objLink.getRoleBObjectRef();
            set.add(objRef);
        }

        Iterator contentItemLinkIter = deletedLinks.persistableIterator(HolderToContent.class, true);
        while (contentItemLinkIter.hasNext()) {
            logger.debug("processCleanupLinkMultiObjectEvent: link object is instance of " + HolderToContent.class.getName());
            HolderToContent hc = (HolderToContent) contentItemLinkIter.next();
            contentItemSet.add(hc.getRoleBObjectRef());
            contentHolderSet.add(hc.getRoleAObjectRef());

            if (contentHolder2ItemSetMap.get(hc.getRoleAObjectRef()) == null) {
                WTHashSet itemSet = new WTHashSet();
                itemSet.add(hc.getRoleBObjectRef());
                contentHolder2ItemSetMap.put(hc.getRoleAObjectRef(), itemSet);
            } else {
                ((WTHashSet) contentHolder2ItemSetMap.get(hc.getRoleAObjectRef())).add(hc.getRoleBObjectRef());
            }
        }

        Iterator contentIter = contentItemSet.persistableIterator();
        while (contentIter.hasNext()) {
            ContentItem cI = (ContentItem) contentIter.next();
            logger.debug("processCleanupLinkMultiObjectEvent: Content Item is instance of " + cI.getClass().getName());


            // Every content item from a deleted holder link is passed on for cleanup.
            itemsThatCanBeDeleted.add(cI);

        }


        Transaction tx = null;
        try {
            tx = new Transaction();
            tx.start();


            // delete the objects referenced by the operation links first
            if (set.size() > 0)
                PersistenceHelper.manager.delete(set);

            // then clean up the content items
            if (itemsThatCanBeDeleted.size() > 0)
                cleanUpContent((WTSet) itemsThatCanBeDeleted, true);

            if (summaryEvent != null) {
                // Holders deleted in this transaction are listed in the context under
                // CONTENT_HOLDERS_BEING_DELETED_KEY. Only when that list covers every affected
                // holder are the holder objects taken from it. If even one holder is missing, all
                // holders are read from the map's key set instead.
                WTArrayList deletedFreshUnboundHolders = (WTArrayList) Transaction.getInContext(CONTENT_HOLDERS_BEING_DELETED_KEY, false, false);
                if (deletedFreshUnboundHolders != null && deletedFreshUnboundHolders.containsAll(contentHolder2ItemSetMap.wtKeySet())) {
                    Iterator itemsInserter = contentHolder2ItemSetMap.wtKeySet().referenceIterator();
                    while (itemsInserter.hasNext()) {
                        ContentHolder holder = (ContentHolder) deletedFreshUnboundHolders.getPersistable(deletedFreshUnboundHolders.indexOf((WTReference) itemsInserter.next()));
                        // Only Notifiable holders can receive summary event contributions. Each
                        // removed item is reported by its file name, URL location or external
                        // location.
                        if (!(holder instanceof Notifiable)) {
                            continue;
                        }
                        Iterator itemIerator = ((WTHashSet) contentHolder2ItemSetMap.get(holder)).persistableIterator();
                        while (itemIerator.hasNext()) {
                            ContentItem item = (ContentItem) itemIerator.next();
                            if (item instanceof ApplicationData) {
                                summaryEvent.contribute((Notifiable) holder, ((ApplicationData) item).getFileName(), "REMOVE_CONTENT_ITEM");
                                continue;
                            }
                            if (item instanceof URLData) {
                                summaryEvent.contribute((Notifiable) holder, ((URLData) item).getUrlLocation(), "REMOVE_CONTENT_ITEM");
                                continue;
                            }
                            if (item instanceof ExternalStoredData) {
                                summaryEvent.contribute((Notifiable) holder, ((ExternalStoredData) item).getExternalLocation(), "REMOVE_CONTENT_ITEM");
                            }
                        }
                    }
                } else {
                    Iterator itemsInserter = contentHolder2ItemSetMap.wtKeySet().persistableIterator();
                    while (itemsInserter.hasNext()) {
                        ContentHolder holder = (ContentHolder) itemsInserter.next();
                        if (!(holder instanceof Notifiable)) {
                            continue;
                        }
                        Iterator itemIerator = ((WTHashSet) contentHolder2ItemSetMap.get(holder)).persistableIterator();
                        while (itemIerator.hasNext()) {
                            ContentItem item = (ContentItem) itemIerator.next();
                            if (item instanceof ApplicationData) {
                                summaryEvent.contribute((Notifiable) holder, ((ApplicationData) item).getFileName(), "REMOVE_CONTENT_ITEM");
                                continue;
                            }
                            if (item instanceof URLData) {
                                summaryEvent.contribute((Notifiable) holder, ((URLData) item).getUrlLocation(), "REMOVE_CONTENT_ITEM");
                                continue;
                            }
                            if (item instanceof ExternalStoredData) {
                                summaryEvent.contribute((Notifiable) holder, ((ExternalStoredData) item).getExternalLocation(), "REMOVE_CONTENT_ITEM");
                            }
                        }
                    }
                }
            }
            // tx is set to null only after commit, so the finally block rolls back only when
            // something failed before or during commit.
            tx.commit();
            tx = null;
        } finally {
            if (tx != null) {
                tx.rollback();
            }
        }
    }


    /**
     * Copies every item in each holder's collection onto that holder by inserting the items again
     * as rows and linking them. The modify access check runs only when checkPermission is true.
     */
    private void copyContentItemsNoRoleCheck(WTKeyedMap holderItemSingleRevisionMap, boolean checkPermission) throws WTException, PropertyVetoException {
        WTArrayList itemsToBeInserted = new WTArrayList();
        Iterator holderIter = holderItemSingleRevisionMap.wtKeySet().persistableIterator();
        HashMap createStamp = new HashMap<>();
        HashMap modifiedStamp = new HashMap<>();


        ModifyContentSummaryEvent summaryEvent = ModifyContentSummaryEvent.getSummaryEvent();
        WTValuedMap accessCheckHolders = ContentHelper.getContentHolderForAccessCheck(holderItemSingleRevisionMap.wtKeySet());
        WTCollection contentItems = new WTArrayList();
        for (Object itemsCollection : holderItemSingleRevisionMap.values()) {
            if (itemsCollection instanceof WTArrayList) {
                contentItems.addAll(((WTArrayList) itemsCollection).subCollection(ApplicationData.class));
            }
        }
        // Chapter info is loaded for the application data before any persist info is altered.
        // linkAppDataToChapters uses it after the links are stored.
        populateChapterInfo(contentItems);
        while (holderIter.hasNext()) {
            ContentHolder holder = (ContentHolder) holderIter.next();
            ContentHolder holderForAccessCheck = holder;
            // When a holder has a substitute in the access-check map, permission is checked on
            // that substitute, not on the holder itself.
            if (accessCheckHolders.containsKey(holder)) {
                holderForAccessCheck = (ContentHolder) ((ObjectReference) accessCheckHolders.get(holder)).getObject();
            }
            Iterator contentIterator = ((WTCollection) holderItemSingleRevisionMap.get(holder)).persistableIterator();
            while (contentIterator.hasNext()) {
                ContentItem item = (ContentItem) contentIterator.next();
                if (checkPermission)
                    checkModifyAccess(holderForAccessCheck, item, true);
                // Both timestamps are saved before the persist info is marked deleted. The insert
                // below receives them keyed by item, so the inserted rows keep the original create
                // and modify times.
                PersistInfo tempPersistInfo = item.getPersistInfo();

                createStamp.put(item, item.getCreateTimestamp());
                modifiedStamp.put(item, item.getModifyTimestamp());
                tempPersistInfo.makeDeleted();
                item.setPersistInfo(tempPersistInfo);
                itemsToBeInserted.add(item);
            }
        }


        // Items are inserted before the HolderToContent links are built and stored, because each
        // link points at an inserted item.
        PersistenceServerHelper.insert((WTCollection) itemsToBeInserted, createStamp, modifiedStamp);

        holderIter = holderItemSingleRevisionMap.wtKeySet().persistableIterator();
        WTHashSet holderToItems = new WTHashSet();
        while (holderIter.hasNext()) {
            ContentHolder holder = (ContentHolder) holderIter.next();
            Iterator contentIterator = ((WTCollection) holderItemSingleRevisionMap.get(holder)).persistableIterator();

            while (contentIterator.hasNext()) {
                ContentItem item = (ContentItem) contentIterator.next();
                holderToItems.add(HolderToContent.newHolderToContent(holder, item));

                if (summaryEvent != null && holder instanceof Notifiable) {
                    if (item instanceof ApplicationData) {
                        summaryEvent.contribute((Notifiable) holder, ((ApplicationData) item).getFileName(), "ADD_CONTENT_ITEM");
                        continue;
                    }
                    if (item instanceof URLData) {
                        summaryEvent.contribute((Notifiable) holder, ((URLData) item).getUrlLocation(), "ADD_CONTENT_ITEM");
                        continue;
                    }
                    if (item instanceof ExternalStoredData) {
                        summaryEvent.contribute((Notifiable) holder, ((ExternalStoredData) item).getExternalLocation(), "ADD_CONTENT_ITEM");
                    }
                }
            }
        }

        PersistenceHelper.manager.store(holderToItems);
        linkAppDataToChapters(itemsToBeInserted.subCollection(ApplicationData.class));
        // Aggregate items have their aggregated content copied only after their own row and holder
        // link exist.
        Iterator<Object> iterator = itemsToBeInserted.persistableIterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (object instanceof Aggregate) {
                CopyAggregateContentForHolder((Aggregate) object);
            }
        }
    }


    /**
     * Adds the item to the holder's set, creating the set on first use. It also records the item's
     * identifier and, for application data, the identifier of its stream data.
     */
    private void addItemToHolder(ContentHolder contentHolder, ContentItem contentItem, WTKeyedMap items2Holders, HashSet contentItemIDs, HashSet contentStreamIDs) {
        WTHashSet items = (WTHashSet) items2Holders.get(contentHolder);
        if (items == null) {
            items = new WTHashSet();
            items2Holders.put(contentHolder, items);
        }
        items.add(contentItem);
        contentItemIDs.add(PersistenceHelper.getObjectIdentifier(contentItem));
        if (contentItem instanceof ApplicationData) {
            contentStreamIDs.add(((ApplicationData) contentItem).getStreamData().getObjectId());
        }
    }


    /**
     * Locks the rows of objectClass with the given ids through select-for-update queries of at
     * most JOINIDS_CHUNKSIZE ids each. An empty or null set returns without querying.
     */
    private void lockObjects(HashSet objectIDs, Class objectClass) throws WTException {
        if (objectIDs == null || objectIDs.isEmpty()) return;
        long startTime = System.currentTimeMillis();
        Iterator<ObjectIdentifier> ids = objectIDs.iterator();
        int index = 0;
        do {
            // The last chunk takes only the remaining ids. For example, 70 ids give chunks of 50
            // and 20.
            long[] fromIds = new long[Math.min(JOINIDS_CHUNKSIZE, objectIDs.size() - index)];
            for (int i = 0; i < fromIds.length; i++) {
                fromIds[i] = ((ObjectIdentifier) ids.next()).getId();
            }
            QuerySpec qs = new QuerySpec(objectClass);
            qs.appendSearchCondition(new SearchCondition(objectClass, "thePersistInfo.theObjectIdentifier.id", fromIds));
            qs.setLock(true);
            PersistenceServerHelper.manager.query(qs);
            index += JOINIDS_CHUNKSIZE;
        } while (index < objectIDs.size());
        logger.debug("lockObjects[" + objectClass + "," + objectIDs.size() + "]=" + (System.currentTimeMillis() - startTime) + "ms");
    }


    /**
     * Maps each holder to its content items and locks those items. When the method context holds a
     * workspace id, items are looked up through the workspace's baseline membership first. An
     * empty or null input returns the shared empty map.
     */
    private WTKeyedMap getLockContentItemSet(WTCollection objects) throws WTException {
        if (objects == null || objects.isEmpty())
            return CollectionsHelper.EMPTY_KEYED_MAP;
        WTKeyedMap holder2Items = null;


        ObjectIdentifier workspaceId = (ObjectIdentifier) MethodContext.getContext().get(WORKSPACE_KEY_IN_METHOD_CONTEXT_CACHE);

        long startTime = System.currentTimeMillis();

        if (workspaceId != null) {
            holder2Items = new WTKeyedHashMap(objects.size());
            HashSet contentStreamIDs = new HashSet(objects.size());
            HashSet contentItemIDs = new HashSet(objects.size());
            Map contentHolderIDs = new HashMap(objects.size());
            Iterator oIter = objects.persistableIterator();
            while (oIter.hasNext()) {
                Persistable object = (Persistable) oIter.next();
                contentHolderIDs.put(PersistenceHelper.getObjectIdentifier(object), object);
            }

            QuerySpec qs = new QuerySpec();
            int indxHolderToContent = qs.appendClassList(HolderToContent.class, true);
            int indxContentItem = qs.appendClassList(ContentItem.class, true);
            int indxBaselineMember = qs.addClassList(BaselineMember.class, false);
            try {
                qs.setDescendantsIncluded(false, indxBaselineMember);
            } catch (WTPropertyVetoException wte) {
                throw new WTException((Throwable) wte);
            }
            // Only baseline members of this workspace's baseline are matched. Descendant classes
            // of BaselineMember are excluded from the join.
            qs.appendWhere(new SearchCondition(BaselineMember.class, "roleAObjectRef.key.id", "=", workspaceId.getId()), new int[]{indxBaselineMember});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", BaselineMember.class, "roleBObjectRef.key.id"), new int[]{indxHolderToContent, indxBaselineMember});
            qs.appendAnd();
            qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", ContentItem.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{indxHolderToContent, indxContentItem});
            qs.setAdvancedQueryEnabled(true);

            QueryResult panicQueryResult = PersistenceServerHelper.manager.query(qs);
            if (panicQueryResult.size() > 0) {
                while (panicQueryResult.hasMoreElements()) {
                    // Each row holds the link and the item at the indices returned by
                    // appendClassList. Only rows whose holder is among the requested objects are
                    // kept; other holders in the workspace are skipped.
                    Persistable[] ary = (Persistable[]) panicQueryResult.nextElement();
                    ContentHolder holder = (ContentHolder) contentHolderIDs.get(((HolderToContent) ary[indxHolderToContent]).getRoleAObjectId());
                    if (holder == null) {
                        continue;
                    }
                    addItemToHolder(holder, (ContentItem) ary[indxContentItem], holder2Items, contentItemIDs, contentStreamIDs);
                }
                // holder2Items only gets holders taken from contentHolderIDs, so equal sizes mean
                // every holder was found in the workspace. A smaller size means only the found
                // holders are dropped, and the rest go to the direct query below.
                if (holder2Items.size() < contentHolderIDs.size()) {
                    Iterator panicIter = holder2Items.wtKeySet().persistableIterator();
                    while (panicIter.hasNext()) {
                        Persistable holder = (Persistable) panicIter.next();
                        contentHolderIDs.remove(PersistenceHelper.getObjectIdentifier(holder));
                    }
                } else {
                    contentHolderIDs.clear();
                }
            }
            logger.debug("holders in workspace=" + (objects.size() - contentHolderIDs.size()) + "\n" + "holders out workspace=" + contentHolderIDs.size());

            // Holders outside the workspace, or all of them if the workspace query returned
            // nothing, are read straight from their HolderToContent links, at most
            // JOINIDS_CHUNKSIZE ids per query. For example, 120 holders take queries of 50, 50 and
            // 20.
            if (!contentHolderIDs.isEmpty()) {
                Iterator ids = contentHolderIDs.keySet().iterator();
                int index = 0;
                do {
                    long[] fromIds = new long[Math.min(JOINIDS_CHUNKSIZE, contentHolderIDs.size() - index)];
                    for (int i = 0; i < fromIds.length; i++) {
                        fromIds[i] = ((ObjectIdentifier) ids.next()).getId();
                    }

                    qs = new QuerySpec();
                    indxHolderToContent = qs.appendClassList(HolderToContent.class, true);
                    indxContentItem = qs.appendClassList(ContentItem.class, true);
                    qs.appendWhere(new SearchCondition(HolderToContent.class, "roleAObjectRef.key.id", fromIds), new int[]{indxHolderToContent});
                    qs.appendAnd();
                    qs.appendWhere(new SearchCondition(HolderToContent.class, "roleBObjectRef.key.id", ContentItem.class, "thePersistInfo.theObjectIdentifier.id"), new int[]{indxHolderToContent, indxContentItem});
                    qs.setAdvancedQueryEnabled(true);

                    QueryResult result = PersistenceServerHelper.manager.query(qs);
                    while (result.hasMoreElements()) {
                        Persistable[] ary = (Persistable[]) result.nextElement();
                        addItemToHolder((ContentHolder) contentHolderIDs.get(((HolderToContent) ary[indxHolderToContent]).getRoleAObjectId()), (ContentItem) ary[indxContentItem], holder2Items, contentItemIDs, contentStreamIDs);
                    }

                    index += JOINIDS_CHUNKSIZE;
                } while (index < contentHolderIDs.size());
            }
            try {
                // On this path the items are locked in a separate pass after reading. A deadlock
                // becomes resource message 70 and any other failure becomes message 71.
                lockObjects(contentItemIDs, ContentItem.class);
            } catch (DeadlockDetectedException d) {
                throw new WTException("wt.content.contentResource", "70", null);
            } catch (Exception e) {
                throw new WTException((Throwable) e, "wt.content.contentResource", "71", null);
            }
        } else {
            // Without a workspace, each query both reads and locks (setLock). The objects are
            // split by concrete class so each query joins one holder table. Holders with no
            // content items get no entry in the returned map.
            int contentHolderInd = 0;
            int contentInd = 0;
            int contentLinkInd = 0;
            Vector result = new Vector();
            Iterator<Class> iter = objects.classIterator();
            while (iter.hasNext()) {
                Class oClass = iter.next();
                WTCollection collection = objects.subCollection(oClass, false);
                long[] ids = collection.toIdArray();
                if (ids.length == 0) {
                    continue;
                }
                for (int i = 0; i < ids.length; i += JOINIDS_CHUNKSIZE) {
                    long[] batchIds = new long[Math.min(JOINIDS_CHUNKSIZE, ids.length - i)];
                    for (int j = 0; j < batchIds.length; j++) {
                        batchIds[j] = ids[i + j];
                    }

                    QuerySpec qs = new QuerySpec();
                    contentHolderInd = qs.appendClassList(oClass, false);
                    qs.appendSelectReference("thePersistInfo.theObjectIdentifier", contentHolderInd, true);
                    contentInd = qs.appendClassList(ContentItem.class, true);
                    contentLinkInd = qs.appendClassList(HolderToContent.class, false);
                    qs.setAdvancedQueryEnabled(true);
                    qs.setLock(true);

                    QuerySpecStatementBuilder statement = (QuerySpecStatementBuilder) qs.getStatementBuilder();
                    // The id filter is a join condition on the link's holder side, so each batch
                    // limits the link rows before the item and holder joins.
                    statement.appendJoin(new SourceIdJoinCondition(contentLinkInd, "theContentHolder", batchIds));

                    qs.appendJoin(contentLinkInd, "theContentItem", contentInd);
                    qs.appendJoin(contentLinkInd, "theContentHolder", contentHolderInd);

                    QueryResult qr = null;
                    try {
                        qr = PersistenceServerHelper.manager.query(qs);
                    } catch (DeadlockDetectedException d) {
                        throw new WTException("wt.content.contentResource", "70", null);
                    } catch (Exception e) {
                        throw new WTException((Throwable) e, "wt.content.contentResource", "71", null);
                    }

                    while (qr.hasMoreElements()) {
                        result.addElement(qr.nextElement());
                    }
                }
            }
            // The indices set by the last query are used for every record, which holds because
            // each query appends the same classes in the same order.
            WTKeyedMap resultMap = new WTKeyedHashMap();
            Enumeration en = result.elements();
            while (en.hasMoreElements()) {
                Object[] curResultRecord = (Object[]) en.nextElement();
                // The holder column was selected as an object identifier reference, so the keys
                // are references until inflate resolves them into objects.
                Object holder = curResultRecord[contentHolderInd];
                Object content = curResultRecord[contentInd];
                WTCollection c = (WTCollection) resultMap.get(holder);
                if (c == null) {
                    c = new WTArrayList();
                    resultMap.put(holder, c);
                }
                c.add(content);
            }
            CollectionsServerHelper.inflate(resultMap);
            holder2Items = resultMap;
        }

        logger.debug("getLockContentItemSet[" + objects.size() + "," + holder2Items.size() + "]=" + (System.currentTimeMillis() - startTime) + "ms");

        return holder2Items;
    }

    /**
     * Locks the Streamed rows behind the given application data through a join on streamData. When
     * there is no application data, no query runs.
     */
    private void lockStoredItems(WTCollection ioCollection) throws WTException {
        WTCollection appDatas = ioCollection.subCollection(ApplicationData.class);
        long[] iArr = appDatas.toIdArray();
        if (iArr.length == 0) return;

        QuerySpec qs = new QuerySpec();
        int indxStreamed = qs.appendClassList(Streamed.class, true);
        int indxAppData = qs.appendClassList(ApplicationData.class, false);
        qs.setAdvancedQueryEnabled(true);
        qs.setLock(true);

        qs.appendWhere(new SearchCondition(Streamed.class, "thePersistInfo.theObjectIdentifier.id", ApplicationData.class, "streamData.key.id"), indxStreamed, indxAppData);

        qs.appendAnd();
        qs.appendWhere(new SearchCondition(ApplicationData.class, "thePersistInfo.theObjectIdentifier.id",
                iArr), indxAppData, -1);

        PersistenceServerHelper.manager.query(qs);
    }


    /**
     * Finds, for each new iteration, the holder its content is copied from. A Workable uses the
     * object it was derived from, and any other holder uses its predecessor.
     */
    private void processNewIterationMultiObjectEvent(WTCollection newIterationObjects) throws WTException {
        boolean onCheckoutOrCheckIn = false;

        logger.debug("processNewIterationMultiObjectEvent:  NEW_ITERATION caught ");
        WTArrayList contentHolders = new WTArrayList();

        contentHolders.addAll(newIterationObjects.subCollection(ContentHolder.class));
        logger.debug("content holders being iterated : " + contentHolders);


        WTCollection wips = contentHolders.subCollection(Workable.class);
        WTKeyedHashMap holdersToCopyContentFrom = new WTKeyedHashMap();

        if (wips.size() > 0) {
            WTValuedMap wipSourcePairs = WorkInProgressHelper.service.derivedFroms(wips);
            logger.debug("workables with derived from objects : " + wipSourcePairs);
            // Each Workable is removed from the predecessor lookup even when it has no source. A
            // Workable without a source therefore gets no content copied.
            for (Map.Entry entry : (Set<Map.Entry>) wipSourcePairs.entrySet()) {
                ObjectReference wip = (ObjectReference) entry.getKey();
                ObjectReference source = (ObjectReference) entry.getValue();
                // For a Workable, the key is the source object and the value is the working copy.
                if (source != null)
                    holdersToCopyContentFrom.put(source, wip);
                contentHolders.remove(wip);
            }
        }

        if (contentHolders.size() > 0) {

            WTValuedMap holdersWithPred = VersionControlHelper.getPredecessors(contentHolders, true);
            logger.debug("remaining holders for which predecessor fetched : " + holdersWithPred);
            holdersToCopyContentFrom.putAll(holdersWithPred);
        }

        if (holdersToCopyContentFrom == null || holdersToCopyContentFrom.size() == 0)
            return;

        try {
            // onCheckoutOrCheckIn is always false on this path.
            copyContentFromMultiHolders((WTKeyedMap) holdersToCopyContentFrom, onCheckoutOrCheckIn);
        } catch (PropertyVetoException e) {
            throw new WTException((Throwable) e);
        }
    }
}
