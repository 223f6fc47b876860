package wt.intersvrcom;

import wt.util.WTException;

public class URLExistsException extends WTException {

	static final long serialVersionUID = 1;

	public URLExistsException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
