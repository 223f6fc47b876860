package wt.fv.uploadtocache;

import wt.util.WTException;

public final class FormGeneratorDelegateFactory {

	private FormGeneratorDelegateFactory() {
	}

	public static FormGeneratorDelegate getDelegate(String delegateClass) throws WTException {
		if (delegateClass == null || delegateClass.length() == 0)
			return null;
		try {
			return Class.forName(delegateClass).asSubclass(FormGeneratorDelegate.class).getDeclaredConstructor()
					.newInstance();
		}
		catch (ReflectiveOperationException | ClassCastException e) {
			throw new WTException(e);
		}
	}
}
