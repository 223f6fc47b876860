package wt.fc;

import wt.method.MethodContext;
import wt.util.WTException;

public abstract class IdentificationObject extends _IdentificationObject {
	static final long serialVersionUID = 1;

	protected void initialize(Identified obj) throws WTException {
	}

	public abstract String getIdentity();

	protected abstract void setToObject(Identified obj) throws WTException;

	public void changeIdentity(Identified obj) throws WTException {
		MethodContext mctx = MethodContext.getContext();
		Object previous = mctx.put(IdentityHelper.CHANGE_IDENTITY_KEY, Boolean.TRUE);
		try {
			setToObject(obj);
		} finally {
			if (previous == null) {
				mctx.remove(IdentityHelper.CHANGE_IDENTITY_KEY);
			}
		}
	}
}
