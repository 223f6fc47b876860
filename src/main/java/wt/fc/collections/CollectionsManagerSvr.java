package wt.fc.collections;

import wt.util.WTException;

public interface CollectionsManagerSvr
{
	void restore(WTCollection collection) throws WTException;
}
