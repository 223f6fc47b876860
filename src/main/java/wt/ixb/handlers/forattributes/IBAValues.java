package wt.ixb.handlers.forattributes;

import wt.facade.ixb.IxbElement;
import wt.util.WTException;

class IBAValues
{
	private final String attrPath;
	private final String attrType;
	private final String attrValue;

	IBAValues(IxbElement ibaElement) throws WTException
	{
		attrPath = ibaElement.getValue("ibaPath");
		attrType = ibaElement.getValue("ibaType");
		attrValue = ibaElement.getValue("ibaValue");
	}

	String getattrPath()
	{
		return attrPath;
	}

	String getattrType()
	{
		return attrType;
	}

	String getattrValue()
	{
		return attrValue;
	}
}
