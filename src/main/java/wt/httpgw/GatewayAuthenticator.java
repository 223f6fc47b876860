package wt.httpgw;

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
		return endorse(new MethodArgs());
	}

	public MethodArgs endorse(MethodArgs args)
	{
		args.authentication = this;
		return args;
	}

	public boolean failure(MethodArgs args, AuthenticationException e)
	{
		return false;
	}

	public boolean init()
	{
		return true;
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
