package wt.intersvrcom;

import wt.util.WTException;

public class DeleteMasterSiteException extends WTException {

	static final long serialVersionUID = 1;

	public DeleteMasterSiteException(String resource, String key, Object[] args) {
		super(resource, key, args);
	}
}
