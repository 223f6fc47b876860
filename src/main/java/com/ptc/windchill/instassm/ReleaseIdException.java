package com.ptc.windchill.instassm;

import wt.util.WTException;

public class ReleaseIdException extends WTException
{
	static final long serialVersionUID = 1;

	public ReleaseIdException(String msg)
	{
		super(msg);
	}
}
