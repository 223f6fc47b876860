package wt.ufid;

import java.io.Serializable;

public class RemoteObjectInfo implements Serializable
{
	static final long serialVersionUID = 1;

	private String remoteObjectId;
	private Repository birthRepository;
	private Repository lastKnownRepository;

	public String getRemoteObjectId()
	{
		return remoteObjectId;
	}

	public void setObjectId(String objectId)
	{
		this.remoteObjectId = objectId;
	}

	public Repository getBirthRepository()
	{
		return birthRepository;
	}

	public void setBirthRepository(Repository birthRepository)
	{
		this.birthRepository = birthRepository;
	}

	public Repository getLastKnownRepository()
	{
		return lastKnownRepository;
	}

	public void setLastKnownRepository(Repository lastKnownRepository)
	{
		this.lastKnownRepository = lastKnownRepository;
	}
}
