package wt.fc.requireddata;

import wt.fc.collections.WTCollection;
import wt.fc.collections.WTKeyedMap;
import wt.util.WTException;

public interface RequiredDataServerService
{
	public WTCollection queryLinks(LinkQueryData[] queryData) throws WTException;

	public WTKeyedMap queryLinks(LinkQueryData[] queryData, boolean roleA) throws WTException;
}
