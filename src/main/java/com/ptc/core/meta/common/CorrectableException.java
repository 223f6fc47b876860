package com.ptc.core.meta.common;

import wt.util.WTException;

public class CorrectableException extends WTException
{
	public CorrectableException(String resourceBundle, String messageKey, Object[] textInserts)
	{
		super(resourceBundle, messageKey, textInserts);
	}
}
