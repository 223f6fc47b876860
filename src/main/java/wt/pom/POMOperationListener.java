package wt.pom;

import wt.util.WTException;

public interface POMOperationListener {
	void notifyCreate(Object obj) throws WTException;

	void notifyUpdate(Object obj) throws WTException;

	void notifyDelete(Object obj) throws WTException;

	void notifyLock(Object obj) throws WTException;
}
