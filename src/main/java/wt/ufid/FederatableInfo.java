package wt.ufid;

import java.io.Serializable;

import wt.fc.ObjectReference;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;
import wt.util.WTRuntimeException;

public class FederatableInfo implements Serializable
{
	static final long serialVersionUID = 1;

	private Ufid ufid;
	private ObjectReference owningRepository;
	private ObjectReference lastKnownRepository;

	public FederatableInfo()
	{
	}

	public Ufid getUfid()
	{
		return ufid;
	}

	public void setUfid(Ufid ufid) throws WTPropertyVetoException
	{
		this.ufid = ufid;
	}

	public Repository getOwningRepository()
	{
		return (owningRepository == null) ? null : (Repository) owningRepository.getObject();
	}

	public void setOwningRepository(Repository repository)
	{
		this.owningRepository = toReference(repository);
	}

	public Repository getLastKnownRepository()
	{
		return (lastKnownRepository == null) ? null : (Repository) lastKnownRepository.getObject();
	}

	public void setLastKnownRepository(Repository repository)
	{
		this.lastKnownRepository = toReference(repository);
	}

	private static ObjectReference toReference(Repository repository)
	{
		if (repository == null)
			return null;
		try
		{
			return ObjectReference.newObjectReference(repository);
		}
		catch (WTException e)
		{
			throw new WTRuntimeException(e);
		}
	}
}
