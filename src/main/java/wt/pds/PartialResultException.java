package wt.pds;

import wt.fc.QueryResult;
import wt.pom.PersistenceException;

public class PartialResultException extends PersistenceException
{
	static final long serialVersionUID = 1;

	private final QueryResult queryResult;

	public PartialResultException(int index)
	{
		this(index, null);
	}

	public PartialResultException(int index, QueryResult queryResult)
	{
		super(pdsResource.class.getName(), pdsResource.PARTIAL_RESULT, new Object[] { Integer.valueOf(index) });
		this.queryResult = queryResult;
	}

	public QueryResult getQueryResult()
	{
		return queryResult;
	}
}
