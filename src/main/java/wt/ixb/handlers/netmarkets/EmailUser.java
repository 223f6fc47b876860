package wt.ixb.handlers.netmarkets;

import java.io.Serializable;

import wt.org.WTUser;

public class EmailUser implements Serializable {

	static final long serialVersionUID = 1;

	private final WTUser user;

	private final boolean email;

	public EmailUser (WTUser user, boolean email)
	{
		this.user = user;
		this.email = email;
	}

	public WTUser getUser ()
	{
		return user;
	}

	public boolean isEmail ()
	{
		return email;
	}
}
