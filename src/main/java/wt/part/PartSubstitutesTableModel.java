package wt.part;

import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import wt.util.WTRuntimeException;

public class PartSubstitutesTableModel extends AbstractTableModel {

    static final long serialVersionUID = 1;

    private final Class[] objectClasses = new Class[4];
    private final Vector[] objects = new Vector[4];
    private final Vector[] columns = { new Vector(), new Vector(), new Vector(), new Vector() };

    public void setResultVector(Class aClass, Vector aObjects, Class bClass, Vector bObjects, Class cClass, Vector cObjects, Class dClass,
            Vector dObjects) {
        objectClasses[0] = aClass;
        objectClasses[1] = bClass;
        objectClasses[2] = cClass;
        objectClasses[3] = dClass;
        objects[0] = aObjects;
        objects[1] = bObjects;
        objects[2] = cObjects;
        objects[3] = dObjects;
        fireTableStructureChanged();
    }

    public void setAObjectColumns(Vector names) {
        setColumns(0, names);
    }

    public void setBObjectColumns(Vector names) {
        setColumns(1, names);
    }

    public void setCObjectColumns(Vector names) {
        setColumns(2, names);
    }

    public void setDObjectColumns(Vector names) {
        setColumns(3, names);
    }

    private void setColumns(int object, Vector names) {
        columns[object] = names;
        fireTableStructureChanged();
    }

    public int getRowCount() {
        return objects[0] == null ? 0 : objects[0].size();
    }

    public int getColumnCount() {
        return columns[0].size() + columns[1].size() + columns[2].size() + columns[3].size();
    }

    public String getColumnName(int column) {
        int object = 0;
        for (; column >= columns[object].size(); object++)
            column -= columns[object].size();
        return (String) columns[object].elementAt(column);
    }

    public Object getValueAt(int row, int column) {
        int object = 0;
        for (; column >= columns[object].size(); object++)
            column -= columns[object].size();
        Object value = objects[object].elementAt(row);
        String name = (String) columns[object].elementAt(column);
        try {
            return objectClasses[object].getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(value);
        } catch (InvocationTargetException e) {
            throw new WTRuntimeException(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new WTRuntimeException(e);
        }
    }
}
