package com.ptc.core.query.common;

import java.io.Serializable;

public class MultivaluedAllNegatedArgument implements Serializable
{
	static final long serialVersionUID = 1;

	private final Object actualArgument;

	public MultivaluedAllNegatedArgument(Object actualArgument)
	{
		this.actualArgument = actualArgument;
	}

	public Object getActualArgument()
	{
		return actualArgument;
	}
}
