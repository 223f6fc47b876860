package wt.clients.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public class TableSorter extends AbstractTableModel implements TableModelListener {

	private final TableModel model;
	private Integer[] rows = new Integer[0];
	private int sortColumn = -1;
	private boolean ascending = true;

	public TableSorter(TableModel model) {
		this.model = model;
		model.addTableModelListener(this);
		reallocate();
	}

	public TableModel getModel() {
		return model;
	}

	public int getRowCount() {
		return model.getRowCount();
	}

	public int getColumnCount() {
		return model.getColumnCount();
	}

	public String getColumnName(int column) {
		return model.getColumnName(column);
	}

	public Class getColumnClass(int column) {
		return model.getColumnClass(column);
	}

	public boolean isCellEditable(int row, int column) {
		return model.isCellEditable(modelRow(row), column);
	}

	public Object getValueAt(int row, int column) {
		return model.getValueAt(modelRow(row), column);
	}

	public void setValueAt(Object value, int row, int column) {
		model.setValueAt(value, modelRow(row), column);
	}

	private int modelRow(int row) {
		return (row < rows.length) ? rows[row].intValue() : row;
	}

	public void tableChanged(TableModelEvent event) {
		reallocate();
		if (sortColumn >= 0 && sortColumn < model.getColumnCount())
			sort();
		fireTableChanged(new TableModelEvent(this));
	}

	private void sortByColumn(int column, boolean ascending) {
		sortColumn = column;
		this.ascending = ascending;
		sort();
		fireTableChanged(new TableModelEvent(this));
	}

	public void addMouseListenerToHeaderInTable(final JTable table) {
		table.setColumnSelectionAllowed(false);
		final JTableHeader header = table.getTableHeader();
		header.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				int viewColumn = header.getColumnModel().getColumnIndexAtX(event.getX());
				if (viewColumn < 0 || event.getClickCount() != 1)
					return;
				int column = table.convertColumnIndexToModel(viewColumn);
				sortByColumn(column, column == sortColumn ? !ascending : true);
			}
		});
	}

	private void reallocate() {
		rows = new Integer[model.getRowCount()];
		for (int i = 0; i < rows.length; i++)
			rows[i] = Integer.valueOf(i);
	}

	private void sort() {
		final int column = sortColumn;
		Arrays.sort(rows, new Comparator<Integer>() {
			public int compare(Integer a, Integer b) {
				int result = compareValues(model.getValueAt(a.intValue(), column), model.getValueAt(b.intValue(), column));
				return ascending ? result : -result;
			}
		});
	}

	private static int compareValues(Object a, Object b) {
		if (a == null || b == null)
			return (a == null) ? ((b == null) ? 0 : -1) : 1;
		if (a instanceof Comparable && a.getClass() == b.getClass())
			return ((Comparable) a).compareTo(b);
		return a.toString().compareTo(b.toString());
	}
}
