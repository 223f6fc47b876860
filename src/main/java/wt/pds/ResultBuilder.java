package wt.pds;

import java.io.Serializable;
import java.util.Vector;

public class ResultBuilder implements Serializable
{
	static final long serialVersionUID = 1;

	private final Vector itemBuilders = new Vector();
	private transient AttributeMapInfo attributeMapInfo;

	public void addItemBuilder(ItemBuilder itemBuilder)
	{
		itemBuilders.addElement(itemBuilder);
	}

	public AttributeMapInfo getAttributeMapInfo()
	{
		return attributeMapInfo;
	}

	public void setAttributeMapInfo(AttributeMapInfo attributeMapInfo)
	{
		this.attributeMapInfo = attributeMapInfo;
	}

	public Vector getItemBuilders()
	{
		return itemBuilders;
	}
}
