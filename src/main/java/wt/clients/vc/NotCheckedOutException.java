package wt.clients.vc;

import wt.util.WTException;

public class NotCheckedOutException extends WTException {

	static final long serialVersionUID = 1;

	public NotCheckedOutException(String resourceBundle, String messageKey, Object[] textInserts) {
		super(resourceBundle, messageKey, textInserts);
	}
}
