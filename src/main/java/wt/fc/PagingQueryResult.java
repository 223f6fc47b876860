package wt.fc;

public class PagingQueryResult extends QueryResult
{
	static final long serialVersionUID = 1;

	private final long sessionId;
	private final int totalSize;

	public PagingQueryResult(ObjectVectorIfc objectVector, long sessionId, int totalSize)
	{
		super(objectVector);
		this.sessionId = sessionId;
		this.totalSize = totalSize;
	}

	public long getSessionId()
	{
		return sessionId;
	}

	public int getTotalSize()
	{
		return totalSize;
	}
}
