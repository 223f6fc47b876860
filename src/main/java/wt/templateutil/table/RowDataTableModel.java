package wt.templateutil.table;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import wt.util.WTMessage;

public class RowDataTableModel extends AbstractTableModel implements TableHeaderSetter {

    private Vector rowDataObjects = new Vector();
    private Vector tableColumns = new Vector();
    private Locale locale = Locale.getDefault();
    private final Map headers = new HashMap();
    private final Map values = new HashMap();

    public void setRowDataObjects(Vector rows) {
        rowDataObjects = rows == null ? new Vector() : rows;
        values.clear();
        fireTableDataChanged();
    }

    public void setTableColumns(Vector columns) {
        tableColumns = columns == null ? new Vector() : columns;
        fireTableStructureChanged();
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public int getRowCount() {
        return rowDataObjects.size();
    }

    public int getColumnCount() {
        return tableColumns.size();
    }

    public String getColumnName(int column) {
        Object name = tableColumns.elementAt(column);
        Object header = headers.get(name);
        return String.valueOf(header != null ? header : name);
    }

    public void setHeaderFromResource(String resource, String key, String column) {
        headers.put(column, WTMessage.getLocalizedMessage(resource, key, null, locale));
    }

    public void setValueAt(Object value, int row, int column) {
        values.put(row + "," + column, value);
        fireTableCellUpdated(row, column);
    }

    public Object getValueAt(int row, int column) {
        String cell = row + "," + column;
        if (values.containsKey(cell)) {
            return values.get(cell);
        }
        return getAttribute(rowDataObjects.elementAt(row), String.valueOf(tableColumns.elementAt(column)));
    }

    private static Object getAttribute(Object object, String attribute) {
        if (object == null || attribute.isEmpty()) {
            return null;
        }
        String getter = Character.toUpperCase(attribute.charAt(0)) + attribute.substring(1);
        for (String prefix : new String[] { "get", "is" }) {
            try {
                Method method = object.getClass().getMethod(prefix + getter);
                return method.invoke(object);
            } catch (NoSuchMethodException e) {
                continue;
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
