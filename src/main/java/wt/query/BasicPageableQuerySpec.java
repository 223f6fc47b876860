package wt.query;

import wt.pds.ResultBuilder;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;
import wt.util.WTPropertyVetoException;

public class BasicPageableQuerySpec implements PageableQuerySpec
{
	static final long serialVersionUID = 1;

	private StatementSpec primaryStatement;
	private int offset;
	private int range;
	private boolean backgroundThreadEnabled = true;
	private int pageThreshold;
	private boolean advancedQueryEnabled;
	private int pagingSnapshotQueryLimit = -1;

	public StatementBuilder getStatementBuilder()
	{
		return primaryStatement.getStatementBuilder();
	}

	public ResultBuilder getResultBuilder()
	{
		return primaryStatement.getResultBuilder();
	}

	public StatementSpec getPrimaryStatement()
	{
		return primaryStatement;
	}

	public void setPrimaryStatement(StatementSpec primaryStatement) throws WTPropertyVetoException
	{
		this.primaryStatement = primaryStatement;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset) throws WTPropertyVetoException
	{
		this.offset = offset;
	}

	public int getRange()
	{
		return range;
	}

	public void setRange(int range) throws WTPropertyVetoException
	{
		this.range = range;
	}

	public boolean isBackgroundThreadEnabled()
	{
		return backgroundThreadEnabled;
	}

	public void setBackgroundThreadEnabled(boolean backgroundThreadEnabled) throws WTPropertyVetoException
	{
		this.backgroundThreadEnabled = backgroundThreadEnabled;
	}

	public int getPageThreshold()
	{
		return pageThreshold;
	}

	public void setPageThreshold(int pageThreshold) throws WTPropertyVetoException
	{
		this.pageThreshold = pageThreshold;
	}

	public boolean isAdvancedQueryEnabled()
	{
		return advancedQueryEnabled;
	}

	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled)
	{
		this.advancedQueryEnabled = advancedQueryEnabled;
	}

	public int getPagingSnapshotQueryLimit()
	{
		return pagingSnapshotQueryLimit;
	}

	public void setPagingSnapshotQueryLimit(int pagingSnapshotQueryLimit) throws WTPropertyVetoException
	{
		this.pagingSnapshotQueryLimit = pagingSnapshotQueryLimit;
	}
}
