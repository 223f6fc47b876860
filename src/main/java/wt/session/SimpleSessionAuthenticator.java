package wt.session;

import wt.method.AuthenticationException;
import wt.method.MethodArgs;
import wt.method.MethodAuthenticator;
import wt.method.RemoteMethodServer;

public class SimpleSessionAuthenticator implements MethodAuthenticator
{
	static final long serialVersionUID = 1;

	private final String sessionId;
	private transient RemoteMethodServer server;

	public SimpleSessionAuthenticator(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public MethodArgs newMethodArgs() {
		return endorse(new MethodArgs());
	}

	public MethodArgs endorse(MethodArgs args) {
		args.authentication = this;
		return args;
	}

	public boolean failure(MethodArgs args, AuthenticationException e) {
		return true;
	}

	public boolean init() {
		return sessionId != null;
	}

	public void setServer(RemoteMethodServer server) {
		this.server = server;
	}

	public RemoteMethodServer getServer() {
		return server;
	}
}
