package com.ptc.core.meta.common;

public class EnumeratedSet extends DiscreteSet
{
	static final long serialVersionUID = 1;

	public EnumeratedSet(EnumerationEntryIdentifier[] elements)
	{
		super(elements);
	}
}
