package com.ptc.core.meta.common.impl;

import com.ptc.core.meta.common.IllegalFormatException;

public class LogicalAttributeFormatException extends IllegalFormatException
{
	static final long serialVersionUID = 1;

	public LogicalAttributeFormatException(String message)
	{
		super(message);
	}
}
