package wt.units.display;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class DefaultUnitDisplayInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String displayUnitString;

	public DefaultUnitDisplayInfo()
	{
	}

	public DefaultUnitDisplayInfo(String displayUnitString)
	{
		this.displayUnitString = displayUnitString;
	}

	public String getDisplayUnitString()
	{
		return displayUnitString;
	}

	public void setDisplayUnitString(String displayUnitString) throws WTPropertyVetoException
	{
		this.displayUnitString = displayUnitString;
	}
}
