package wt.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import wt.pds.ResultBuilder;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;
import wt.util.WTPropertyVetoException;

public class CompoundQuerySpec implements StatementSpec
{
	static final long serialVersionUID = 1;

	private final Vector<StatementSpec> components = new Vector<StatementSpec>();
	private final List<OrderBy> orderByList = new ArrayList<OrderBy>();
	private SetOperator setOperator = SetOperator.UNION;
	private boolean advancedQueryEnabled;
	private boolean includeNestedParantheses;

	public CompoundQuerySpec()
	{
	}

	public void addComponent(StatementSpec component)
	{
		components.add(component);
	}

	public Vector getComponents()
	{
		return components;
	}

	public List getAllComponentQuerySpecs()
	{
		List<QuerySpec> querySpecs = new ArrayList<QuerySpec>();
		for (StatementSpec component : components)
		{
			if (component instanceof CompoundQuerySpec)
				querySpecs.addAll(((CompoundQuerySpec) component).getAllComponentQuerySpecs());
			else if (component instanceof QuerySpec)
				querySpecs.add((QuerySpec) component);
		}
		return querySpecs;
	}

	public StatementBuilder getStatementBuilder()
	{
		return (resultBuilder, connection, forUpdate) -> {
			String[] statements = componentsBuilder(components).buildSQL(resultBuilder, connection, forUpdate);
			if (includeNestedParantheses)
				for (int i = 0; i < statements.length; i++)
					statements[i] = "(" + statements[i] + ")";
			return new String[] { String.join(" " + setOperator + " ", statements) };
		};
	}

	public ResultBuilder getResultBuilder()
	{
		return components.isEmpty() ? new ResultBuilder() : components.get(0).getResultBuilder();
	}

	static StatementBuilder componentsBuilder(List<StatementSpec> components)
	{
		return (resultBuilder, connection, forUpdate) -> {
			List<String> statements = new ArrayList<String>();
			for (StatementSpec component : components)
				Collections.addAll(statements, component.getStatementBuilder().buildSQL(component.getResultBuilder(), connection, forUpdate));
			return statements.toArray(new String[statements.size()]);
		};
	}

	public SetOperator getSetOperator()
	{
		return setOperator;
	}

	public void setSetOperator(SetOperator setOperator) throws WTPropertyVetoException
	{
		this.setOperator = setOperator;
	}

	public void setIncludeNestedParantheses(boolean includeNestedParantheses)
	{
		this.includeNestedParantheses = includeNestedParantheses;
	}

	public boolean isAdvancedQueryEnabled()
	{
		return advancedQueryEnabled;
	}

	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled)
	{
		this.advancedQueryEnabled = advancedQueryEnabled;
	}

	public void appendOrderBy(OrderBy orderBy)
	{
		orderByList.add(orderBy);
	}

	public List getOrderByList()
	{
		return Collections.unmodifiableList(orderByList);
	}

	@Override
	public String toString()
	{
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < components.size(); i++)
		{
			if (i > 0)
				buffer.append(' ').append(setOperator.getSQL()).append(' ');
			buffer.append('(').append(components.get(i)).append(')');
		}
		if (!orderByList.isEmpty())
			buffer.append(" ORDER BY ").append(orderByList);
		return buffer.toString();
	}
}
