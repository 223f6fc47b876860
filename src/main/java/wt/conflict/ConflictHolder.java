package wt.conflict;

import wt.util.WTPropertyVetoException;

public interface ConflictHolder
{
	ConflictElement[] getConflictElements();

	void setConflictElements(ConflictElement[] conflictElements) throws WTPropertyVetoException;

	Object[] getAllConflictingObjects();
}
