package wt.facade.dataops;

import wt.fc.collections.WTSet;
import wt.pom.Transaction;
import wt.util.WTException;

public interface DeleteHelperExceptionDelegate
{
	public boolean deleteObjExceptionHandler(WTSet objSet, DeleteCallbackIfc handlerObj, WTException ex, Transaction tx) throws WTException;
}
