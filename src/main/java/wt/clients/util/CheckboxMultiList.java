package wt.clients.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

import symantec.itools.awt.MultiList;
import wt.util.WTContext;

public class CheckboxMultiList extends MultiList {

	private final Hashtable checkboxes = new Hashtable();
	private boolean editable = true;

	public synchronized void addCheckboxCell(int row, int column, boolean selected) {
		addCheckboxCell(row, column, "", selected);
	}

	public synchronized void addCheckboxCell(int row, int column, String text, boolean selected) {
		addTextCell(row, column, text);
		checkboxes.put(row + "," + column, Boolean.valueOf(selected));
		repaint();
	}

	public synchronized boolean isCheckboxSelected(int row, int column) {
		Boolean selected = (Boolean) checkboxes.get(row + "," + column);
		return selected != null && selected.booleanValue();
	}

	public synchronized void setCheckboxSelected(int row, int column, boolean selected) {
		if (checkboxes.containsKey(row + "," + column)) {
			checkboxes.put(row + "," + column, Boolean.valueOf(selected));
			repaint();
		}
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public synchronized void removeRow(int row) {
		Hashtable kept = new Hashtable();
		for (java.util.Enumeration keys = checkboxes.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			int r = Integer.parseInt(key.substring(0, key.indexOf(',')));
			if (r != row)
				kept.put((r > row ? r - 1 : r) + key.substring(key.indexOf(',')), checkboxes.get(key));
		}
		checkboxes.clear();
		checkboxes.putAll(kept);
		super.removeRow(row);
	}

	public synchronized void clear() {
		checkboxes.clear();
		super.clear();
	}

	public synchronized void sort() {
		int count = getNumberOfRows();
		Integer[] order = new Integer[count];
		for (int i = 0; i < count; i++)
			order[i] = Integer.valueOf(i);
		final Collator collator = Collator.getInstance(WTContext.getContext().getLocale());
		Arrays.sort(order, new Comparator() {
			public int compare(Object a, Object b) {
				String first = getCellText(((Integer) a).intValue(), 0);
				String second = getCellText(((Integer) b).intValue(), 0);
				return collator.compare(first == null ? "" : first, second == null ? "" : second);
			}
		});
		int[] rows = new int[count];
		Hashtable moved = new Hashtable();
		for (int r = 0; r < count; r++) {
			rows[r] = order[r].intValue();
			for (java.util.Enumeration keys = checkboxes.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				if (key.startsWith(rows[r] + ","))
					moved.put(r + key.substring(key.indexOf(',')), checkboxes.get(key));
			}
		}
		checkboxes.clear();
		checkboxes.putAll(moved);
		reorderRows(rows);
	}

	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_CLICKED && editable) {
			int row = rowAt(e.getY());
			int column = columnAt(e.getX());
			if (row >= 0 && column >= 0 && checkboxes.containsKey(row + "," + column))
				setCheckboxSelected(row, column, !isCheckboxSelected(row, column));
		}
		super.processMouseEvent(e);
	}

	private int columnAt(int x) {
		for (int c = 0; c < getNumberOfCols(); c++)
			if (x >= columnX(c) && x < columnX(c + 1))
				return c;
		return -1;
	}

	public synchronized void paint(Graphics g) {
		super.paint(g);
		int height = rowHeight();
		int box = Math.max(height - 6, 6);
		for (java.util.Enumeration keys = checkboxes.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			int row = Integer.parseInt(key.substring(0, key.indexOf(',')));
			int column = Integer.parseInt(key.substring(key.indexOf(',') + 1));
			int x = (columnX(column) + columnX(column + 1) - box) / 2;
			int y = (row + 1) * height + (height - box) / 2;
			g.setColor(Color.white);
			g.fillRect(x, y, box, box);
			g.setColor(Color.black);
			g.drawRect(x, y, box, box);
			if (((Boolean) checkboxes.get(key)).booleanValue()) {
				g.drawLine(x + 2, y + box / 2, x + box / 2, y + box - 2);
				g.drawLine(x + box / 2, y + box - 2, x + box - 2, y + 2);
			}
		}
	}
}
