package com.ptc.core.meta.common;

public class DisplayOperationIdentifier implements Identifier
{
	static final long serialVersionUID = 1;

	public DisplayOperationIdentifier()
	{
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj != null && obj.getClass() == getClass();
	}

	@Override
	public int hashCode()
	{
		return getClass().hashCode();
	}
}
