package wt.epm.download.cache.familytable;

import java.util.Map;

import wt.epm.familytable.EPMParameterValue;
import wt.epm.query.Query;
import wt.fc.QueryKey;
import wt.util.WTException;

/**
 * Reads the parameter values (EPMParameterValue, held by the member document under the column
 * name) of the parameter column cells.
 */
public class ParameterValueCacheHandler extends CellValueCacheHandler {
    @Override
    protected void init() throws WTException {
        startProfiler();
        if (!getValueContainers().isEmpty()) {
            Query query = new Query("select v from wt.epm.familytable.EPMParameterValue v where v.containerReference.key.id in (:docs)");
            query.setParam("docs", getValueContainers());
            for (Object object : query.executeList("v")) {
                EPMParameterValue value = (EPMParameterValue) object;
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
