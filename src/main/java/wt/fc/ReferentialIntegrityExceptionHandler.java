package wt.fc;

import wt.fc.collections.WTValuedMap;
import wt.util.WTException;

public interface ReferentialIntegrityExceptionHandler
{
	public int buildMessage(WTValuedMap map, Object[] messages, int startIndex) throws WTException;
}
