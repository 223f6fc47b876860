package wt.query;

import java.util.Arrays;

import wt.pds.StatementSpec;

public class ExistsExpression implements WhereExpression
{
	static final long serialVersionUID = 1;

	private int[] fromIndicies;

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

	public void setFromIndicies(int[] fromIndicies, int index)
	{
		this.fromIndicies = Arrays.copyOfRange(fromIndicies, index, fromIndicies.length);
	}

	public int[] getFromIndicies()
	{
		return fromIndicies;
	}
}
