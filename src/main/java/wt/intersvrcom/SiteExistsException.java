package wt.intersvrcom;

import wt.util.WTException;

public class SiteExistsException extends WTException {

	static final long serialVersionUID = 1;

	public SiteExistsException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
