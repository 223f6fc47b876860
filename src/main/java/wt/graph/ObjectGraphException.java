package wt.graph;

import wt.util.WTException;

public class ObjectGraphException extends WTException {

	static final long serialVersionUID = 1;

	public ObjectGraphException(String message) {
		super(message);
	}

	public ObjectGraphException(Throwable nestedThrowable) {
		super(nestedThrowable);
	}
}
