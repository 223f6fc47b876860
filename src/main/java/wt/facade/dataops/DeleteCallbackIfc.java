package wt.facade.dataops;

import wt.fc.ReferentialIntegrityException;
import wt.fc.collections.WTHashSet;
import wt.fc.collections.WTSet;

public interface DeleteCallbackIfc
{
	public void logException(Exception ex, WTSet objSet);

	public void logSuccessMsg(String message, WTHashSet deleted);

	public void logReferenceException(ReferentialIntegrityException ex);

	public void logRealDeleteObjectSet(WTHashSet objSet);
}
