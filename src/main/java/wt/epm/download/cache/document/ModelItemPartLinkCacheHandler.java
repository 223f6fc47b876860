/*
 * Caches ModelItemPartLink rows whose role A is one of the model items loaded by
 * ModelItemCacheHandler, grouped by the identifier of that item. init runs once, guarded by the
 * map being null, and getPartLinks calls it before each lookup. Unlike the neighbouring handlers,
 * it does not start or stop the profiler.
 */
package wt.epm.download.cache.document;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import wt.epm.download.cache.CacheHandler;
import wt.epm.modelitems.ModelItem;
import wt.epm.modelitems.link.ModelItemPartLink;
import wt.epm.query.Query;
import wt.epm.util.ListMap;
import wt.fc.ObjectIdentifier;
import wt.fc.QueryKey;
import wt.util.WTException;

public class ModelItemPartLinkCacheHandler extends CacheHandler {
    private ListMap<QueryKey,ModelItemPartLink> model2PartLinks = null;

    @Override
    protected void init() throws WTException {
        if (model2PartLinks == null) {
            model2PartLinks = new ListMap<QueryKey,ModelItemPartLink>();
            ModelItemCacheHandler cacheHandler = getCacheHandler(ModelItemCacheHandler.class);
            // Getting the model items triggers ModelItemCacheHandler's loading first, so the
            // query's parameter set is complete.
            Collection models = cacheHandler.getAllModelItems();
            if (models.size() > 0) {
                Query query = new Query(" select l, l.aid" +
                                        "  from wt.epm.modelitems.link.ModelItemPartLink l " +
                                        " where l.aid in (:models)");
                query.setParam("models", models);
                List result = query.executeList();
                if (result.size() > 0) {
                    Iterator iter = result.iterator();
                    while (iter.hasNext()) {
                        Object[] data = (Object[])iter.next();
                        ModelItemPartLink link = (ModelItemPartLink)data[0];
                        // The numeric aid becomes a ModelItem identifier, matching the key that
                        // getPartLinks builds from the model's persist info.
                        ObjectIdentifier modelId = ObjectIdentifier.newObjectIdentifier(ModelItem.class, ((Number)data[1]).longValue());
                        model2PartLinks.put(modelId, link);
                    }
                }
            }
        }
    }

    public Collection<ModelItemPartLink> getPartLinks(ModelItem model) throws WTException {
        init();
        return model2PartLinks.get(model.getPersistInfo().getObjectIdentifier());
    }
}
