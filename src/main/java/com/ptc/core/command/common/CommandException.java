package com.ptc.core.command.common;

import wt.util.WTException;

public class CommandException extends WTException
{
	static final long serialVersionUID = 1;

	public CommandException(String msg)
	{
		super(msg);
	}

	public CommandException(Throwable nestedThrowable)
	{
		super(nestedThrowable);
	}
}
