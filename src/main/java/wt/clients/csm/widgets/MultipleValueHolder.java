package wt.clients.csm.widgets;

import java.util.Vector;

public class MultipleValueHolder
{
	private final Vector dataVector;
	private Object selectedItem;

	public MultipleValueHolder(Vector dataVector)
	{
		this.dataVector = dataVector;
	}

	public Vector getDataVector()
	{
		return dataVector;
	}

	public Object getSelectedItem()
	{
		return selectedItem;
	}

	public void setSelectedItem(Object selectedItem)
	{
		this.selectedItem = selectedItem;
	}
}
