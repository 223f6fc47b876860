package wt.ixb.handlers.netmarkets;

import wt.util.WTException;

public class ProfileAlreadyExistsException extends WTException {

	private static final long serialVersionUID = 1L;

	public ProfileAlreadyExistsException() {
		super();
	}
}
