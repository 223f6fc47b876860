package wt.templateutil.table;

import java.util.Vector;

public class DefaultHTMLTableColumnModel {

    private Vector htmlTableColumns = new Vector();

    void addColumn(int modelIndex) {
        HTMLTableColumn column = new HTMLTableColumn();
        column.setModelIndex(modelIndex);
        htmlTableColumns.addElement(column);
    }

    void removeAllColumns() {
        htmlTableColumns.removeAllElements();
    }

    int getColumnCount() {
        return htmlTableColumns.size();
    }

    int getModelIndex(int column) {
        return ((HTMLTableColumn) htmlTableColumns.elementAt(column)).getModelIndex();
    }

    Object getHeader(int column) {
        return ((HTMLTableColumn) htmlTableColumns.elementAt(column)).getHeader();
    }

    public Vector getHtmlTableColumns() {
        return htmlTableColumns;
    }

    public void setHtmlTableColumns(Vector htmlTableColumns) {
        this.htmlTableColumns = htmlTableColumns;
    }
}
