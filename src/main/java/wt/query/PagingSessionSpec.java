package wt.query;

import wt.pds.ResultBuilder;
import wt.pds.StatementBuilder;
import wt.pds.StatementSpec;
import wt.util.WTPropertyVetoException;

public class PagingSessionSpec implements PageableQuerySpec
{
	static final long serialVersionUID = 1;

	private final long sessionId;
	private int offset;
	private int range;
	private boolean advancedQueryEnabled;
	private final ResultBuilder resultBuilder = new ResultBuilder();

	public PagingSessionSpec(long sessionId)
	{
		this.sessionId = sessionId;
	}

	public StatementBuilder getStatementBuilder()
	{
		return (builder, connection, forUpdate) -> new String[0];
	}

	public ResultBuilder getResultBuilder()
	{
		return resultBuilder;
	}

	public long getSessionId()
	{
		return sessionId;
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

	public boolean isAdvancedQueryEnabled()
	{
		return advancedQueryEnabled;
	}

	public void setAdvancedQueryEnabled(boolean advancedQueryEnabled)
	{
		this.advancedQueryEnabled = advancedQueryEnabled;
	}
}
