package wt.epm.download.cache.familytable;

import java.util.Map;

import wt.epm.familytable.EPMFamilyTableCell;
import wt.epm.familytable.EPMFamilyTableCellDependency;
import wt.epm.ndi.EPMNDFTValueDep;
import wt.fc.QueryKey;
import wt.util.WTException;

/**
 * Values of the member and reference column cells, read from the dependency cells themselves: a
 * cell with a child name gives that name (type 4), else whether the dependency is present, that
 * is not suppressed (type 1), with the cell's unique id.
 */
public class DependencyValueCacheHandler extends CellValueCacheHandler {
    @Override
    protected void init() throws WTException {
        for (QueryKey docId : getValueContainers()) {
            for (Map.Entry<String, EPMFamilyTableCell> entry : getCells(docId).entrySet()) {
                if (entry.getValue() instanceof EPMFamilyTableCellDependency) {
                    addValue(docId, entry.getKey(), new DependencyValue((EPMFamilyTableCellDependency) entry.getValue()));
                }
            }
        }
    }

    static class DependencyValue extends StoredValue implements EPMNDFTValueDep {
        private final String uniqueId;

        DependencyValue(EPMFamilyTableCellDependency cell) {
            super(cell.getChildName() != null ? (Object) cell.getChildName() : Boolean.valueOf(!cell.isSuppressed()));
            this.uniqueId = cell.getUniqueId();
        }

        public String getUniqueId() {
            return uniqueId;
        }
    }
}
