package wt.query.specification;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import wt.query.LogicalOperator;
import wt.util.WTPropertyVetoException;

public class DefaultClassSearchSpec implements Serializable
{
	static final long serialVersionUID = 1;

	private final List<Class> targetClasses = new ArrayList<Class>();
	private final List<SearchExpression> expressions = new ArrayList<SearchExpression>();
	private final List<LogicalOperator> connectors = new ArrayList<LogicalOperator>();

	public void addTargetClass(Class targetClass)
	{
		targetClasses.add(targetClass);
	}

	public List<Class> getTargetClasses()
	{
		return targetClasses;
	}

	public void addSearchExpression(LogicalOperator connector, SearchExpression expression) throws WTPropertyVetoException
	{
		connectors.add(connector == null ? LogicalOperator.AND : connector);
		expressions.add(expression);
	}

	public void addSearchExpression(SearchExpression expression) throws WTPropertyVetoException
	{
		addSearchExpression(LogicalOperator.AND, expression);
	}

	public List<SearchExpression> getSearchExpressions()
	{
		return expressions;
	}

	public LogicalOperator getConnectorAt(int index)
	{
		return connectors.get(index);
	}
}
