package wt.security;

import wt.util.WTRuntimeException;

public class WTSecurityException extends WTRuntimeException
{
	public WTSecurityException(String msg) {
		super(msg);
	}
}
