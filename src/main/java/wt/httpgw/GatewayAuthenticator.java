package wt.httpgw;

import java.rmi.RemoteException;

import wt.auth.Authentication;
import wt.method.AuthenticationException;
import wt.method.MethodArgs;
import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;

public class GatewayAuthenticator implements MethodAuthenticator
{
	static final long serialVersionUID = 1;

	private String remoteUser;
	private String acceptLanguage;
	MethodAuthenticator nestedAuthenticator;
	private transient RemoteMethodServer server;
	private transient boolean reinitialized;

	public GatewayAuthenticator()
	{
	}

	public String getRemoteUser()
	{
		return remoteUser;
	}

	public void setRemoteUser(String remoteUser)
	{
		this.remoteUser = remoteUser;
	}

	public String getAcceptLanguage()
	{
		return acceptLanguage;
	}

	public void setAcceptLanguage(String acceptLanguage)
	{
		this.acceptLanguage = acceptLanguage;
	}

	public MethodArgs newMethodArgs()
	{
		reinitialized = false;
		return endorse(new MethodArgs());
	}

	public MethodArgs endorse(MethodArgs args)
	{
		args.authentication = (nestedAuthenticator != null) ? nestedAuthenticator : this;
		return args;
	}

	public boolean failure(MethodArgs args, AuthenticationException e)
	{
		if (reinitialized)
		{
			return true;
		}
		reinitialized = true;
		return !init();
	}

	public boolean init()
	{
		try
		{
			MethodAuthenticator authenticator = Authentication.init(this);
			nestedAuthenticator = (authenticator instanceof GatewayAuthenticator) ? ((GatewayAuthenticator) authenticator).nestedAuthenticator : authenticator;
		}
		catch (RemoteException | RuntimeException | AuthenticationException e)
		{
			nestedAuthenticator = null;
		}
		return nestedAuthenticator != null;
	}

	public void setServer(RemoteMethodServer server)
	{
		this.server = server;
	}

	public RemoteMethodServer getServer()
	{
		return server;
	}
}
