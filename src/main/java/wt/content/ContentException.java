package wt.content;

import wt.util.WTException;

public class ContentException extends WTException {

	static final long serialVersionUID = 1;

	public ContentException(String message) {
		super(message);
	}

	public ContentException(Throwable nested) {
		super(nested);
	}

	public ContentException(String resource, String key, Object[] inserts) {
		super(resource, key, inserts);
	}
}
