package wt.pds;

import wt.query.WhereExpression;

public class ReferenceJoinCondition implements WhereExpression
{
	private int sourceFromIndex;
	private int targetFromIndex;
	private String referencePropertyName;
	private boolean sourceOuterJoin;
	private boolean targetOuterJoin;
	private int[] fromIndicies;

	public int getSourceFromIndex()
	{
		return sourceFromIndex;
	}

	public void setSourceFromIndex(int sourceFromIndex)
	{
		this.sourceFromIndex = sourceFromIndex;
	}

	public int getTargetFromIndex()
	{
		return targetFromIndex;
	}

	public void setTargetFromIndex(int targetFromIndex)
	{
		this.targetFromIndex = targetFromIndex;
	}

	public String getReferencePropertyName()
	{
		return referencePropertyName;
	}

	public void setReferencePropertyName(String referencePropertyName)
	{
		this.referencePropertyName = referencePropertyName;
	}

	public boolean isSourceOuterJoin()
	{
		return sourceOuterJoin;
	}

	public void setSourceOuterJoin(boolean sourceOuterJoin)
	{
		this.sourceOuterJoin = sourceOuterJoin;
	}

	public boolean isTargetOuterJoin()
	{
		return targetOuterJoin;
	}

	public void setTargetOuterJoin(boolean targetOuterJoin)
	{
		this.targetOuterJoin = targetOuterJoin;
	}

	public void setFromIndicies(int[] fromIndicies, int index)
	{
		this.fromIndicies = fromIndicies;
	}

	public int[] getFromIndicies()
	{
		return fromIndicies == null ? new int[] { sourceFromIndex, targetFromIndex } : fromIndicies;
	}

	public String toString()
	{
		return "[" + sourceFromIndex + "]." + referencePropertyName + (sourceOuterJoin ? "(+)" : "") + " = [" + targetFromIndex + "].id"
				+ (targetOuterJoin ? "(+)" : "");
	}
}
