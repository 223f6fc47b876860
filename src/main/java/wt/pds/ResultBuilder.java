package wt.pds;

import java.io.Serializable;
import java.util.Vector;

public class ResultBuilder implements Serializable
{
	static final long serialVersionUID = 1;

	private final Vector itemBuilders = new Vector();

	public void addItemBuilder(ItemBuilder itemBuilder)
	{
		itemBuilders.addElement(itemBuilder);
	}

	public Vector getItemBuilders()
	{
		return itemBuilders;
	}
}
