package wt.pom;

import wt.util.WTException;

public abstract class POMOperationListenerAdapter implements POMOperationListener {
	public void notifyCreate(Object obj) throws WTException {
	}

	public void notifyUpdate(Object obj) throws WTException {
	}

	public void notifyUpdate(Object obj, boolean changeModifyStamp) throws WTException {
		notifyUpdate(obj);
	}

	public void notifyDelete(Object obj) throws WTException {
	}

	public void notifyLock(Object obj) throws WTException {
	}
}
