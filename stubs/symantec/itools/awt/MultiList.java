package symantec.itools.awt;

import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Replaces the MultiList of the Symantec Visual Cafe runtime (symantec.itools.awt): a list of rows of text cells
 * under column headings (heading colours, column alignments Left/Center/Right); getColumnSize gives a column's right edge (the sizes up to it added); a column of negative size is hidden; a click selects a row (an item event), a double click sends an action event naming the row; setListItems takes one row a string, its cells separated by ';'.
 */
public class MultiList extends Panel implements ItemSelectable {

	private String[] headings = new String[0];
	private int[] columnSizes = new int[0];
	private Font headingFont;
	private Color headingBg = Color.lightGray;
	private Color headingFg = Color.black;
	private String[] columnAlignments = new String[0];
	private Font cellFont;
	private final Vector<String[]> rows = new Vector<String[]>();
	private int selectedRow = -1;
	private boolean multipleMode;
	private final TreeSet<Integer> selectedRows = new TreeSet<Integer>();
	private final Hashtable<String, Image> images = new Hashtable<String, Image>();
	private ActionListener actionListener;
	private ItemListener itemListener;

	public MultiList() {
		setBackground(Color.white);
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				int row = rowAt(e.getY());
				if (row < 0)
					return;
				selectRow(row);
				if (e.getClickCount() > 1 && actionListener != null)
					actionListener.actionPerformed(new ActionEvent(MultiList.this, ActionEvent.ACTION_PERFORMED, String.valueOf(row)));
			}
		});
	}

	public void setHeadings(String[] headings) throws PropertyVetoException {
		this.headings = headings.clone();
		repaint();
	}

	public void setColumnSizes(String[] sizes) throws PropertyVetoException {
		columnSizes = new int[sizes.length];
		for (int i = 0; i < sizes.length; i++)
			columnSizes[i] = Integer.parseInt(sizes[i].trim());
		repaint();
	}

	public void setNumberOfCols(int count) throws PropertyVetoException {
		String[] resized = new String[count];
		for (int i = 0; i < count; i++)
			resized[i] = i < headings.length ? headings[i] : "";
		headings = resized;
		int[] sizes = new int[count];
		System.arraycopy(columnSizes, 0, sizes, 0, Math.min(count, columnSizes.length));
		columnSizes = sizes;
		repaint();
	}

	public int getNumberOfCols() {
		return headings.length;
	}

	public int getColumnSize(int column) {
		int edge = 0;
		for (int i = 0; i <= column && i < columnSizes.length; i++)
			edge += columnSizes[i];
		return column < columnSizes.length ? edge : 0;
	}

	public void setHeadingFont(Font font) throws PropertyVetoException {
		headingFont = font;
		repaint();
	}

	public void setHeadingBg(Color color) throws PropertyVetoException {
		headingBg = color;
		repaint();
	}

	public void setHeadingFg(Color color) throws PropertyVetoException {
		headingFg = color;
		repaint();
	}

	public void setColumnAlignments(String[] alignments) throws PropertyVetoException {
		columnAlignments = alignments.clone();
		repaint();
	}

	public void setHeading(String heading, int column) throws PropertyVetoException {
		if (column >= headings.length)
			setNumberOfCols(column + 1);
		headings[column] = heading;
		repaint();
	}

	public void setColumnAlignment(int column, int alignment) throws PropertyVetoException {
		if (column >= columnAlignments.length) {
			String[] wider = new String[column + 1];
			System.arraycopy(columnAlignments, 0, wider, 0, columnAlignments.length);
			for (int i = columnAlignments.length; i < wider.length; i++)
				wider[i] = "Left";
			columnAlignments = wider;
		}
		columnAlignments[column] = alignment == 1 ? "Center" : alignment == 2 ? "Right" : "Left";
		repaint();
	}

	public void setCellFont(Font font) throws PropertyVetoException {
		cellFont = font;
		repaint();
	}

	public synchronized void addTextCell(int row, int column, String text) {
		while (rows.size() <= row)
			rows.addElement(new String[Math.max(headings.length, column + 1)]);
		String[] cells = rows.elementAt(row);
		if (cells.length <= column) {
			String[] wider = new String[column + 1];
			System.arraycopy(cells, 0, wider, 0, cells.length);
			rows.setElementAt(cells = wider, row);
		}
		cells[column] = text;
		repaint();
	}

	public synchronized void addCell(int row, int column, String text, Image image) {
		if (image == null)
			images.remove(row + "," + column);
		else
			images.put(row + "," + column, image);
		addTextCell(row, column, text);
	}

	public synchronized void setListItems(String[] items) throws PropertyVetoException {
		clear();
		for (int row = 0; row < items.length; row++) {
			String[] cells = items[row].split(";", -1);
			for (int column = 0; column < cells.length; column++)
				addTextCell(row, column, cells[column]);
		}
	}

	public synchronized int getNumberOfRows() {
		return rows.size();
	}

	public synchronized void clear() {
		rows.removeAllElements();
		images.clear();
		selectedRow = -1;
		selectedRows.clear();
		repaint();
	}

	public synchronized String getCellText(int row, int column) {
		String[] cells = rows.elementAt(row);
		return column < cells.length ? cells[column] : null;
	}

	public synchronized void removeRow(int row) {
		rows.removeElementAt(row);
		Hashtable<String, Image> kept = new Hashtable<String, Image>();
		for (String key : images.keySet()) {
			int r = Integer.parseInt(key.substring(0, key.indexOf(',')));
			if (r != row)
				kept.put((r > row ? r - 1 : r) + key.substring(key.indexOf(',')), images.get(key));
		}
		images.clear();
		images.putAll(kept);
		TreeSet<Integer> shifted = new TreeSet<Integer>();
		for (Integer r : selectedRows)
			if (r.intValue() != row)
				shifted.add(Integer.valueOf(r.intValue() > row ? r.intValue() - 1 : r.intValue()));
		selectedRows.clear();
		selectedRows.addAll(shifted);
		if (selectedRow == row)
			selectedRow = -1;
		else if (selectedRow > row)
			selectedRow--;
		repaint();
	}

	public void setMultipleMode(boolean multipleMode) throws PropertyVetoException {
		this.multipleMode = multipleMode;
		if (!multipleMode)
			selectedRows.clear();
	}

	public synchronized int[] getSelectedRows() {
		if (!multipleMode)
			return selectedRow < 0 ? new int[0] : new int[] { selectedRow };
		int[] result = new int[selectedRows.size()];
		int i = 0;
		for (Integer row : selectedRows)
			result[i++] = row.intValue();
		return result;
	}

	public void selectRow(int row) {
		if (multipleMode && row >= 0 && !selectedRows.add(Integer.valueOf(row))) {
			selectedRows.remove(Integer.valueOf(row));
			if (selectedRow == row)
				selectedRow = selectedRows.isEmpty() ? -1 : selectedRows.last().intValue();
			repaint();
			if (itemListener != null)
				itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(row), ItemEvent.DESELECTED));
			return;
		}
		selectedRow = row;
		repaint();
		if (itemListener != null && row >= 0)
			itemListener.itemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, Integer.valueOf(row), ItemEvent.SELECTED));
	}

	public void setSelectedRow(int row) {
		selectedRow = row;
		selectedRows.clear();
		if (row >= 0)
			selectedRows.add(Integer.valueOf(row));
		repaint();
	}

	public synchronized void deselectRow(int row) {
		selectedRows.remove(Integer.valueOf(row));
		if (selectedRow == row)
			selectedRow = selectedRows.isEmpty() ? -1 : selectedRows.last().intValue();
		repaint();
	}

	public void deselectAll() {
		setSelectedRow(-1);
	}

	protected synchronized void reorderRows(int[] order) {
		Vector<String[]> moved = new Vector<String[]>();
		Hashtable<String, Image> movedImages = new Hashtable<String, Image>();
		for (int r = 0; r < order.length; r++) {
			moved.addElement(rows.elementAt(order[r]));
			for (String key : images.keySet())
				if (key.startsWith(order[r] + ","))
					movedImages.put(r + key.substring(key.indexOf(',')), images.get(key));
		}
		rows.removeAllElements();
		rows.addAll(moved);
		images.clear();
		images.putAll(movedImages);
		setSelectedRow(-1);
	}

	public int getSelectedRow() {
		return selectedRow;
	}

	public synchronized void addActionListener(ActionListener listener) {
		actionListener = AWTEventMulticaster.add(actionListener, listener);
	}

	public synchronized void addItemListener(ItemListener listener) {
		itemListener = AWTEventMulticaster.add(itemListener, listener);
	}

	public synchronized void removeItemListener(ItemListener listener) {
		itemListener = AWTEventMulticaster.remove(itemListener, listener);
	}

	public Object[] getSelectedObjects() {
		int row = selectedRow;
		return row < 0 ? null : new Object[] { Integer.valueOf(row) };
	}

	public Dimension getPreferredSize() {
		int width = 0;
		for (int i = 0; i < columnSizes.length; i++)
			width += columnSizes[i];
		return new Dimension(getSize().width > 0 ? getSize().width : Math.max(width, 100), 100);
	}

	protected int rowHeight() {
		Font font = cellFont != null ? cellFont : getFont();
		return font == null ? 16 : getFontMetrics(font).getHeight() + 2;
	}

	protected int rowAt(int y) {
		int row = y / rowHeight() - 1;
		return row >= 0 && row < getNumberOfRows() ? row : -1;
	}

	protected int columnX(int column) {
		int x = 0;
		for (int i = 0; i < column; i++)
			x += i < columnSizes.length && columnSizes[i] != 0 ? Math.max(columnSizes[i], 0) : getSize().width / Math.max(headings.length, 1);
		return x;
	}

	private boolean hidden(int column) {
		return column < columnSizes.length && columnSizes[column] < 0;
	}

	public synchronized void paint(Graphics g) {
		int height = rowHeight();
		g.setColor(headingBg);
		g.fillRect(0, 0, getSize().width, height);
		g.setColor(headingFg);
		if (headingFont != null)
			g.setFont(headingFont);
		FontMetrics metrics = g.getFontMetrics();
		for (int i = 0; i < headings.length; i++)
			if (!hidden(i))
				g.drawString(headings[i], columnX(i) + 2, height - metrics.getDescent() - 1);
		if (cellFont != null)
			g.setFont(cellFont);
		metrics = g.getFontMetrics();
		for (int r = 0; r < rows.size(); r++) {
			int y = (r + 1) * height;
			if (r == selectedRow || multipleMode && selectedRows.contains(Integer.valueOf(r))) {
				g.setColor(Color.blue);
				g.fillRect(0, y, getSize().width, height);
				g.setColor(Color.white);
			}
			String[] cells = rows.elementAt(r);
			for (int c = 0; c < cells.length; c++) {
				int x = columnX(c) + 2;
				Image image = images.get(r + "," + c);
				if (image != null) {
					g.drawImage(image, x, y + 1, height - 2, height - 2, this);
					x += height;
				}
				if (cells[c] != null && !hidden(c)) {
					String alignment = c < columnAlignments.length ? columnAlignments[c] : "Left";
					int free = columnX(c + 1) - x - 2 - metrics.stringWidth(cells[c]);
					if ("Right".equalsIgnoreCase(alignment))
						x += Math.max(free, 0);
					else if ("Center".equalsIgnoreCase(alignment))
						x += Math.max(free / 2, 0);
					g.drawString(cells[c], x, y + height - metrics.getDescent() - 1);
				}
			}
			g.setColor(Color.black);
		}
	}
}
