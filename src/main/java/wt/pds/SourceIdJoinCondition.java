package wt.pds;

import wt.query.WhereExpression;

public class SourceIdJoinCondition implements WhereExpression
{
	static final long serialVersionUID = 1;

	private final int fromIndex;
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
}
