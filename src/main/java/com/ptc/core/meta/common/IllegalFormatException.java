package com.ptc.core.meta.common;

import wt.util.WTException;

public class IllegalFormatException extends WTException
{
}
