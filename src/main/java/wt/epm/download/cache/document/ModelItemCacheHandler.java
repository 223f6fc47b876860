/*
 * Loads and indexes the model items contained in the documents held by DocumentCacheHandler. Every
 * public getter first calls init, which runs one containment query and splits each item into
 * either its document's root item or one of the document's other items. The same pass records each
 * master's unique id and each item's authoring application. A second query then marks items that
 * are the only iteration of their master. Update counters are fetched separately, only when
 * getUpdateCounter is first called.
 */
package wt.epm.download.cache.document;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import wt.epm.EPMAuthoringAppType;
import wt.epm.EPMDocument;
import wt.epm.download.cache.CacheHandler;
import wt.epm.modelitems.ModelItem;
import wt.epm.query.Query;
import wt.epm.util.ListMap;
import wt.epm.workspaces.EPMWorkspaceHelper;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public class ModelItemCacheHandler extends CacheHandler {
    /**
     * A null value here means nothing has been loaded yet; init tests only this field to decide
     * whether to run.
     */
    private ListMap<QueryKey,ModelItem> doc2models = null;
    private Map<QueryKey,ModelItem> doc2modelRoot = null;
    private Map<QueryKey,String> modelMaster2UniqueId = null;
    private Map<QueryKey,EPMAuthoringAppType> model2authoringAppType = null;
    /**
     * Object identifiers of loaded model items for which no other ModelItem row shares the same
     * master.
     */
    private Set<QueryKey> onlyIterationModelItems = null;
    private Set<ModelItem> allModelItems = null;
    
    @Override
    protected void init() throws WTException {
        if (doc2models == null) {
            startProfiler();
            doc2models = new ListMap<QueryKey,ModelItem>();
            doc2modelRoot = new HashMap<QueryKey,ModelItem>();
            modelMaster2UniqueId = new HashMap<QueryKey,String>();
            model2authoringAppType = new HashMap<QueryKey,EPMAuthoringAppType>();
            onlyIterationModelItems = new HashSet<QueryKey>();
            allModelItems = new HashSet<ModelItem>();
            DocumentCacheHandler cacheHandler = getCacheHandler(DocumentCacheHandler.class);
            Collection docs = cacheHandler.getDocuments();
            // With no cached documents no query runs, so every map and set stays empty rather than
            // null.
            if (docs.size() > 0) {
                Query query = new Query("select m, l.aid " +
                                        "  from wt.epm.modelitems.ModelItem m,        wt.epm.modelitems.ModelItemContainedIn l " +
                                        " where m.id = l.bid    and l.aid in (:docs)");
                query.setParam("docs", docs);
                List result = query.executeList();
                if (result.size() > 0) {
                    Iterator iter = result.iterator();
                    while (iter.hasNext()) {
                        Object[] data = (Object[])iter.next();
                        ModelItem model = (ModelItem)data[0];
                        // The second column is the document's numeric id, rebuilt as an
                        // EPMDocument identifier so it matches the keys that getDocument and the
                        // per-document getters use.
                        ObjectIdentifier docId = ObjectIdentifier.newObjectIdentifier(EPMDocument.class,((Number)data[1]).longValue());
                        EPMDocument doc = cacheHandler.getDocument(docId);
                        // A document without a root reference gives a null rootId, and
                        // modelId.equals(null) is false, so all of that document's items go into
                        // doc2models.
                        ObjectIdentifier rootId = (doc.getRootItemReference() == null ? null : (ObjectIdentifier)doc.getRootItemReference().getKey());
                        ObjectIdentifier modelId = model.getPersistInfo().getObjectIdentifier();
                        //is this model root model item?
                        if (modelId.equals(rootId)) {
                            // Only the item matching the document's root reference lands here;
                            // getModelItems never returns it.
                            doc2modelRoot.put(docId, model);
                        }
                        else {
                            doc2models.put(docId, model);
                        }
                        allModelItems.add(model);
                        QueryKey masterKey = model.getMasterReference().getKey();
                        String mastrId = model.getUniqueId();
                        // If several iterations of one master are loaded, the unique id from the
                        // last row processed is the one kept.
                        modelMaster2UniqueId.put(masterKey, mastrId);
                        // Keyed by the item's identifier; an item contained in several documents
                        // keeps the application of the last document processed.
                        model2authoringAppType.put(modelId, doc.getAuthoringApplication());
                    }

                    //Collect all model items which are the only iteration of their master.
                    Query onlyQuery = new Query(
                                        "select m.id " +
                                        "  from wt.epm.modelitems.ModelItem m " +
                                        "  where  m.id in (:models) " +
                                        "  and not exists (select 1 " +
                                        "                   from wt.epm.modelitems.ModelItem m1 " +
                                        "                  where m.mid = m1.mid " +
                                        "                  and m.id <> m1.id ) ");
                    // Calling getAllModelItems re-enters init, but doc2models is already non-null,
                    // so the guard returns at once and no recursion occurs.
                    onlyQuery.setParam("models", getAllModelItems());
                    // The NOT EXISTS checks the whole ModelItem table, not just the loaded items,
                    // so an item counts only if no other iteration of its master exists anywhere.
                    Set<Number> ids = onlyQuery.execute(Number.class, "m.id").keySet();
                    for (Number id : ids) {
                        ObjectIdentifier objectId = ObjectIdentifier.newObjectIdentifier(ModelItem.class, id.longValue());
                        onlyIterationModelItems.add(objectId);
                    }
                }
            }
            stopProfiler();
        }
    }

    public Collection<ModelItem> getModelItems(EPMDocument doc) throws WTException {
        init();
        // Returns the non-root items of the document; the root item comes from getRootModelItem
        // instead.
        return doc2models.get(doc.getPersistInfo().getObjectIdentifier());
    }

    public Collection<ModelItem> getAllModelItems() throws WTException {
        init();
        // The internal set itself is returned, so callers share it with this cache.
        return allModelItems;
    }

    public ModelItem getRootModelItem(EPMDocument doc) throws WTException {
        init();
        return doc2modelRoot.get(doc.getPersistInfo().getObjectIdentifier());
    }

    public EPMAuthoringAppType getAuthoringApplication(QueryKey modelId) throws WTException {
        init();
        EPMAuthoringAppType appType = model2authoringAppType.get(modelId);
        // Unlike the other lookups, a missing entry raises an exception here instead of returning
        // null.
        if (appType == null) {
            throw new WTException("Cannot find the application type for model "+modelId);
        }
        return appType;
    }

    public String getModelUniqueIdFromMasterKey(QueryKey masterKey) throws WTException {
        init();
        return modelMaster2UniqueId.get(masterKey);
    }

    public boolean isModelOnlyIteration(ModelItem model) throws WTException {
        init();
        return onlyIterationModelItems.contains(model.getPersistInfo().getObjectIdentifier());
    }
    
    /**
     * Held apart from the init maps so that the workspace update-counter call happens only when a
     * counter is actually requested.
     */
    private WTKeyedMap model2counter = null;

    public int getUpdateCounter(ModelItem model) throws WTException {
        initUpdateCounter();
        Integer value = (Integer)model2counter.get(model);
        // A model with no counter in the map reports -1.
        return (value == null ? -1 : value.intValue());
    }
    
    private void initUpdateCounter() throws WTException {
        if (model2counter == null) {
            // init must run first so that getAllModelItems returns the loaded set rather than an
            // empty one.
            init();
            startProfiler();
            model2counter = EPMWorkspaceHelper.manager.getUpdateCounter(new WTHashSet(getAllModelItems()));
            stopProfiler();
        }
    }
    
}
