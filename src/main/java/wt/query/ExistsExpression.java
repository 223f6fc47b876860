package wt.query;

import wt.pds.StatementSpec;

public class ExistsExpression implements WhereExpression
{
	static final long serialVersionUID = 1;

	private final StatementSpec subSelect;

	public ExistsExpression(StatementSpec subSelect)
	{
		this.subSelect = subSelect;
	}

	public StatementSpec getSubSelect()
	{
		return subSelect;
	}

	@Override
	public String toString()
	{
		return "EXISTS (" + subSelect + ")";
	}
}
