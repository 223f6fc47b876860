package wt.clients.iba.container;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import wt.iba.value.litevalue.AbstractValueView;

public class MainPanelListCellRenderer extends DefaultListCellRenderer
{
	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		Object shown = (value instanceof AbstractValueView) ? ((AbstractValueView) value).getLocalizedDisplayString() : value;
		return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
	}
}
