package wt.ufid;

import wt.fc.PersistenceHelper;
import wt.fc.QueryResult;
import wt.query.QuerySpec;
import wt.query.SearchCondition;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class FederatableServerHelper
{
	public static final UfidSrvService service = ServiceFactory.getService(UfidSrvService.class);

	private FederatableServerHelper()
	{
	}

	public static Repository getLocalRepository() throws WTException
	{
		return service.getLocalRepository();
	}

	public static Repository getRepository(String lastKnownDomain) throws WTException
	{
		if (lastKnownDomain == null)
			return null;
		QuerySpec querySpec = new QuerySpec(Repository.class);
		querySpec.appendWhere(new SearchCondition(Repository.class, Repository.LAST_KNOWN_DOMAIN, SearchCondition.EQUAL, lastKnownDomain), 0);
		QueryResult result = PersistenceHelper.manager.find(querySpec);
		return result.hasMoreElements() ? (Repository) result.nextElement() : null;
	}
}
