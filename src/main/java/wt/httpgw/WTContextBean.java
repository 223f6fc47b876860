package wt.httpgw;

import javax.servlet.http.HttpServletRequest;

import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;
import wt.util.WTContext;

public class WTContextBean
{
	private final WTContext context = WTContext.newContext();
	private HttpServletRequest request;
	private Throwable exception;
	private boolean active;

	public WTContextBean()
	{
	}

	public WTContext getContext()
	{
		return context;
	}

	public HttpServletRequest getRequest()
	{
		return request;
	}

	public void setRequest(HttpServletRequest request)
	{
		this.request = request;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
		WTContext.setContext(active ? context : null);
	}

	public MethodAuthenticator getAuthentication()
	{
		WTContext previous = WTContext.findContext();
		WTContext.setContext(context);
		try
		{
			return RemoteMethodServer.getDefault().getAuthenticator();
		}
		finally
		{
			if (!active)
			{
				WTContext.setContext(previous);
			}
		}
	}

	public void setAuthentication(MethodAuthenticator authenticator)
	{
		WTContext previous = WTContext.findContext();
		WTContext.setContext(context);
		try
		{
			RemoteMethodServer.getDefault().setAuthenticator(authenticator);
		}
		finally
		{
			if (!active)
			{
				WTContext.setContext(previous);
			}
		}
	}

	public Throwable getException()
	{
		return exception;
	}

	public void setExceptionIfUnset(Throwable exception)
	{
		if (this.exception == null)
		{
			this.exception = exception;
		}
	}

	public void destroy()
	{
		if (active)
		{
			setActive(false);
		}
		request = null;
		context.destroy();
	}
}
