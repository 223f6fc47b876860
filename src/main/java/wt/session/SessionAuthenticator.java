package wt.session;

import wt.auth.AuthenticationServer;
import wt.auth.Authenticator;
import wt.method.AuthenticationException;
import wt.method.MethodAuthenticator;

public class SessionAuthenticator implements Authenticator
{
	public static final String USER_NAME_KEY = "wt.session.SessionAuthenticator.username";
	public static final String REAUTH_FLAG_KEY = "wt.session.SessionAuthenticator.reauthFlag";

	public SessionAuthenticator() {
	}

	public String getUserName(Object authentication) {
		SessionContext session = getSession(authentication);
		String name = (session != null) ? (String) session.get(USER_NAME_KEY) : null;
		if (name == null) {
			throw new AuthenticationException(AuthenticationServer.getBootstrapAuthenticator());
		}
		return name;
	}

	public Object setUserName(String name) {
		SessionContext session = new SessionContext();
		if (name != null) {
			session.put(USER_NAME_KEY, name);
		}
		return new TransientSessionAuthenticator(session);
	}

	public MethodAuthenticator newMethodAuthenticator(String name) {
		if (name == null) {
			return AuthenticationServer.getBootstrapAuthenticator();
		}
		SessionContext session = new SessionContext();
		session.put(USER_NAME_KEY, name);
		session.register();
		return new SimpleSessionAuthenticator(session.getSessionId());
	}

	public MethodAuthenticator newMethodAuthenticator(String name, String defaultName) {
		return newMethodAuthenticator(name != null ? name : defaultName);
	}

	public void reauthenticateUser(Object authentication) {
		SessionContext session = getSession(authentication);
		if (session != null) {
			session.put(REAUTH_FLAG_KEY, Boolean.TRUE);
		}
		throw new AuthenticationException(AuthenticationServer.getBootstrapAuthenticator());
	}

	private static SessionContext getSession(Object authentication) {
		if (authentication instanceof SimpleSessionAuthenticator) {
			String sessionId = ((SimpleSessionAuthenticator) authentication).getSessionId();
			return (sessionId != null) ? SessionContext.getContext(sessionId) : null;
		}
		if (authentication instanceof TransientSessionAuthenticator) {
			return ((TransientSessionAuthenticator) authentication).getSession();
		}
		return null;
	}
}
