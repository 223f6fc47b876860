package wt.fc;

import wt.fc.collections.WTCollection;
import wt.util.WTException;

public interface WTCollectionExceptionHandler
{
	WTException buildNewException(WTCollection collection, Exception cause) throws WTException;
}
