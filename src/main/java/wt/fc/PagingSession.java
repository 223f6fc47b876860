package wt.fc;

import wt.util.WTException;

public class PagingSession extends _PagingSession
{
	static final long serialVersionUID = 1;

	public static PagingSession newPagingSession() throws WTException
	{
		PagingSession session = new PagingSession();
		session.initialize();
		return session;
	}

	public long getSessionId()
	{
		return getPersistInfo().getObjectIdentifier().getId();
	}
}
