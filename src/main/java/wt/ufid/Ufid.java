package wt.ufid;

import java.io.Serializable;

import wt.util.WTPropertyVetoException;

public class Ufid implements Serializable
{
	static final long serialVersionUID = 1;

	private String objectId;
	private String guid;
	private String domain;
	private RemoteObjectInfo remoteInfo;

	public Ufid()
	{
	}

	public Ufid(String objectId, Repository repository)
	{
		this.objectId = objectId;
		this.guid = repository.getGuid();
		this.domain = repository.getLastKnownDomain();
		this.remoteInfo = new RemoteObjectInfo();
		remoteInfo.setObjectId(objectId);
		remoteInfo.setBirthRepository(repository);
		remoteInfo.setLastKnownRepository(repository);
	}

	public String getObjectId()
	{
		return objectId;
	}

	public RemoteObjectInfo getRemoteInfo()
	{
		return remoteInfo;
	}

	public void setRemoteInfo(RemoteObjectInfo remoteInfo) throws WTPropertyVetoException
	{
		this.remoteInfo = remoteInfo;
		this.objectId = remoteInfo.getRemoteObjectId();
		Repository repository = remoteInfo.getLastKnownRepository();
		this.guid = repository == null ? null : repository.getGuid();
		this.domain = repository == null ? null : repository.getLastKnownDomain();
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
