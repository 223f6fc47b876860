package wt.events.summary;

import wt.fc.collections.WTHashSet;

public interface SummarizedEvent
{
	public WTHashSet getTargetIDs();
}
