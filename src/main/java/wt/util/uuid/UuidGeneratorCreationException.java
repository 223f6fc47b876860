package wt.util.uuid;

import wt.util.WTException;

public class UuidGeneratorCreationException extends WTException {

	static final long serialVersionUID = 1;

	public UuidGeneratorCreationException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}
}
