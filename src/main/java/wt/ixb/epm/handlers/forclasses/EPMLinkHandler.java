package wt.ixb.epm.handlers.forclasses;

public final class EPMLinkHandler
{
	private EPMLinkHandler()
	{
	}
}
