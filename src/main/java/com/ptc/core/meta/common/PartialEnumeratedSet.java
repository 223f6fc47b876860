package com.ptc.core.meta.common;

public class PartialEnumeratedSet implements DataSet
{
	static final long serialVersionUID = 1;

	private final Object[] otherElements;

	public PartialEnumeratedSet(EnumerationEntryIdentifier[] otherElements)
	{
		this.otherElements = otherElements;
	}

	public Object[] getOtherElements()
	{
		return otherElements;
	}
}
