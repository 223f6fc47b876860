package wt.pds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import wt.fc.FilterResultProcessor;
import wt.fc.ResultProcessor;
import wt.pom.PersistenceException;
import wt.query.CompositeWhereExpression;
import wt.query.LogicalOperator;
import wt.query.WhereExpression;
import wt.util.WTException;
import wt.util.WTPropertyVetoException;

public class CompositeAccessController implements AccessController, Serializable
{
	static final long serialVersionUID = 1;

	private final List<AccessController> components = new ArrayList<AccessController>();

	public void addComponent(AccessController component)
	{
		components.add(component);
	}

	public WhereExpression buildAccessCondition(Vector tableExpressions) throws PersistenceException
	{
		CompositeWhereExpression and = new CompositeWhereExpression(LogicalOperator.AND);
		WhereExpression single = null;
		for (AccessController component : components)
		{
			WhereExpression condition = component.buildAccessCondition(tableExpressions);
			if (condition == null)
				continue;
			if (single == null)
				single = condition;
			and.append(condition);
		}
		return (and.getExpressions().size() > 1) ? and : single;
	}

	public Vector getItemBuilders(Vector tableExpressions, ResultBuilder resultBuilder, int groupStart) throws PersistenceException
	{
		Vector builders = null;
		for (AccessController component : components)
		{
			Vector next = component.getItemBuilders(tableExpressions, resultBuilder, groupStart + ((builders == null) ? 0 : builders.size()));
			if (next == null)
				continue;
			if (builders == null)
				builders = new Vector();
			builders.addAll(next);
		}
		return builders;
	}

	public FilterResultProcessor getFilter() throws WTException
	{
		List<FilterResultProcessor> filters = new ArrayList<FilterResultProcessor>();
		for (AccessController component : components)
		{
			FilterResultProcessor filter = component.getFilter();
			if (filter != null)
				filters.add(filter);
		}
		if (filters.size() <= 1)
			return filters.isEmpty() ? null : filters.get(0);
		try
		{
			for (int i = 1; i < filters.size(); i++)
				filters.get(i - 1).setResultProcessor(filters.get(i));
		}
		catch (WTPropertyVetoException e)
		{
			throw new WTException(e);
		}
		return new ChainedFilter(filters);
	}

	private static class ChainedFilter implements FilterResultProcessor
	{
		private final List<FilterResultProcessor> filters;

		ChainedFilter(List<FilterResultProcessor> filters)
		{
			this.filters = filters;
		}

		public void addElement(Object element) throws WTException
		{
			filters.get(0).addElement(element);
		}

		public int size()
		{
			return filters.get(0).size();
		}

		public ResultProcessor getResultProcessor()
		{
			return filters.get(filters.size() - 1).getResultProcessor();
		}

		public void setResultProcessor(ResultProcessor processor) throws WTPropertyVetoException
		{
			filters.get(filters.size() - 1).setResultProcessor(processor);
		}

		public void filter() throws WTException
		{
			for (FilterResultProcessor filter : filters)
				filter.filter();
		}

		public void clear() throws WTException
		{
			for (FilterResultProcessor filter : filters)
				filter.clear();
		}
	}
}
