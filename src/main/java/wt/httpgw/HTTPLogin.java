package wt.httpgw;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

import com.ptc.net.auth.NetAuthenticator;

import wt.log4j.LogR;
import wt.method.AuthenticationException;
import wt.method.MethodArgs;
import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;
import wt.util.WTProperties;

public class HTTPLogin implements MethodAuthenticator, Externalizable
{
	static final long serialVersionUID = 1;

	private static final Logger logger = LogR.getLogger(HTTPLogin.class.getName());
	private static final String LOGIN_PATH = "servlet/WindchillAuthGW/" + HTTPAuthentication.class.getName() + "/login";

	public String session;
	private transient MethodAuthenticator nestedAuthenticator;
	private transient RemoteMethodServer server;

	public HTTPLogin()
	{
	}

	public HTTPLogin(String session)
	{
		this.session = session;
	}

	public MethodArgs newMethodArgs()
	{
		return (nestedAuthenticator != null) ? nestedAuthenticator.newMethodArgs() : endorse(new MethodArgs());
	}

	public MethodArgs endorse(MethodArgs args)
	{
		if (nestedAuthenticator != null)
		{
			return nestedAuthenticator.endorse(args);
		}
		args.authentication = this;
		return args;
	}

	public boolean failure(MethodArgs args, AuthenticationException e)
	{
		logger.debug("Authentication failure reported, logging in again", e);
		return init();
	}

	public boolean init()
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(WTProperties.getServerCodebase(), LOGIN_PATH).openConnection();
			connection.setAllowUserInteraction(NetAuthenticator.getDefaultAllowUserInteraction());
			if (session != null)
			{
				connection.setRequestProperty("Cookie", "JSESSIONID=" + session);
			}
			RemoteMethodServer credentials = (server != null) ? server : RemoteMethodServer.getDefault();
			String user = credentials.getUserName();
			String password = credentials.getPassword();
			if (user != null && password != null)
			{
				connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ':' + password).getBytes(StandardCharsets.UTF_8)));
			}
			try (InputStream in = connection.getInputStream(); ObjectInputStream objIn = new ObjectInputStream(in))
			{
				MethodAuthenticator authenticator = (MethodAuthenticator) objIn.readObject();
				authenticator.setServer(server);
				nestedAuthenticator = authenticator;
				return authenticator.init();
			}
		}
		catch (IOException | ClassNotFoundException | RuntimeException e)
		{
			logger.error("HTTP login failed", e);
			return false;
		}
	}

	public void setServer(RemoteMethodServer server)
	{
		this.server = server;
	}

	public RemoteMethodServer getServer()
	{
		return server;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(session);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		session = (String) in.readObject();
	}
}
