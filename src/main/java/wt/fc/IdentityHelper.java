package wt.fc;

import wt.method.MethodContext;
import wt.services.ServiceFactory;
import wt.util.WTException;

public class IdentityHelper {
	public static final IdentityService service = ServiceFactory.getService(IdentityService.class);

	static final Object CHANGE_IDENTITY_KEY = new Object();

	public static void setIdentity(Identified obj, IdentificationObject identity) throws WTException {
		identity.setToObject(obj);
	}

	public static boolean isChangeable(Object obj) {
		if (!PersistenceHelper.isPersistent(obj)) {
			return true;
		}
		MethodContext mctx = MethodContext.getContext(Thread.currentThread());
		return mctx != null && mctx.get(CHANGE_IDENTITY_KEY) != null;
	}
}
