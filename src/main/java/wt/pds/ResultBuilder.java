package wt.pds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import wt.fc.ObjectTable;
import wt.util.WTPropertyVetoException;

public class ResultBuilder implements Serializable
{
	static final long serialVersionUID = 1;

	private final Vector itemBuilders = new Vector();
	private final List<Object> selectOrder = new ArrayList<Object>();
	private transient AttributeMapInfo attributeMapInfo;
	private transient AccessControllerProcessor accessControllerProcessor;
	private transient ObjectTable objectTable;

	public void addItemBuilder(ItemBuilder itemBuilder)
	{
		itemBuilders.addElement(itemBuilder);
		selectOrder.add(itemBuilder);
	}

	public AttributeMapInfo getAttributeMapInfo()
	{
		return attributeMapInfo;
	}

	public void setAttributeMapInfo(AttributeMapInfo attributeMapInfo)
	{
		this.attributeMapInfo = attributeMapInfo;
	}

	public AccessControllerProcessor getAccessControllerProcessor()
	{
		return accessControllerProcessor;
	}

	public void setAccessControllerProcessor(AccessControllerProcessor accessControllerProcessor)
	{
		this.accessControllerProcessor = accessControllerProcessor;
	}

	public ObjectTable getObjectTable()
	{
		return objectTable;
	}

	public void setObjectTable(ObjectTable objectTable) throws WTPropertyVetoException
	{
		this.objectTable = objectTable;
	}

	public Vector getItemBuilders()
	{
		return itemBuilders;
	}

	public List<Object> getSelectOrder()
	{
		return selectOrder;
	}
}
