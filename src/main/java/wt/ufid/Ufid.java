package wt.ufid;

import java.io.Serializable;

public class Ufid implements Serializable
{
	static final long serialVersionUID = 1;

	private String objectId;
	private String guid;
	private String domain;

	public Ufid()
	{
	}

	public Ufid(String objectId, Repository repository)
	{
		this.objectId = objectId;
		this.guid = repository.getGuid();
		this.domain = repository.getLastKnownDomain();
	}

	public String getObjectId()
	{
		return objectId;
	}

	public String getGuid()
	{
		return guid;
	}

	public String getDomain()
	{
		return domain;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof Ufid))
			return false;
		Ufid other = (Ufid) obj;
		return String.valueOf(objectId).equals(String.valueOf(other.objectId))
			&& String.valueOf(guid).equals(String.valueOf(other.guid));
	}

	@Override
	public int hashCode()
	{
		return String.valueOf(objectId).hashCode() ^ String.valueOf(guid).hashCode();
	}

	@Override
	public String toString()
	{
		return objectId + "@" + domain;
	}
}
