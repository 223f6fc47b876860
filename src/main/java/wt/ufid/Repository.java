package wt.ufid;

public class Repository extends _Repository
{
	static final long serialVersionUID = 1;

	public static Repository newRepository(String guid, String domain)
	{
		Repository repository = new Repository();
		repository.setGuid(guid);
		repository.setDomain(domain);
		return repository;
	}
}
