package wt.clients.iba.container;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import wt.iba.value.litevalue.AbstractValueView;

public class ValueDetailsDependencyPanel extends JPanel
{
	private final DefaultListModel values = new DefaultListModel();

	public ValueDetailsDependencyPanel()
	{
		super(new BorderLayout());
		JList list = new JList(values);
		list.setCellRenderer(new MainPanelListCellRenderer());
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	public void add(AbstractValueView value)
	{
		values.addElement(value);
	}

	public void remove(Object value)
	{
		values.removeElement(value);
	}
}
