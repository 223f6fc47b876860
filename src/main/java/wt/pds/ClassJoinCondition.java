package wt.pds;

import java.util.Arrays;

import wt.query.WhereExpression;

public class ClassJoinCondition implements WhereExpression
{
	static final long serialVersionUID = 1;

	private int linkIndex;
	private final String roleName;
	private int targetIndex;
	private int[] fromIndicies;

	public ClassJoinCondition(int linkIndex, String roleName, int targetIndex)
	{
		this.linkIndex = linkIndex;
		this.roleName = roleName;
		this.targetIndex = targetIndex;
	}

	public int getLinkIndex()
	{
		return linkIndex;
	}

	public String getRoleName()
	{
		return roleName;
	}

	public int getTargetIndex()
	{
		return targetIndex;
	}

	public void setFromIndicies(int[] fromIndicies, int index)
	{
		this.fromIndicies = Arrays.copyOfRange(fromIndicies, index, fromIndicies.length);
		this.linkIndex = this.fromIndicies[0];
		this.targetIndex = this.fromIndicies[this.fromIndicies.length - 1];
	}

	public int[] getFromIndicies()
	{
		return fromIndicies;
	}
}
