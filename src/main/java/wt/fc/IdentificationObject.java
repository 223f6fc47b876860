package wt.fc;

import wt.method.MethodContext;
import wt.util.WTException;

public abstract class IdentificationObject extends _IdentificationObject {
	static final long serialVersionUID = 1;

	protected void initialize(Identified obj) throws WTException {
	}

	public abstract String getIdentity();

	protected abstract void setToObject(Identified obj) throws WTException;

	public String getKeyClassName() {
		String name = getClass().getName();
		if (name.endsWith("Identity"))
			name = name.substring(0, name.length() - "Identity".length());
		return name + "Key";
	}

	public SemanticKey getSemanticKey(UniquelyIdentified obj) throws WTException {
		try {
			SemanticKey key = (SemanticKey) Class.forName(getKeyClassName()).getDeclaredConstructor().newInstance();
			key.initialize(getIdentity());
			key.setUniquelyIdentified(obj);
			return key;
		} catch (ReflectiveOperationException e) {
			throw new WTException(e);
		}
	}

	public void checkIdentity(Identified obj) throws WTException {
		IdentificationObject current = obj.getIdentificationObject();
		if (current != null && !current.getClass().isInstance(this))
			throw new WTException("wt.fc.fcResource", fcResource.INVALID_IDENTIFICATION_OBJECT, new Object[] { getClass().getName(), obj.getClass().getName() });
	}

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
