package wt.clients.iba.container;

import java.awt.BorderLayout;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import wt.clients.widgets.BaseSelector;
import wt.clients.widgets.SelectorEvent;
import wt.clients.widgets.SelectorEventListener;

public class MainPanelSelector extends BaseSelector
{
	private final JList list = new JList(new MainPanelSelectorModel());
	private final Vector<SelectorEventListener> listeners = new Vector<SelectorEventListener>();

	public MainPanelSelector()
	{
		super.setLayout(new BorderLayout());
		add(new JScrollPane(list), BorderLayout.CENTER);
		list.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent event)
			{
				if (!event.getValueIsAdjusting())
				{
					SelectorEvent selectorEvent = new SelectorEvent(MainPanelSelector.this, getFirstSelected());
					for (SelectorEventListener listener : new Vector<SelectorEventListener>(listeners))
						listener.valueChanged(selectorEvent);
				}
			}
		});
	}

	public void setModel(DefaultListModel model)
	{
		list.setModel(model);
	}

	public void setSelectionMode(int selectionMode)
	{
		list.setSelectionMode(selectionMode);
	}

	public void setCellRenderer(ListCellRenderer renderer)
	{
		list.setCellRenderer(renderer);
	}

	public void addSelectorListener(SelectorEventListener listener)
	{
		listeners.addElement(listener);
	}

	public void setListData(Vector values)
	{
		DefaultListModel model = (DefaultListModel) list.getModel();
		model.clear();
		for (int i = 0; i < values.size(); i++)
			model.addElement(values.elementAt(i));
	}

	public void addToList(Object value)
	{
		((DefaultListModel) list.getModel()).addElement(value);
	}

	public void removeFromList(Object value)
	{
		((DefaultListModel) list.getModel()).removeElement(value);
	}

	public Vector getSelectedValues()
	{
		return new Vector(list.getSelectedValuesList());
	}

	public Vector getAllValues()
	{
		DefaultListModel model = (DefaultListModel) list.getModel();
		Vector values = new Vector();
		for (int i = 0; i < model.getSize(); i++)
			values.addElement(model.getElementAt(i));
		return values;
	}

	@Override
	public void addValue(Object value)
	{
		addToList(value);
	}

	@Override
	public void setSelectedValue(Object value)
	{
		list.setSelectedValue(value, true);
	}

	@Override
	public Object getFirstSelected()
	{
		return list.getSelectedValue();
	}
}
