package com.ptc.core.meta.common;

public class EmptySet implements DataSet
{
	private final boolean complement;

	public EmptySet(boolean complement)
	{
		this.complement = complement;
	}
}
