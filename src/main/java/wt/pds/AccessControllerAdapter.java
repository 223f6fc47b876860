package wt.pds;

import java.util.Vector;

import wt.fc.FilterResultProcessor;
import wt.pom.PersistenceException;
import wt.query.WhereExpression;
import wt.util.WTException;

public abstract class AccessControllerAdapter implements AccessController
{
	public WhereExpression buildAccessCondition(Vector tableExpressions) throws PersistenceException
	{
		return null;
	}

	public Vector getItemBuilders(Vector tableExpressions, ResultBuilder resultBuilder, int groupStart) throws PersistenceException
	{
		return null;
	}

	public FilterResultProcessor getFilter() throws WTException
	{
		return null;
	}
}
