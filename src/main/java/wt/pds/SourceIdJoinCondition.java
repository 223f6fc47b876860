package wt.pds;

import java.util.Arrays;

import wt.query.WhereExpression;

public class SourceIdJoinCondition implements WhereExpression
{
	static final long serialVersionUID = 1;

	private int[] fromIndicies;

	private int fromIndex;
	private final String roleName;
	private final Object sourceKey;

	public SourceIdJoinCondition(int fromIndex, String roleName, Object sourceKey)
	{
		this.fromIndex = fromIndex;
		this.roleName = roleName;
		this.sourceKey = sourceKey;
	}

	public int getFromIndex()
	{
		return fromIndex;
	}

	public String getRoleName()
	{
		return roleName;
	}

	public Object getSourceKey()
	{
		return sourceKey;
	}

	public void setFromIndicies(int[] fromIndicies, int index)
	{
		this.fromIndicies = Arrays.copyOfRange(fromIndicies, index, fromIndicies.length);
		this.fromIndex = this.fromIndicies[0];
	}

	public int[] getFromIndicies()
	{
		return fromIndicies;
	}
}
