package wt.session;

import java.io.Serializable;

public class TransientSessionAuthenticator implements Serializable
{
	static final long serialVersionUID = 1;

	private final transient SessionContext session;

	public TransientSessionAuthenticator(SessionContext session) {
		this.session = session;
	}

	public SessionContext getSession() {
		return session;
	}
}
