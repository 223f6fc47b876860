/*
 * Caches ModelItemLink rows whose role A is one of the model items loaded by
 * ModelItemCacheHandler, and groups them by the identifier of that source item. init runs once,
 * guarded by model2links being null, and each getter calls it first. A document's links are found
 * through its root model item, so links from the document's non-root items are not returned for
 * the document.
 */
package wt.epm.download.cache.document;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import wt.epm.EPMDocument;
import wt.epm.download.cache.CacheHandler;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.ModelItemLink;
import wt.epm.query.Query;
import wt.epm.util.ListMap;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.util.WTException;

public class ModelItemLinkCacheHandler extends CacheHandler {
    private ListMap<QueryKey,ModelItemLink> model2links = null;
    private Set<ModelItemLink> allLinks = null;

    @Override
    protected void init() throws WTException {
        // Both collections are created together, so this one null check is enough to make loading
        // happen once.
        if (model2links == null) {
            startProfiler();
            model2links = new ListMap<QueryKey,ModelItemLink>();
            allLinks = new HashSet<ModelItemLink>();
            ModelItemCacheHandler cacheHandler = getCacheHandler(ModelItemCacheHandler.class);
            // Asking for the model items makes ModelItemCacheHandler run its own init, so this
            // handler always follows that one.
            Collection models = cacheHandler.getAllModelItems();
            if (models.size() > 0) {
                Query query = new Query("select l, l.aid " +
                                        "  from wt.epm.modelitems.ModelItemLink l " +
                                        " where l.aid in (:models)");
                query.setParam("models", models);
                List result = query.executeList();
                if (result.size() > 0) {
                    Iterator iter = result.iterator();
                    while (iter.hasNext()) {
                        Object[] data = (Object[])iter.next();
                        ModelItemLink link = (ModelItemLink)data[0];
                        // The aid column is rebuilt as a ModelItem identifier so it equals the
                        // persist-info identifier that getModelItemLinks(ModelItem) uses as its
                        // key.
                        ObjectIdentifier modelId = ObjectIdentifier.newObjectIdentifier(ModelItem.class, ((Number)data[1]).longValue());
                        model2links.put(modelId, link);
                        allLinks.add(link);
                    }
                }
            }
            stopProfiler();
        }
    }

    public Collection<ModelItemLink> getModelItemLinks(ModelItem model) throws WTException {
        init();
        return model2links.get(model.getPersistInfo().getObjectIdentifier());
    }
    
    public Collection<ModelItemLink> getModelItemLinks(EPMDocument doc) throws WTException {
        init();
        ModelItemCacheHandler cacheHandler = getCacheHandler(ModelItemCacheHandler.class);
        ModelItem rootModel = cacheHandler.getRootModelItem(doc);
        // A document whose root item was not loaded gets a new empty list rather than null.
        if (rootModel != null) {
            return getModelItemLinks(rootModel);
        }
        else {
            return new ArrayList<ModelItemLink>();
        }
    }

    public Collection<ModelItemLink> getAllModelItemLinks() throws WTException {
        init();
        return allLinks;
    }
}
