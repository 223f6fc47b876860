package wt.pds;

import java.util.Vector;

import wt.fc.FilterResultProcessor;
import wt.pom.PersistenceException;
import wt.query.WhereExpression;
import wt.util.WTException;

public interface AccessController
{
	WhereExpression buildAccessCondition(Vector tableExpressions) throws PersistenceException;

	Vector getItemBuilders(Vector tableExpressions, ResultBuilder resultBuilder, int groupStart) throws PersistenceException;

	FilterResultProcessor getFilter() throws WTException;
}
