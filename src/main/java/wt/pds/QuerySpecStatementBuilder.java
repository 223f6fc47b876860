package wt.pds;

import wt.pom.WTConnection;
import wt.query.QueryException;
import wt.query.QuerySpec;
import wt.query.WhereExpression;
import wt.util.WTException;

public class QuerySpecStatementBuilder implements StatementBuilder
{
	private final QuerySpec querySpec;

	public QuerySpecStatementBuilder(QuerySpec querySpec)
	{
		this.querySpec = querySpec;
	}

	public void appendJoin(SourceIdJoinCondition join) throws QueryException
	{
		appendCondition(join);
	}

	public void appendCondition(WhereExpression condition) throws QueryException
	{
		querySpec.appendCondition(condition);
	}

	public String[] buildSQL(ResultBuilder resultBuilder, WTConnection connection, boolean forUpdate) throws WTException
	{
		return connection.getPds().buildSQL(connection, querySpec);
	}
}
