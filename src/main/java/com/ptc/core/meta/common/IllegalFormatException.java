package com.ptc.core.meta.common;

import wt.util.WTException;

public class IllegalFormatException extends WTException
{
	public IllegalFormatException()
	{
	}

	public IllegalFormatException(String message)
	{
		super(message);
	}
}
