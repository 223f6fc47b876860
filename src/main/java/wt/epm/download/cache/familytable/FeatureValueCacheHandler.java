package wt.epm.download.cache.familytable;

import java.util.Map;

import wt.epm.familytable.EPMFeatureValue;
import wt.epm.query.Query;
import wt.fc.QueryKey;
import wt.util.WTException;

/**
 * Reads the feature values (EPMFeatureValue, held by the member document under the column
 * name) of the feature column cells.
 */
public class FeatureValueCacheHandler extends CellValueCacheHandler {
    @Override
    protected void init() throws WTException {
        startProfiler();
        if (!getValueContainers().isEmpty()) {
            Query query = new Query("select v from wt.epm.familytable.EPMFeatureValue v where v.containerReference.key.id in (:docs)");
            query.setParam("docs", getValueContainers());
            for (Object object : query.executeList("v")) {
                EPMFeatureValue value = (EPMFeatureValue) object;
                QueryKey docId = value.getContainerReference().getKey();
                Map<String, ?> cells = getCells(docId);
                if (cells != null && cells.containsKey(value.getName())) {
                    addValue(docId, value.getName(), new StoredValue(value.getValue()));
                }
            }
        }
        stopProfiler();
    }
}
