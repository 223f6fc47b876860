package wt.epm.download.cache.familytable;

import java.util.Map;
import java.util.Set;

import wt.epm.download.cache.CacheHandler;
import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableColumn;
import wt.epm.ndi.EPMNDFTValue;
import wt.epm.ndi.EPMNDParameterUnitInfo;
import wt.epm.util.MapMap;
import wt.fc.QueryKey;
import wt.util.WTException;

/**
 * Holds the values of the family table cells of one column kind, keyed by member document and
 * column name. CellCacheHandler adds the cells; the values are loaded by init() on the first
 * getCellValues after cells were added. A cell without a loaded value maps to null.
 */
public abstract class CellValueCacheHandler extends CacheHandler {
    private final MapMap<QueryKey, String, Object> values = new MapMap<QueryKey, String, Object>();
    private final MapMap<QueryKey, String, EPMFamilyTableCell> cells = new MapMap<QueryKey, String, EPMFamilyTableCell>();
    private boolean loaded;

    public void addCell(QueryKey memberId, EPMFamilyTableColumn column, EPMFamilyTableCell cell) {
        values.put(memberId, column.getName(), null);
        cells.put(memberId, column.getName(), cell);
        loaded = false;
    }

    public Map<String, Object> getCellValues(QueryKey docId) throws WTException {
        if (!loaded) {
            loaded = true;
            boolean done = false;
            try {
                init();
                done = true;
            } finally {
                if (!done) {
                    loaded = false;
                }
            }
        }
        return values.get(docId);
    }

    /** The member documents that have cells of this kind. */
    protected Set<QueryKey> getValueContainers() {
        return values.keySet();
    }

    /** The cells of the document by column name. */
    protected Map<String, EPMFamilyTableCell> getCells(QueryKey docId) {
        return cells.get(docId);
    }

    protected void addValue(QueryKey docId, String columnName, Object value) {
        values.put(docId, columnName, value);
    }

    /**
     * A stored parameter or feature value; its type is the value type of EPMParameterValue and
     * EPMFeatureValue (1 boolean, 2 integer, 3 real, 4 string, 5 timestamp).
     */
    static class StoredValue implements EPMNDFTValue {
        private final Object value;

        StoredValue(Object value) {
            this.value = value;
        }

        public int getType() {
            return value instanceof Boolean ? 1 : value instanceof Double ? 3 : value instanceof Number ? 2
                    : value instanceof String ? 4 : value instanceof java.util.Date ? 5 : 0;
        }

        public Object getValue() {
            return value;
        }

        public double getDoubleEpsilon() {
            return 0;
        }

        public String getDescription() {
            return null;
        }

        public String getValueUnit() {
            return null;
        }

        public EPMNDParameterUnitInfo getValueUnitInfo() {
            return null;
        }
    }
}
