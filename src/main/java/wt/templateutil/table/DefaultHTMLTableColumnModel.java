package wt.templateutil.table;

import java.util.Vector;

public class DefaultHTMLTableColumnModel {

    private final Vector modelIndexes = new Vector();

    void addColumn(int modelIndex) {
        modelIndexes.addElement(Integer.valueOf(modelIndex));
    }

    void removeAllColumns() {
        modelIndexes.removeAllElements();
    }

    int getColumnCount() {
        return modelIndexes.size();
    }

    int getModelIndex(int column) {
        return ((Integer) modelIndexes.elementAt(column)).intValue();
    }
}
