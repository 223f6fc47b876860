package com.ptc.core.meta.common;

import wt.util.range.Range;

public class AnalogSet implements DataSet
{
	private final Range boundingRange;

	public AnalogSet(Range boundingRange)
	{
		this.boundingRange = boundingRange;
	}

	public Range getBoundingRange()
	{
		return boundingRange;
	}
}
