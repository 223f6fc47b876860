package wt.ixb.handlers.netmarkets;

import wt.util.WTException;

public class IXInterruptException extends WTException
{
	static final long serialVersionUID = 1;

	public IXInterruptException ()
	{
		super("The export was interrupted");
	}
}
