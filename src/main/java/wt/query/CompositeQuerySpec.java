package wt.query;

import java.util.Vector;

import wt.pds.ResultBuilder;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;

public class CompositeQuerySpec implements StatementSpec
{
	static final long serialVersionUID = 1;

	private final Vector<StatementSpec> components = new Vector<StatementSpec>();
	private boolean advancedQueryEnabled;

	public CompositeQuerySpec()
	{
	}

	public void addComponent(StatementSpec component)
	{
		components.add(component);
	}

	public StatementBuilder getStatementBuilder()
	{
		return CompoundQuerySpec.componentsBuilder(components);
	}

	public ResultBuilder getResultBuilder()
	{
		return components.isEmpty() ? new ResultBuilder() : components.get(0).getResultBuilder();
	}

	public Vector getComponents()
	{
		return components;
	}

	public boolean isAdvancedQueryEnabled()
	{
		return advancedQueryEnabled;
	}

	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled)
	{
		this.advancedQueryEnabled = advancedQueryEnabled;
	}

	@Override
	public String toString()
	{
		return components.toString();
	}
}
