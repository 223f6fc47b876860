package com.ptc.core.meta.common;

public class DiscreteSet implements DataSet
{
	private final Object[] elements;

	public DiscreteSet(Object[] elements)
	{
		this.elements = elements;
	}

	public Object[] getElements()
	{
		return elements;
	}
}
