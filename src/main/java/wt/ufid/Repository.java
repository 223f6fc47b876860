package wt.ufid;

import wt.util.WTRuntimeException;

public class Repository extends _Repository
{
	static final long serialVersionUID = 1;

	public static Repository newRepository(String guid, String lastKnownDomain)
	{
		Repository repository = new Repository();
		repository.setGuid(guid);
		repository.setLastKnownDomain(lastKnownDomain);
		return repository;
	}

	public static Repository newRepository(String guid, String repositoryType, String lastKnownDomain)
	{
		Repository repository = newRepository(guid, lastKnownDomain);
		repository.setRepositoryType(repositoryType);
		return repository;
	}

	public String getDisplayName()
	{
		return getLastKnownDomain();
	}

	public boolean isLocal()
	{
		Repository local;
		try
		{
			local = FederatableServerHelper.getLocalRepository();
		}
		catch (UfidException e)
		{
			throw new WTRuntimeException(e);
		}
		return local != null && getGuid() != null && getGuid().equals(local.getGuid());
	}
}
